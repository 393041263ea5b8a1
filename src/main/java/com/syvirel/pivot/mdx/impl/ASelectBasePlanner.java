/*
 * Supplies the planning-time hooks of ASelectStepExecutor by delegating to an ExpressionPlanner.
 * Each axis plans to a collection of alternative sets rather than to one set. Before the axes are
 * planned, beforeAxes sets execution flags on the plan context. The slicer must plan to at most
 * one alternative. The hierarchy check only records the hierarchies that every alternative of an
 * axis shares.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IMdxSlicer;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.plan.impl.ExecUtils;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.ISelectBase;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Abstract container for classes responsible of the planning of an executable's
 * body. The body can either be a select or an
 * SELECT ... FROM ... ( SELECT ...) statement.
 */
public abstract class ASelectBasePlanner extends ASelectStepExecutor<ExpressionPlanner, Collection<ISet>, ISelectBase> {

	public ASelectBasePlanner(ISelectBase select, ExpressionPlanner planner) {
		super(select, planner);
	}

	/**
	 * @return The context to use during planning.
	 */
	protected IPlanContext getContext() {
		return this.getExecutor().getContext();
	}

	@Override
	protected void beforeAxes() throws MdxException {
		IExecutionContext context = this.getContext();
		// These flags are set on the shared plan context, so every axis expression planned after
		// this call sees AXIS and DISTINCT on, and ORDERED and NON_EMPTY off.
		context.set(ExecutionFlag.AXIS, true);
		context.set(ExecutionFlag.ORDERED, false);
		context.set(ExecutionFlag.DISTINCT, true);
		context.set(ExecutionFlag.NON_EMPTY, false);
	}

	@Override
	protected Collection<ISet>[] createArray(int size) {
		// Java cannot create an array of a generic type, so a raw Collection array is returned and
		// used unchecked.
		return new Collection[size];
	}

	@Override
	protected Collection<ISet> emptySet() {
		// An empty axis plans to one alternative, the empty set, rather than to no alternatives at
		// all.
		return Collections.singleton(Sets.emptySet());
	}

	@Override
	protected IMdxSlicer executeSlicerExpression(IExpression expression) throws MdxException {
		// Several planned values mean the slicer is ambiguous, which is an error. No value is
		// converted as a null SET. Exactly one value is converted using the expression's own type.
		Collection<?> result = this.getExecutor().planType(expression, expression.getType(), Object.class);
		if (result.size() > 1) {
			throw new MdxException("Ambiguities are forbidden in the slicer axis");
		} else if (result.isEmpty()) {
			return ExecUtils.convertSlicerValueToTuple(null, Type.SET);
		} else {
			return ExecUtils.convertSlicerValueToTuple(result.iterator().next(), expression.getType());
		}

	}

	@Override
	protected Collection<ISet> executeAxis(IAxisSpecification axis) throws MdxException {
		return this.getExecutor().planSet(axis.getExpression());
	}

	@Override
	protected void checkHierarchy(Collection<ISet> inputCollection,
			Set<IMdxHierarchy> hierarchyHolder) throws MdxException {

		// Attention, we must make an intersection here to allow the use of the
		// same hierarchies inside the same axis.
		List<Set<IMdxHierarchy>> hierarchySetList = new ArrayList<Set<IMdxHierarchy>>();
		// Each alternative must have no duplicate hierarchy within itself, checked against its own
		// fresh set.
		for (IHasDimensionality inputStructure : inputCollection) {

			Set<IMdxHierarchy> currHierarchySet = new HashSet<IMdxHierarchy>();
			for (int j = 0; j < inputStructure.getHierarchyCount(); ++j) {

				// Throw an exception if the hierarchy is present twice or more.
				if (!currHierarchySet.add(inputStructure.getHierarchy(j)))
					throw new MdxException(MessageUtil.formMessage("activepivot-mdx",
							"ERR_MANY_HIERARCHY_OCCURRENCES",
							new Object[] { inputStructure.getHierarchy(j) }));
			}
			hierarchySetList.add(currHierarchySet);
		}

		if (hierarchySetList.isEmpty())
			// nothing to check
			return;

		// The intersection starts from the first alternative's set, which is owned here, so it can
		// be changed in place. For example, alternatives {A,B} and {A,C} leave only {A}.
		Set<IMdxHierarchy> hierarchySetIntersection = hierarchySetList.remove(0);
		for (Set<IMdxHierarchy> currHierarchySet : hierarchySetList)
			hierarchySetIntersection.retainAll(currHierarchySet);

		for (IMdxHierarchy hierarchy : hierarchySetIntersection) {
			// Only the shared hierarchies are recorded in the holder, so a B used by just one
			// alternative does not clash with a B on another axis.
			if (!hierarchyHolder.add(hierarchy))
				throw new MdxException(MessageUtil.formMessage("activepivot-mdx",
						"ERR_MANY_HIERARCHY_OCCURRENCES",
						new Object[] { hierarchy }));
		}

	}

	@Override
	protected Collection<ISet> convert(ITuple slicer) {
		// Like emptySet, this yields exactly one alternative.
		return Collections.singleton(Sets.singletonSet(slicer));
	}

}
