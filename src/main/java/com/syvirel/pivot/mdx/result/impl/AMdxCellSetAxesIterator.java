package com.syvirel.pivot.mdx.result.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.result.IMdxAxesIterator;
import com.syvirel.pivot.mdx.result.IMdxCellSetAxis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IMdxAxesIterator} implementation iterating on a {@link MdxCellSet}.
 */
public abstract class AMdxCellSetAxesIterator<P,ExtP> implements IMdxAxesIterator<P> {

	/** Display info flag: the next position holds a child of the current member */
	public final static int MDDISPINFO_DRILLED_DOWN = 1 << 16;
	/** Display info flag: the previous position holds a sibling of the current member */
	public final static int MDDISPINFO_SAME_PARENT_AS_PREV = 1 << 17;

	/**
	 * Array of axes, followed by the slicer axis if there is one.
	 */
	protected final IMdxCellSetAxis[] axes;
	
	/**
	 * Current axis
	 */
	protected int axisIndex = -1;
	
	/**
	 * Current axis iterator
	 */
	protected IMdxCellSetAxis.IMdxCellSetAxisIterator currAxisIterator = null;
	
	// === Fields related to the current position. ===

	/**
	 * Current member for hierarchy and index.
	 */
	protected IMdxMember currMember = null;

	/**
	 * Previous position.
	 */
	protected ITuple previousPosition = null;

	/**
	 * Current position.
	 */
	protected ITuple currPosition = null;

	/**
	 * Size of the currently iterated position.
	 */
	protected int memberCount = -1;
	
	/**
	 * Index of the member in the current position.
	 */
	protected int memberIndex = -1;
	
	/**
	 * For each member in the position, a pre-initialized {@link HashMap} of the member properties values.
	 */
	protected HashMap<String, Object>[] propertyCache = null;
	
	/**
	 * Internal list of Dimension properties matching a member in the current position.
	 */
	protected List<ExtP> filteredProperties;
	
	/**
	 * Constructor.
	 * 
	 * @param cellSet input cell set
	 */
	public AMdxCellSetAxesIterator(MdxCellSet cellSet) {
		this(cellSet.getAxes(),cellSet.getSlicerAxis());
	}
	
	protected AMdxCellSetAxesIterator(List<IMdxCellSetAxis> axes, IMdxCellSetAxis slicerAxis) {
		// The slicer axis, when present, is appended last, so the regular axes are iterated first.
		this.axes = new IMdxCellSetAxis[axes.size() + (slicerAxis != null ? 1 : 0)];
		int i=0;
		for(IMdxCellSetAxis axis : axes) {
			this.axes[i++] = axis;
		}
		if(slicerAxis!=null) {
			this.axes[i] = slicerAxis;
		}
		
		this.filteredProperties = new ArrayList<>();
	}

	/**
	 * Optimize to avoid {@link ArrayList#get(int)}
	 * @return true if it hasNextAxis, false else
	 */
	@Override
	public boolean hasNextAxis() {
		return axisIndex+1 < axes.length;
	}


	/**
	 * Optimize to avoid {@link ArrayList#get(int)}
	 */
	@Override
	public void nextAxis() {
		axisIndex++;
		
		currAxisIterator = axes[axisIndex].iterator();

		// Cleaning position-level data
		currPosition = null;
		memberCount = currAxisIterator.getHierarchyCount();
		// The per-member property cache is only allocated when positions hold more than one
		// member.
		if (memberCount > 1)
		{
			this.propertyCache = new HashMap[this.memberCount];
			for (int i = 0; i < this.propertyCache.length; i++) {
				this.propertyCache[i] = new HashMap<>();
			}
		}
		memberIndex = -1;
		currMember = null;
		// Reset so that the first position of the new axis is never compared with a position from
		// the previous axis.
		previousPosition = null;
		
		filteredProperties.clear();
	}

	/**
	 * 
	 * @return true if it hasNextPosition, false else
	 */
	@Override
	public boolean hasNextPosition() {
		return currAxisIterator.hasNext();
	}

	/**
	 * Optimize to avoid {@link ArrayList#get(int)}
	 */
	@Override
	public void nextPosition() {
		
		// The current position is saved before advancing; nextMember and getDisplayInfo compare
		// against it.
		previousPosition = currPosition;
		
		currPosition = currAxisIterator.next();
		
		// Cleaning member-level data
		memberIndex = -1;
		currMember = null;
	}
	
	/**
	 * @return the next position, without advancing the iterator
	 */
	protected ITuple peekAhead() {
		return currAxisIterator.peek();
	}

	/**
	 * Careful 0-based
	 * @return true if it hasNextMember, false else
	 */
	@Override
	public boolean hasNextMember() {
		// memberIndex starts at -1. With memberCount 3, this returns true for -1, 0 and 1, so
		// nextMember visits indices 0, 1 and 2.
		return memberIndex < memberCount-1;
	}

	@Override
	public void nextMember() {
		memberIndex++;
		currMember = currPosition.getMember(memberIndex);
		// Cached values for a member index survive across positions while the member is unchanged.
		// They are cleared as soon as it differs from the previous position's member at that
		// index.
		if (this.propertyCache != null && previousPosition != null) {
			if (!previousPosition.getMember(memberIndex).equals(currMember)) {
				this.propertyCache[memberIndex].clear();
			}
		}
	}

	/**
	 * @return the name of the current axis
	 */
	@Override
	public String getAxisName() {
		return MdxCellSetInfo.xmlaTranslate(axes[axisIndex].getName());
	}

	/**
	 * @return the index of the current axis
	 */
	public int getAxisIndex() {
		return axes[axisIndex].getName().getIndex();
	}
	
	@Override
	public String getMemberHierarchyUniqueName() {
		return MdxUtil.hierarchyUniqueName(currMember.getHierarchy());
	}

	/**
	 * @return the current (0-based) member index in its position, i.e. in it's hierarchy
	 */
	public int getMemberHierarchyIndex() {
		return memberIndex;
	}

	/**
	 * @return the current level ordinal
	 */
	public int getMemberLevelOrdinal() {
		return currMember.getLevel().getOrdinal();
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<P, Object> getFilteredMemberProperties() {
		// LinkedHashMap keeps the result in the order of filteredProperties.
		Map<P, Object> result = new LinkedHashMap<>(filteredProperties.size());
		for (ExtP p : filteredProperties) {
			if (coverCurrentMember(p)) {
				result.put(convertMemberProperty(p), getPropertyValue(p));
			}
		}
		return result;
	}
	
	/**
	 * Check if the input member property covers the current member.
	 * @param p an internal member property representation
	 * @return true iff the input member property is defined on the current member, false otherwise
	 */
	abstract protected boolean coverCurrentMember(ExtP p);

	/**
	 * A null dimension, hierarchy or level covers everything below it. Otherwise the dimension
	 * ordinal, then the hierarchy ordinal, then the level ordinal must match the current member.
	 */
	protected boolean _coverCurrentMember(IMdxMemberProperty p) {
		IMdxDimension d = p.getDimension();
		if(d==null) {
			return true;
		}
		else if(d.getOrdinal() != currMember.getHierarchy().getDimension().getOrdinal()) {
			return false;
		}
		else {
			IMdxHierarchy h = p.getHierarchy();
			if(h==null) {
				return true;
			}
			else if(h.getOrdinal() != currMember.getHierarchy().getOrdinal()) {
				return false;
			} else {
				IMdxLevel l = p.getLevel();
				if(l==null) {
					return true;
				} else {
					return l.getOrdinal() == currMember.getLevel().getOrdinal();
				}
			}
		}
	}
	
	/**
	 * @return the current member being iterated on.
	 */
	protected IMdxMember getCurrentMember() {
		return currMember;
	}
	

	/**
	 * Convert the external member property to internal member property representation.
	 * @param p an external member property representation
	 * @return the internal member property representation
	 */
	abstract protected P convertMemberProperty(ExtP p);

	/**
	 * @param p the property to consider
	 * @return the result value on the current member or null if something when wrong when the input does not define a property
	 */
	abstract protected Object getPropertyValue(ExtP p);

	protected Object _getPropertyValue(IMdxMemberProperty property) {
		
		// DISPLAY_INFO and CHILDREN_CARDINALITY are computed here and never go through the generic
		// cache.
		if ("DISPLAY_INFO".equals(property.getName())) {
			return getDisplayInfo();
		}
		else if ("CHILDREN_CARDINALITY".equals(property.getName())) { 
			return getCurrentMemberChildrenCount(property);
		}
		// The cache is not used for the last member of the position
		if (this.propertyCache != null && this.memberIndex < this.memberCount-1) {
			Object v = this.propertyCache[this.memberIndex].get(property.getName());
			if (v == null) {
				v = property.getValue(this.currMember);
				this.propertyCache[this.memberIndex].put(property.getName(), v);
			}
			return v;
		}
		else {
			return property.getValue(this.currMember);
		}
	}
	
	/**
	 * Compute the "display_INFO" property value.
	 * @return the "display_INFO" property value
	 */
	protected int getDisplayInfo() {
		int chidrenCount = getCurrentMemberChildrenCount(null);
		// The low 16 bits hold the children count, capped at 0xFFFF (65535), so a large count
		// never spills into the flag bits 16 and 17.
		int displayInfo = Math.min(chidrenCount, 0x0000FFFF);
		
		if (hasNextPosition()) {
			IMdxMember nextMember = peekAhead().getMember(this.memberIndex);
			// The drilled-down flag is set when the next position's member at the same index is a
			// direct child: one level deeper, with the current member as its parent.
			if ((nextMember.getDepth() == (this.currMember.getDepth() + 1)) && this.currMember.equals(nextMember.getParent()))
				displayInfo |= MDDISPINFO_DRILLED_DOWN;
		}
		
		// This is skipped for members at depth 1 or less. For deeper ones, the previous position's
		// member must have the same depth and the same parent.
		if (null != previousPosition && currMember.getDepth() > 1) {
			IMdxMember prevMember = previousPosition.getMember(memberIndex);
			if (prevMember.getDepth() == currMember.getDepth() && currMember.getParent().equals(prevMember.getParent())) {
				displayInfo |= MDDISPINFO_SAME_PARENT_AS_PREV;
			}
		}
	
		return displayInfo;
	}
	
	/**
	 * @param property input property
	 * @return the "children_cardinality" property value
	 */
	@SuppressWarnings("unchecked")
	protected int getCurrentMemberChildrenCount(IMdxMemberProperty property) {
		if (property == null) {
			IMdxHierarchy hier = currMember.getHierarchy();
			// Only a pivot member above its hierarchy's last level asks the cube for a count. All
			// other members report 0.
			if(currMember.getDepth() < hier.getLevelCount()) {
				if(currMember instanceof IMdxPivotMember) {
					return hier.getCube().getChildrenCount(currMember);
				}
			}
			return 0;
		} else {
			Object v;
			// The cache is not used for the last member of the position
			if (this.propertyCache != null && this.memberIndex < this.memberCount-1) {
				v = this.propertyCache[this.memberIndex].get(property.getName());
				if (v == null) {
					v = property.getValue(this.currMember);
					this.propertyCache[this.memberIndex].put(property.getName(), v);
				}
				// A missing value is returned as Integer.MIN_VALUE. A non-Integer value throws
				// ClassCastException.
				return v==null? Integer.MIN_VALUE : ((Integer)v).intValue();
			}
			else {
				v = property.getValue(this.currMember);
				return v==null? Integer.MIN_VALUE : ((Integer)v).intValue();
			}
		}
	}
	
	/**
	 * These static accessors give callers holding only the iterator access to its protected state.
	 */
	public static<P,F> IMdxMember getCurrentMember(AMdxCellSetAxesIterator<P,F> it) {
		return it.getCurrentMember();
	}
	
	public static<P,F> IMdxCellSetAxis getCurrentAxis(AMdxCellSetAxesIterator<P,F> it) {
		// Valid only after nextAxis. With axisIndex still -1, this throws
		// ArrayIndexOutOfBoundsException.
		return it.axes[it.axisIndex];
	}
	
	public static<P,F> int getDisplayInfo(AMdxCellSetAxesIterator<P,F> it) {
		return it.getDisplayInfo();
	}
	
	
}
