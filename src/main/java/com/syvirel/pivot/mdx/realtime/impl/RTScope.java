package com.syvirel.pivot.mdx.realtime.impl;

import com.selsaren.trove.impl.QIntObjectMap;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.plan.impl.MultiScope;
import com.syvirel.pivot.mdx.plan.impl.ValueScope;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;

/**
 * {@link MultiScope} which additionally stores the pivot dependencies created while executing a specific Cell expression
 * in the realtime query context.
 * 
 * When the concerned expression is a formula, its MDX namespace should only reference the measures from the concerned
 * pivot dependencies (because the real dependencies from the formula cannot be resolved statically, the same pivots
 * dependencies should be also be propagated without filtering).
 */
@SuppressWarnings("unchecked")
class RTScope {
	
	/**
	 * The value scopes, per value index.
	 */
	protected final MultiScope scope;

	/**
	 * The pivot dependencies, by dependency id.
	 */
	protected TIntObjectMap<IMdxMember[]> pivotDependencies;

	/**
	 * Constructor. Empty scope.
	 */
	public RTScope() {
		this.scope = new MultiScope();
	}
	
	/**
	 * Constructor. Single dependency scope.
	 */
	public RTScope(RTWriteCallback interm) {
		this.scope = new MultiScope();
		scope.add(interm.getValueIndex(), interm.getScope());
	}
	
	/**
	 * Constructor. Union of a single dependency scope and a MultiScope.
	 */
	public RTScope(RTScope main, RTWriteCallback interm) {
		this.scope = new MultiScope();
		
		boolean merged = false;
		// Every value scope of main is copied into the new MultiScope. Only the entry at interm's
		// value index is replaced by its union with interm's scope; main's own MultiScope is never
		// written to.
		int[] indices = main.getScope().valueIndices();
		for (int i = 0; i < indices.length; i++) {
			int valueIndex = indices[i];
			ValueScope vscope = main.getScope().get(valueIndex);

			if (interm.getValueIndex() == valueIndex) {
				scope.add(valueIndex, vscope.union(interm.getScope()));
				merged = true;
			} else {
				scope.add(valueIndex, vscope);
			}
		}
		// interm's value index must already exist in main. With assertions disabled, a missing
		// index silently drops interm's scope.
		assert merged : interm.getValueIndex();

		if (null != main.getPivotDependencies()) {
			// The dependencies are copied into a new map, so later addPivotDependency calls on
			// this scope do not reach main.
			this.pivotDependencies = new TIntObjectHashMap<IMdxMember[]>(main.getPivotDependencies());
		}
	}
	
	/**
	 * Constructor. Union of two MultiScope.
	 */
	public RTScope(RTScope main1, RTScope main2) {
		this.scope = main1.getScope().union(main2.getScope());
		
		if (null != main1.getPivotDependencies() || null != main2.getPivotDependencies()) {
			this.pivotDependencies = new TIntObjectHashMap<IMdxMember[]>();

			if (null != main1.getPivotDependencies()) {
				pivotDependencies.putAll(main1.getPivotDependencies());
			}
			
			if (null != main2.getPivotDependencies()) {
				// main2 is put last, so on a duplicate dependency id its template replaces
				// main1's.
				pivotDependencies.putAll(main2.getPivotDependencies());
			}
		}
	}

	/**
	 * @return the pivotDependencies
	 */
	public TIntObjectMap<IMdxMember[]> getPivotDependencies() {
		return pivotDependencies;
	}
	
	public void addPivotDependency(IMdxMember[] template, int id) {
		// The map is created on the first dependency, so getPivotDependencies returns null until
		// then. An existing id is overwritten.
		if (null == pivotDependencies) {
			this.pivotDependencies = (TIntObjectMap) new QIntObjectMap(-1, 1);
		}
		
		pivotDependencies.put(id, template);
	}

	/**
	 * @return the scope
	 */
	public MultiScope getScope() {
		return scope;
	}
}
