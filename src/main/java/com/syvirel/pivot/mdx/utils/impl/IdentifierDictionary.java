package com.syvirel.pivot.mdx.utils.impl;

import com.selsaren.dic.IHashingStrategy;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.StrategyDictionary;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IIdentifier;

import java.util.List;

/**
 * 
 * {@link StrategyDictionary} dedicated to the temporary 
 * lookup of {@link IIdentifier#getValue()}. Supports 2 types of keys:
 * 
 * - {@link IIdentifier}
 * - {@link ICompoundIdentifier}
 */
public class IdentifierDictionary {

	/** Default dictionary capacity */
	static final int DEFAULT_INITIAL_CAPACITY = 16;
		
	/** Underlying identifier dictionary */
	protected IWritableDictionary<Object> ids;
			
	/**
	 * Constructor
	 */
	public IdentifierDictionary() {
		this(DEFAULT_INITIAL_CAPACITY);
	}
	
	/**
	 * Constructor
	 * @param initialCapacity initial dictionary capacity
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	public IdentifierDictionary(int initialCapacity) {
		// The hashing strategy lets IIdentifier and ICompoundIdentifier keys share one dictionary
		// and match each other.
		this.ids = (IWritableDictionary) new StrategyDictionary(initialCapacity,new IdentifierLinkHashingStrategy());
	}
	
	/**
	 * Get the position of an {@link IIdentifier}
	 * @param name {@link IIdentifier}
	 * @return position
	 */
	public int getPosition(IIdentifier name) {
		return this.ids.getPosition(name);
	}
	
	/**
	 * Get the position of an {@link ICompoundIdentifier}
	 * @param name {@link ICompoundIdentifier}
	 * @return position
	 */
	public int getPosition(ICompoundIdentifier name) {
		return this.ids.getPosition(name);
	}
	
	/**
	 * Map an {@link IIdentifier}
	 * @param name {@link IIdentifier}
	 * @return position of the corresponding identifier
	 */
	public int map(IIdentifier name) { return this.ids.map(name);
	}
	
	/**
	 * Map an {@link ICompoundIdentifier}
	 * @param name {@link ICompoundIdentifier}
	 * @return position of the corresponding identifier
	 */
	public int map(ICompoundIdentifier name) {
		return this.ids.map(name);
	}
	
	// -------------------------------------------------------------------------
	// Types
	// -------------------------------------------------------------------------
	
	/**
	 * 
	 * {@link IHashingStrategy} for identifiers. Provides equivalence between
	 * 
	 * - identifiers, if their {@link IIdentifier#getValue()} values are equal
	 * - single part compound identifiers with the corresponding identifier if the
	 * {@link IIdentifier#getValue()} values are equal
	 * - compound identifiers, if {@link IIdentifier#getValue()} values are equal pairwise.
	 */
	protected static class IdentifierLinkHashingStrategy implements IHashingStrategy<Object> {

		/** Serial version UID */
		private static final long serialVersionUID = 8074644805705402798L;

		public int computeHashcode(Object id) {

			// The hash must agree with equals, so a single-part compound and a plain identifier
			// with the same value must hash alike.
			int prime = 31;
			int result = 1;
						
			if(id instanceof IIdentifier) {
				// Gives 31 * 1 + h for a value with hash h, the same as a one-part compound.
				result = prime * result + ((IIdentifier)id).getValue().hashCode();
			}
			else if(id instanceof ICompoundIdentifier) {
				// Two parts with hashes h1 and h2 give 31 * (31 + h1) + h2. An empty compound
				// hashes to 1.
				for(IIdentifier part : ((ICompoundIdentifier)id).getParts()) {
					result = prime * result + part.getValue().hashCode();
				}				
			}
			else {
				// Only identifiers and compound identifiers are accepted as keys.
				throw new IllegalArgumentException();
			}
				
			return result;
		}

		public boolean equals(Object id1, Object id2) {
			 
			// A null first key matches only another null.
			if(id1 == id2) { return true; }
			else if(id1 == null) { return false; }
			else {
				
				if(id1 instanceof IIdentifier) {
					
					if(id2 instanceof IIdentifier) {
						return unsafeEqualsIdId((IIdentifier)id1, (IIdentifier)id2);
					}
					else if(id2 instanceof ICompoundIdentifier) {
						return unsafeEqualsIdCId((IIdentifier)id1, (ICompoundIdentifier)id2);
					}
					else {
						throw new IllegalArgumentException();
					}
				}
				else {
					
					if(id2 instanceof IIdentifier) {
						// The arguments are swapped so one helper covers both mixed orders.
						return unsafeEqualsIdCId((IIdentifier)id2, (ICompoundIdentifier)id1);
					}
					else if(id2 instanceof ICompoundIdentifier) {
						return unsafeEqualsCIdCId((ICompoundIdentifier)id1, (ICompoundIdentifier)id2);
					}
					else {
						throw new IllegalArgumentException();
					}
				}
			}
		}

		/**
		 * Compare two identifiers
		 * @param id1 first identifier
		 * @param id2 second identifier
		 * @return <code>true</code> iff the two identifiers match
		 */
		protected boolean unsafeEqualsIdId(IIdentifier id1, IIdentifier id2) {
			return id1 == id2 || id1.getValue().equals(id2.getValue());
		}
		
		/** Compare an identifier with a compound identifier
		 * @param id1 identifier
		 * @param id2 compound identifier
		 * @return <code>true</code> iff the identifier matches the
		 * the single part ({@link IIdentifier}) of the compound identifier
		 */
		protected boolean unsafeEqualsIdCId(IIdentifier id1, ICompoundIdentifier id2) {
			// An identifier equals a compound only when the compound has exactly one part with the
			// same value.
			return id2.getParts().size() == 1 && unsafeEqualsIdId(id1, id2.getParts().get(0));
		}
		
		/**
		 * Compare two compound identifiers
		 * @param id1 first compound identifier
		 * @param id2 second compound identifier
		 * @return <code>true</code> iff the compound identifiers have the same size
		 * and that the {@link IIdentifier} parts match pairwise
		 */
		protected boolean unsafeEqualsCIdCId(ICompoundIdentifier id1, ICompoundIdentifier id2) {
			
			if(id1 == id2) {
				return true;
			}
			else if(id1 == null || id1.getParts().size() != id2.getParts().size()) { 
				return false;
			}
			else {
				
				List<IIdentifier> id1P = id1.getParts();
				List<IIdentifier> id2P = id2.getParts();
				
				// Parts are compared by value. The sizes are already known to be equal, so a
				// mismatch at any index means the identifiers differ.
				for(int i = id2P.size()-1; i >= 0; i--) {
					if(!unsafeEqualsIdId(id1P.get(i), id2P.get(i))) {
						return false;
					}
				}
				return true;
			}
		}
	}
}
