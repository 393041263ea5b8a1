package com.syvirel.pivot.mdx.plan.impl;

import gnu.trove.procedure.TIntProcedure;

import java.util.BitSet;

/**
 * <p>
 * A {@link ValueScope} represents a set of ordinals.
 * </p>
 * <p>
 * Scopes can be combined to represent unions and exclusions.
 * </p>
 */
public abstract class ValueScope {
	
	/**
	 * Implementation of {@link ValueScope} based upon a 
	 * bit set of ordinals.
	 */
	public static class RangeValueScope extends ValueScope {
		
		/**
		 * Range merge type
		 */
		public static enum MergeType {
			/** {@link #union(RangeValueScope, RangeValueScope)} */
			UNION, 
			
			/** Exclusion of the second scope from the first one */
			EXCEPT;
		};
		
		/** Stores active ordinals */
		protected final BitSet bitset;
		/**
		 * Constructor
		 */
		public RangeValueScope() {
			this.bitset = new BitSet();
		}
		
		/**
		 * Constructor
		 * 
		 * @param scope1 first scope
		 * @param scope2 second scope
		 * @param mtype how to merge the two scopes
		 */
		private RangeValueScope(RangeValueScope scope1, RangeValueScope scope2, MergeType mtype) {
			// The first scope's bits are cloned, so neither operand is modified.
			this.bitset = (BitSet) scope1.bitset.clone();
			
			switch(mtype) {
				case EXCEPT:
					bitset.andNot(scope2.bitset); // SUM(R1; -R2)
					break;
				case UNION:
				// Any merge type other than EXCEPT is treated as a union.
				default:
					bitset.or(scope2.bitset); // SUM(R1; R2)
					break;
			}
		}
		
		@Override
		public int next(int from) {
			// Returns -1 when no point is at or after from; a negative from throws.
			return bitset.nextSetBit(from);
		}
		
		@Override
		public int cardinality() {
			return bitset.cardinality();
		}
		
		@Override
		public boolean isEmpty() {
			return bitset.isEmpty();
		}
		
		/**
		 * Add a new point to the current scope
		 * 
		 * @param point point to add
		 */
		public void add(int point) {
			// A negative point throws IndexOutOfBoundsException.
			bitset.set(point, true);
		}
		
		/**
		 * Merge the two {@link RangeValueScope}
		 * 
		 * @param scope1 First scope
		 * @param scope2 Second scope
		 * @return the union of the two scopes
		 */
		public static RangeValueScope union(RangeValueScope scope1, RangeValueScope scope2) {
			// When one side is null or empty, the other operand itself is returned, not a copy. If
			// both are null, the result is null.
			if ((scope1 == null || scope1.isEmpty())) {
				return scope2;
			} else if (scope2 == null || scope2.isEmpty()) {
				return scope1;
			} else {
				return new RangeValueScope(scope1, scope2, MergeType.UNION);
			}
		}

		@Override
		public String toString() {
			return "RangeValueScope(" + bitset + ')';
		}
		
		@Override
		public void forEach(TIntProcedure proc) {
			for (int i = bitset.nextSetBit(0); i >= 0; i = bitset.nextSetBit(i+1)) {
				// Iteration stops as soon as the procedure returns false.
				if (!proc.execute(i)) {
					return;
				}
			}
		}
		
		@Override
		public ValueScope except(ValueScope other) {
			// With nothing to exclude, this same instance is returned.
			if (other == null || other.isEmpty()) {
				return this;
			}
			// Only scopes of exactly the same class can be combined. A subclass instance also
			// throws.
			if (getClass() != other.getClass()) {
				throw new IllegalStateException("Not Implemented");
			}
			RangeValueScope otherRange = (RangeValueScope) other;
			return new RangeValueScope(this, otherRange, MergeType.EXCEPT);
		}
		
		@Override
		public ValueScope union(ValueScope other) {
			if (other == null || other.isEmpty()) {
				return this;
			}
			if (getClass() != other.getClass()) {
				throw new IllegalStateException("Not Implemented");
			}
			return union(this, (RangeValueScope) other);
		}
		
	}
	
	/**
	 * @return <code>true</code> iff no value exists in the scope
	 */
	public abstract boolean isEmpty();
	
	/**
	 * Iterate on the current set's points and invoke the
	 * given functor for each point
	 * 
	 * @param proc functor to invoke for each point
	 */
	public abstract void forEach(TIntProcedure proc);
	
	/**
	 * @return the set's cardinal
	 */
	public abstract int cardinality();
	
	/**
	 * Return the next set point.
	 * 
	 * @param from lower bound
	 * @return the next set point
	 */
	public abstract int next(int from);
	
	/**
	 * Excludes values in <code>other</code> from the current scope
	 * 
	 * @param other values to exclude from the current one
	 * @return this scope, minus the rights hand scope
	 */
	public abstract ValueScope except(ValueScope other);
	
	/**
	 * Adds values in <code>other</code> to the current scope
	 * 
	 * @param other values to add to the current one
	 * @return this scope, plus <code>other</code>
	 */
	public abstract ValueScope union(ValueScope other);
	
}
