package com.syvirel.pivot.mdx.realtime.impl;

import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.plan.impl.ValueScope;

/**
 * {@link CellPlanResult.IWriteCallback} associated with a single MDX expression. It records the positions
 * where the Cell values of the concerned expression are written.
 */
class RTWriteCallback implements CellPlanResult.IWriteCallback {

	/**
	 * Current value scope.
	 */
	protected final ValueScope.RangeValueScope scope;
	
	/**
	 * The underlying value index.
	 */
	protected final int valueIndex;
	
	public RTWriteCallback(int valueIndex) {
		this.scope = new ValueScope.RangeValueScope();
		this.valueIndex = valueIndex;
	}

	/**
	 * @return the valueIndex
	 */
	public int getValueIndex() {
		return valueIndex;
	}

	/**
	 * @return the scope
	 */
	public ValueScope.RangeValueScope getScope() {
		return scope;
	}

	public RTWriteCallback(RTWriteCallback cb1, RTWriteCallback cb2) {
		// Only callbacks of the same value index can be merged. Any other pair is rejected.
		if (cb1.getValueIndex() != cb2.getValueIndex()) {
			throw new IllegalArgumentException();
		}
		
		this.valueIndex = cb1.valueIndex;
		this.scope = ValueScope.RangeValueScope.union(cb1.getScope(), cb2.getScope());
	}
	
	@Override
	public void onWrite(int pos, Object from, Object to) {
		// Only the position is recorded and the from/to values are ignored. Writing an equal value
		// still adds the position to the scope.
		scope.add(pos);
	}
}
