/*
 * Reports whether any axis of a select lacks NON EMPTY, and skips sub-selects. The flag is kept
 * across visits: once such an axis is found, later selects are not inspected and true is returned.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.ISubSelect;

import java.util.List;

public class NESelectStatementVisitor extends ARecursiveSelectVisitor<Boolean> {

	protected boolean axisWithoutNonEmpty = false;

	@Override
	protected void handleSubSelect(ISubSelect subSelect) throws MdxException {
		// sub-selects are not inspected
	}

	@Override
	protected Boolean handleSelect(ISelectStatement select) throws MdxException {
		if (!axisWithoutNonEmpty) {
			handleAxes(select.getAxes());
		}
		return axisWithoutNonEmpty;
	}

	protected boolean handleAxes(List<IAxisSpecification> axes) {
		for (IAxisSpecification axis : axes) {
			// Stops at the first axis without NON EMPTY so the flag stays true; an empty axis list
			// leaves the flag unchanged.
			if (!handleAxis(axis)) {
				return false;
			}
		}
		return true;
	}

	protected boolean handleAxis(IAxisSpecification axis) {
		axisWithoutNonEmpty = !axis.getIsNonEmpty();
		return !axisWithoutNonEmpty;
	}
}
