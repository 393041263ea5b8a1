/*
 * Supplies the evaluation-time hooks of ASelectStepExecutor by delegating to an
 * ExpressionEvaluator, so that each axis becomes a single ISet and the slicer becomes a slicer
 * object. The executor's context is reached through getContext. checkHierarchy records every
 * hierarchy of a set in the holder it is given, and rejects any that is already there.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IMdxSlicer;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.plan.impl.ExecUtils;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.ISelectBase;

import java.util.Set;

/**
 * Abstract evaluator of an executable's body. The body can either be a select
 * or an SELECT ... FROM ... ( SELECT ...) statement.
 * 
 *
 * @param <Select> The type of exec evaluated.
 */
public abstract class ASelectBaseEvaluator<Select extends ISelectBase> extends
		ASelectStepExecutor<ExpressionEvaluator, ISet, Select> {

	public ASelectBaseEvaluator(Select select, ExpressionEvaluator evaluator) {
		super(select, evaluator);
	}

	protected IEvaluationContext getContext() {
		return this.getExecutor().getContext();
	}

	@Override
	protected ISet[] createArray(int size) {
		return new ISet[size];
	}

	@Override
	protected ISet emptySet() {
		return Sets.emptySet();
	}

	@Override
	protected IMdxSlicer executeSlicerExpression(IExpression expression) throws MdxException {

		// The slicer expression is evaluated with its own static type, and that same type is
		// passed on to the conversion so the raw value is read correctly.
		return ExecUtils
				.convertSlicerValueToTuple(this.getExecutor().evaluateType(expression, expression.getType(), Object.class), expression.getType());
	}

	@Override
	protected ISet executeAxis(IAxisSpecification axis) throws MdxException {
		return this.getExecutor().evaluateSet(axis.getExpression());
	}

	@Override
	protected void checkHierarchy(ISet inputStructure,
			Set<IMdxHierarchy> hierarchyHolder) throws MdxException {
		// Set.add returns false when the hierarchy is already in the holder, whether it came from
		// earlier in this set or from an earlier call with the same holder. For example, a set
		// over hierarchies A, B, A fails at the second A.
		for (int j = 0; j < inputStructure.getHierarchyCount(); ++j) {

			// Throw an exception if the hierarchy is present twice or more.
			if (!hierarchyHolder.add(inputStructure.getHierarchy(j)))
				throw new MdxException(MessageUtil.formMessage("activepivot-mdx",
						"ERR_MANY_HIERARCHY_OCCURRENCES",
						new Object[] { inputStructure.getHierarchy(j) }));
		}
	}

	/**
	 * Wrapping the slicer tuple as a one-element set gives it the same shape as an axis result.
	 */
	@Override
	protected ISet convert(ITuple slicer) {
		// Create a singleton set
		return Sets.singletonSet(slicer);
	}

}
