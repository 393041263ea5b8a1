/*
 * Converts MDX tuples into integer points for cell plan results. Each moving hierarchy gets one
 * tuple coordinate, a member position in its own identity-based dictionary. Each level of those
 * hierarchies gets one bitmap coordinate, holding the discriminator position of the member or
 * ancestor at that level. Hierarchies that are not moving are static: their member comes from the
 * default tuple, and the calculated member with the highest solve order among them is kept. The
 * constructor fixes the layout; mapMember, multiMap and tupleToPoint then fill caller-owned
 * arrays, and new entries are added while holding a lock on the hierarchy's tuple dictionary.
 */
package com.syvirel.pivot.mdx.plan.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.impl.MutableTuple;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;
import java.util.List;

public class CellPlanResultHelper {
	
	
	/**
	 * Special property corresponding to undefined value
	 */
	protected static final Object UNDEFINED_PROPERTY = new Object();
	
	/**
	 * Special property corresponding to dataMember
	 */
	protected static final Object DATA_MEMBER_PROPERTY = "_DATAMEMBER_";
	
	 /**
     * Hierarchies used for the cube cords.
     */
    protected final int[] pointHierarchies;

    /**
     * Indexed by hierarchy ordinal; entries for moving hierarchies and for ordinal 0 stay null.
     */
    protected final IMdxMember[] staticMembers;
	
    /**
     * Calculated static member with the highest solve order, or null when no static member is
     * calculated.
     */
    protected final IMdxFormulaMember staticMaxSolve;
    
    /**
     * One dictionary per tuple coordinate index, in pointHierarchies order.
     */
    protected final IWritableDictionary<IMdxMember>[] tupleCoordinates;
    
    /**
     * Sum of level counts of all point hierarchies, so one bitmap coordinate exists per level.
     */
    protected final int bitmapPointSize;
    
    /**
     * One discriminator dictionary per level, shared by every member on that level.
     */
    protected final IWritableDictionary<Object>[] bitmapCoordinates;
    
    /**
     * Flat (start, length) pairs per tuple coordinate. For point hierarchies with 3 and 2 levels
     * it holds {0,3,3,2}, and bitmapPointSize is 5.
     */
    protected final int[] tupleToBitmap;
    
    /**
     * Position of UNDEFINED_PROPERTY in each level dictionary, copied into levels deeper than a
     * mapped member.
     */
    protected final int[] bitmapAllUndefined;
    
    /**
     * Position of DATA_MEMBER_PROPERTY in each level dictionary.
     */
    protected final int[] bitmapAllDataMember;
    
    /**
     * Template filled with -1, cloned by newAnyBitmapPoint.
     */
    protected final int[] bitmapAllAny;
    
    /**
     * One single-element row per bitmap coordinate, each holding -1.
     */
    protected final int[][] bitmapAllAnyMulti;
    
	protected CellPlanResultHelper(IMdxCube cube, ITuple defaultTuple) {
		this(new int[0], cube, defaultTuple);
	}
	
	@SuppressWarnings("unchecked")
	public CellPlanResultHelper(int[] movingHierarchies, IMdxCube cube, ITuple defaultTuple) {
		if(QfsArrays.contains(movingHierarchies, 0)) {
			movingHierarchies = Arrays.copyOfRange(movingHierarchies, 1, movingHierarchies.length);
		}
		// With no moving hierarchy left, hierarchy 1 becomes the only point hierarchy, so tuple
		// points always have at least one coordinate.
		if(movingHierarchies.length > 0) {
			pointHierarchies = movingHierarchies;
		} else {
			pointHierarchies = new int[]{1};
		}
				
		//create static members analysis
		staticMembers = new IMdxMember[cube.getHierarchyCount()];
		IMdxFormulaMember maxSolve = null;
		int n = staticMembers.length;
		// Starts at 1, so ordinal 0 never gets a static member.
		for(int i = 1; i < n; i++) {
			if(!QfsArrays.contains(pointHierarchies, i)) {
				IMdxMember m = defaultTuple.getMember(i);
				staticMembers[i] = m;
				if(m.isCalculated()) {
					// Keeps the member whose solve order compares strictly greater, so on a tie
					// the first one met stays.
					if(null==maxSolve || ExecUtils.compareSolveOrder((IMdxFormulaMember)m, maxSolve)>0) {
						maxSolve = (IMdxFormulaMember)m;
					}
				}
			}
		}
		staticMaxSolve = maxSolve;
    	
		//init tuple part coords
		int coordinateCount = 0;
		TIntArrayList tupleToBitmapTmp = new TIntArrayList();
        // For each point hierarchy, records where its levels start in the bitmap point and how
        // many there are, then advances the running offset.
        for(int ordinal : pointHierarchies) {
        	int count = cube.getHierarchy(ordinal).getLevelCount();
        	tupleToBitmapTmp.add(coordinateCount);
        	tupleToBitmapTmp.add(count);
        	coordinateCount+=count;
        }
        tupleToBitmap = tupleToBitmapTmp.toArray();
        
        //init bitmap coords
        bitmapPointSize = coordinateCount;
        bitmapCoordinates = new IWritableDictionary[bitmapPointSize];
        bitmapAllUndefined = new int[bitmapPointSize];
        bitmapAllDataMember = new int[bitmapPointSize];
        bitmapAllAnyMulti = new int[bitmapPointSize][1];
        for(int i = 0; i < bitmapPointSize; i++) {
			bitmapCoordinates[i] = new Dictionary<Object>();
			// Both markers are mapped before any discriminator, so every level dictionary can
			// express undefined and data-member values from the start.
			bitmapAllUndefined[i] = bitmapCoordinates[i].map(UNDEFINED_PROPERTY);
			bitmapAllDataMember[i] = bitmapCoordinates[i].map(DATA_MEMBER_PROPERTY);
			bitmapAllAnyMulti[i][0] = -1;
		}
        bitmapAllAny = new int[bitmapPointSize];
        Arrays.fill(bitmapAllAny, -1);
        
        tupleCoordinates = new IWritableDictionary[pointHierarchies.length];
		for(int i = 0; i < tupleCoordinates.length; i++) {
			// Lookups match only the very same member instance, so two equal but distinct member
			// objects get separate coordinates.
			tupleCoordinates[i] = new Dictionary<IMdxMember>() {
				@Override
				protected boolean equals(IMdxMember key, int address) {
					final Object[] keys = this.keys;
					return keys[address] == key; //identity comparison
				}
			};
		}
	}

	public int getHierarchy(int tupleCoordinateIndex) {
		return pointHierarchies[tupleCoordinateIndex];
	}
	
	/**
	 * Important, returns -1 if the hierarchy is static
	 */
	public int toTuplePointCoordIndex(int ordinal) {
		return QfsArrays.indexOf(pointHierarchies, ordinal);
	}

	public IMdxMember getStaticMember(int ordinal) {
		return staticMembers[ordinal];
	}
	
	protected IMdxFormulaMember getStaticMaxSolve() {
		return staticMaxSolve;
	}

	
	/**
	 * Slots of moving hierarchies and of ordinal 0 are left unset for the caller to fill.
	 */
	protected MutableTuple getFullMutableTuple() {
		MutableTuple t = new MutableTuple(staticMembers.length);
		for(int i = 0; i < t.getHierarchyCount(); i++) {
			IMdxMember m = getStaticMember(i);
			if(null!=m)
				t.setMember(m);
		}
		return t;
	}
	
	/**
	 * Fills the point with the tuple coordinates of the moving hierarchies.
	 * @return false if one of the members is not mapped yet
	 */
	public boolean tupleToPoint(ITuple fullTuple,
			int[] point) {
		// Reads only and never maps. On the first unmapped member it returns false, leaving the
		// entries already written in place.
		assert point.length == pointHierarchies.length : point.length;
		
		for(int i = 0; i < point.length; i++) {
			int pos = tupleCoordinates[i].getPosition(fullTuple.getMember(pointHierarchies[i]));
			if(pos < 0) {
				return false;
			} else {
				point[i] = pos;
			}
		}
		
	return true;
	}
	
	public int tuplePointSize() {
		return pointHierarchies.length;
	}
	
	public int[] newTuplePoint() {
		return new int[pointHierarchies.length];
	}
	
	public int[] newBitmapPoint() {
		return new int[bitmapPointSize];
	}
	
	public int bitmapPointSize() {
		return bitmapPointSize;
	}
	
	/**
	 * Reverse lookup of a coordinate previously produced by map.
	 */
	public IMdxMember member(int coordIndex, int coord) {
		return tupleCoordinates[coordIndex].read(coord);
	}
	
	public int tupleToBitmapStart(int tupleCoordinateIndex) {
		// Entries sit in pairs, so the start is at the even slot and the length at the odd slot
		// that follows.
		return tupleToBitmap[2*tupleCoordinateIndex];
	}
	
	public int tupleToBitmapLength(int tupleCoordinateIndex) {
		return tupleToBitmap[2*tupleCoordinateIndex+1];
	}
	
	
	public int tupleCoordinate(IMdxMember member) {
		// For a member of a static hierarchy the index is -1 and the array access throws.
		return tupleCoordinates[toTuplePointCoordIndex(member.getHierarchy().getOrdinal())].getPosition(member);
	}

	public int getTupleDictionarySize(int ordinal) {
		assert 0!=ordinal: "does not work for measure";
		return tupleCoordinates[toTuplePointCoordIndex(ordinal)].size();
	}
	public int mapTupleCoordinate(IMdxMember member) {
		// Returns the existing position, or adds the member and returns its new one.
		return tupleCoordinates[toTuplePointCoordIndex(member.getHierarchy().getOrdinal())].map(member);
	}
	
	
	public int bitmapCoordinate(int bitmapCoordinateIndex, Object discriminator) {
		return bitmapCoordinates[bitmapCoordinateIndex].getPosition(discriminator);
	}
	
	public int mapBitmapCoordinate(int bitmapCoordinateIndex, Object discriminator) {
		return bitmapCoordinates[bitmapCoordinateIndex].map(discriminator);
	}

	public int[] newAnyBitmapPoint() {
		// Cloned so callers can write into the result without touching the template.
		return bitmapAllAny.clone();
	}
	
	public int[][] newAnyBitmaMultipPoint() {
		return bitmapAllAnyMulti.clone();
	}

	
	public int undefinedBitmapCoordinate(int bitmapCoordinateIndex) {
		return bitmapAllUndefined[bitmapCoordinateIndex];
	}
	
	public int dataMemberBitmapCoordinate(int bitmapCoordinateIndex) {
		return bitmapAllDataMember[bitmapCoordinateIndex];
	}
	
	/**
	 * Maps the specified member into the tuple point and the bitmap point.
	 * Members of static hierarchies are ignored.
	 */
	public void mapMember(int[] tuplePoint, int[] bitmapPoint, IMdxMember member) {
		int ordinal = member.getHierarchy().getOrdinal();
		
		//handle static
		int tuplePointCoordIndex = toTuplePointCoordIndex(ordinal);
		// Static members have no coordinate, so the points are left untouched.
		if(tuplePointCoordIndex<0) {
			assert member.equals(staticMembers[ordinal]):member.toString();
			return;
		}
						
		IWritableDictionary<IMdxMember> tupleCoordDico = tupleCoordinates[tuplePointCoordIndex];
		// The lookup without the lock comes first. On a miss, the bitmap levels are mapped before
		// the tuple dictionary under the lock, so a member seen in the tuple dictionary already
		// has its discriminators in the level dictionaries.
		int tupleCoordPos = tupleCoordDico.getPosition(member);
		int tupleToBitmapIdx = 2*tuplePointCoordIndex;
		if(tupleCoordPos < 0) {
			synchronized(tupleCoordDico) {
				unsafeBitmapMap(bitmapPoint, member, tupleToBitmap[tupleToBitmapIdx], tupleToBitmap[tupleToBitmapIdx+1]);
				tuplePoint[tuplePointCoordIndex] = tupleCoordDico.map(member);
			}
		} else {
			tuplePoint[tuplePointCoordIndex] = tupleCoordPos;
			unsafeBitmapGet(bitmapPoint, member, tupleToBitmap[tupleToBitmapIdx], tupleToBitmap[tupleToBitmapIdx+1]);
		}
	}
	
	
	/**
	 * 
	 * @param tuplePointPattern
	 * @param bitmapPointPattern
	 * @param tupleParts are assumed aligned, that is, not shuffled if using tupleCoordsToRead to also shuffle
	 * @param destinationTuplePoints
	 * @param destinationBitmapPoints
	 */
	public void multiMap(int[] tuplePointPattern, int[] bitmapPointPattern, 
			int[] tupleCoordsToRead,
			int[][] destinationTuplePoints, int[][] destinationBitmapPoints,
			List<IMdxMember[]> tupleParts, boolean resetDestinationPoints) {
		// Needs at least one destination slot per tuple part, or the loops below would run out of
		// bounds.
		if(destinationTuplePoints.length < tupleParts.size() 
				|| destinationBitmapPoints.length < tupleParts.size()) {
			throw new IllegalStateException();
		}
		
		TIntArrayList missingKeys = null;
		// Members are read from each tuple part at r, while results go to tupleHierIndex; this is
		// why the parts must be aligned.
		int rlength = tupleCoordsToRead!=null ? tupleCoordsToRead.length : pointHierarchies.length;
		for(int r = 0; r < rlength; r++) {
			int tupleHierIndex = tupleCoordsToRead!=null ? tupleCoordsToRead[r] : r;
			if(missingKeys!=null) {//avoid reallocation
				missingKeys.clear();
			}
			
			IWritableDictionary<IMdxMember> tupleCoordinateDictionary = tupleCoordinates[tupleHierIndex]; 
			int tupleToBitmapIndex = 2*tupleHierIndex;
			int bstart = tupleToBitmap[tupleToBitmapIndex];
			int blength = tupleToBitmap[tupleToBitmapIndex+1];
			
			// Consecutive parts holding the same instance reuse the previous result. For parts A,
			// A, B, A is looked up once, and part 1 copies part 0's position and bitmap levels.
			IMdxMember last = null;
			int lastP = -1;
			
			//already mapped members, the missing ones are collected
			for(int t = 0; t < tupleParts.size(); t++) {
				// Destination points are created or reset only on the first pass, so later passes
				// overwrite only their own coordinate and bitmap range.
				if(r == 0) {
					if(destinationTuplePoints[t] ==  null) {
						destinationTuplePoints[t] = tuplePointPattern.clone();
					} else if(resetDestinationPoints) {
						System.arraycopy(tuplePointPattern, 0, destinationTuplePoints[t], 0, tuplePointPattern.length);
					}
					if(destinationBitmapPoints[t] ==  null) {
						destinationBitmapPoints[t] = bitmapPointPattern.clone();
					} else if(resetDestinationPoints) {
						System.arraycopy(bitmapPointPattern, 0, destinationBitmapPoints[t], 0, bitmapPointPattern.length);
					}
				}
				
				IMdxMember[] tuplePart = tupleParts.get(t);
				IMdxMember member = tuplePart[r];
				if(last != null && member == last) {
					// A negative lastP means the previous identical member was also missing, so
					// this part is queued with it.
					if(lastP >= 0) {
						destinationTuplePoints[t][tupleHierIndex] = lastP; 
						System.arraycopy(destinationBitmapPoints[t-1], bstart, destinationBitmapPoints[t], bstart, blength);
					} else {
						if(null==missingKeys) {
							missingKeys = new TIntArrayList();
						}
						missingKeys.add(t);
					}
				} else {
					int tupleCoordPos = tupleCoordinateDictionary.getPosition(member);
					if(tupleCoordPos >= 0) {
						destinationTuplePoints[t][tupleHierIndex] = tupleCoordPos;
						unsafeBitmapGet(destinationBitmapPoints[t], member, bstart, blength);
					} else {
						if(null==missingKeys) {
							missingKeys = new TIntArrayList();
						}
						missingKeys.add(t);
					}
					last = member;
					lastP = tupleCoordPos;
				}
				
			}
			
			//missing part
			if(missingKeys!=null && !missingKeys.isEmpty()) {
				// Missing members are mapped under the dictionary lock, walking the queue
				// backwards; map also covers a member another thread has added in the meantime.
				synchronized(tupleCoordinateDictionary) {
					last = null;
					int lastK = -1;
					for(int k = missingKeys.size()-1; k >= 0; k--) {
						int mk = missingKeys.get(k);
						IMdxMember[] tuplePart = tupleParts.get(mk);
						IMdxMember member = tuplePart[r];
						
						// In this reverse walk, lastK is the later part, so a duplicate copies
						// from the part just mapped.
						if(last != null && member == last) {
							destinationTuplePoints[mk][tupleHierIndex] 
									= destinationTuplePoints[lastK][tupleHierIndex];
							System.arraycopy(destinationBitmapPoints[lastK], bstart, destinationBitmapPoints[mk], bstart, blength);
						} else {
							unsafeBitmapMap(destinationBitmapPoints[mk], member, bstart, blength);
							destinationTuplePoints[mk][tupleHierIndex] 
									= tupleCoordinateDictionary.map(member);
						}
						
						last = member;
						lastK = mk;
					}
				}
				
			}
		}
	}
	
	/**
	 * Maps the member and its ancestors, the deeper levels are set to undefined
	 * @param bitmapPoint
	 * @param member
	 * @param bitmapIndexStart included start
	 * @param bitmapIndexLength number of levels
	 */
	private void unsafeBitmapMap(int[] bitmapPoint, IMdxMember member, int bitmapIndexStart, int bitmapIndexLength) {
		// The depth counts levels filled from the root. With length 3 and a member one level below
		// a root, slots start and start+1 are mapped and start+2 gets undefined.
		int depth = unsafeBitmapMapNoUndef(bitmapPoint, member, bitmapIndexStart, bitmapIndexLength);
		
		int offsetStart = depth+bitmapIndexStart;
		System.arraycopy(bitmapAllUndefined, offsetStart, 
				bitmapPoint, offsetStart,
				bitmapIndexLength-depth);
	}
	
	/**
	 * Maps the member and its ancestors
	 * @param bitmapPoint
	 * @param member
	 * @param bitmapIndexStart included start
	 * @param bitmapIndexLength number of levels
	 * @return depth of mapping
	 */
	private int unsafeBitmapMapNoUndef(int[] bitmapPoint, IMdxMember member, int bitmapIndexStart, int bitmapIndexLength) {
		int pos;
		// Recursing to the root first puts the root at the start of the range and each descendant
		// one slot further.
		if(member.getParent() == null) {
			pos = 0;
		} else {
			pos = unsafeBitmapMapNoUndef(bitmapPoint, member.getParent(), bitmapIndexStart, bitmapIndexLength);
		}
		
		int bitmapPos = pos+bitmapIndexStart;
		// Adds the discriminator to this level's dictionary when absent.
		bitmapPoint[bitmapPos] = bitmapCoordinates[bitmapPos].map(member.getDiscriminator());
		return pos+1;
	}
	

	/**
	 * Reads the positions of the member and its ancestors, the deeper levels are set to undefined
	 * @param bitmapPoint
	 * @param member
	 * @param bitmapIndexStart
	 * @param bitmapIndexLength
	 */
	private void unsafeBitmapGet(int[] bitmapPoint, IMdxMember member, int bitmapIndexStart, int bitmapIndexLength) {
		// Same layout as unsafeBitmapMap, but unknown discriminators are not added.
		int depth = unsafeBitmapGetPositionNoUndef(bitmapPoint, member, bitmapIndexStart, bitmapIndexLength);
		
		int offsetStart = depth+bitmapIndexStart;
		System.arraycopy(bitmapAllUndefined, offsetStart, 
				bitmapPoint, offsetStart,
				bitmapIndexLength-depth);
	}
	

	/**
	 * Reads the positions of the member and its ancestors
	 * @param bitmapPoint
	 * @param member
	 * @param bitmapIndexStart
	 * @param bitmapIndexLength
	 * @return the depth
	 */
	private int unsafeBitmapGetPositionNoUndef(int[] bitmapPoint, IMdxMember member, int bitmapIndexStart, int bitmapIndexLength) {
		int pos;
		if(member.getParent() == null) {
			pos = 0;
		} else {
			pos = unsafeBitmapGetPositionNoUndef(bitmapPoint, member.getParent(), bitmapIndexStart, bitmapIndexLength);
		}
		
		int bitmapPos = pos+bitmapIndexStart;
		// An unmapped discriminator leaves a negative position in its slot.
		bitmapPoint[bitmapPos] = bitmapCoordinates[bitmapPos].getPosition(member.getDiscriminator());
		return pos+1;
	}


}
