/*
 * Keeps one ValueScope per int value index and combines two such collections index by index.
 * unionIn changes this instance in place. union and except build a new MultiScope, reusing the
 * same ValueScope objects wherever no merge is needed. Where both sides hold a scope for an index,
 * union merges them with ValueScope.union and except subtracts with ValueScope.except.
 */
package com.syvirel.pivot.mdx.plan.impl;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.procedure.TIntObjectProcedure;

public class MultiScope {

	/**
	 * put replaces any scope already stored under the same index, so callers wanting accumulation
	 * must use unionIn.
	 */
	protected final TIntObjectMap<ValueScope> valueScopes = new TIntObjectHashMap<>();
	
	public void add(int index, ValueScope valueScope) {
		this.valueScopes.put(index, valueScope);
	}
	
	public int[] valueIndices() {
		return this.valueScopes.keys();
	}
	
	public ValueScope get(int valueIndex) {
		return this.valueScopes.get(valueIndex);
	}
	
	public void unionIn(MultiScope other) {
		// A null argument leaves this scope unchanged.
		if (null != other) {
			other.valueScopes.forEachEntry(new TIntObjectProcedure<ValueScope>() {
		
				@Override
				public boolean execute(int otherIndex,
						ValueScope otherScope) {
					ValueScope thisScope = valueScopes.get(otherIndex);
					if (null != thisScope) {
						add(otherIndex, thisScope.union(otherScope));
					} else {
						add(otherIndex, otherScope);
					}
					return true;
				}
				
			});
		}
	}
	
	public void unionIn(int index, ValueScope valueScope) {
		ValueScope thisScope = valueScopes.get(index);
		if (null != thisScope) {
			add(index, thisScope.union(valueScope));
		} else {
			add(index, valueScope);
		}
	}
	
	public MultiScope except(MultiScope other) {
		final MultiScope result = new MultiScope();
		
		this.valueScopes.forEachEntry(new TIntObjectProcedure<ValueScope>() {

			@Override
			public boolean execute(int valueIndex, ValueScope scope) {
				// Indices present only in other are never added to the result, since there is
				// nothing to subtract from.
				ValueScope otherScope = other.valueScopes.get(valueIndex);
				if (null != otherScope) {
					result.add(valueIndex, scope.except(otherScope));
				} else {
					result.add(valueIndex, scope);
				}
				return true;
			}
		});

		return result;
	}

	public MultiScope union(MultiScope other) {
		final MultiScope result = new MultiScope();
		
		// Add this value scopes with union
		this.valueScopes.forEachEntry(new TIntObjectProcedure<ValueScope>() {

			@Override
			public boolean execute(int valueIndex, ValueScope scope) {
				ValueScope otherScope = other.valueScopes.get(valueIndex);
				if (null != otherScope) {
					result.add(valueIndex, scope.union(otherScope));
				} else {
					result.add(valueIndex, scope);
				}
				return true;
			}
		});
		
		// Add other value scopes without intersections at all
		other.valueScopes.forEachEntry(new TIntObjectProcedure<ValueScope>() {

			@Override
			public boolean execute(int valueIndex, ValueScope scope) {
				// Only indices absent from this are added here, so merged entries from the first
				// pass are kept; e.g. this {1:A} with other {1:B, 2:C} gives {1:A∪B, 2:C}.
				ValueScope otherScope = valueScopes.get(valueIndex);
				if (null == otherScope) {
					result.add(valueIndex, scope);
				}
				return true;
			}
		});
		
		return result;
	}
	
}
