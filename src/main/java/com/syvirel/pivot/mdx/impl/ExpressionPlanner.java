/*
 * Plans MDX expressions by walking them and returning, for each expression, the collection of
 * values it may take, while the pass manager records which passes the plan needs. Every typed plan
 * method goes through planType. It plans scalars by contributing to the current pass through
 * planScalar, and sends other types to the PlanVisitor. Function calls hand control to their
 * function definition, which calls back into these plan methods. The shared context carries
 * execution and result flags between calls. Visual totals and IIf planning can replace the current
 * pass with a new node chained after earlier passes, so the current pass moves as planning goes
 * on.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.plan.impl.Pass;
import com.syvirel.pivot.mdx.plan.impl.PassManager;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * {@link IExpressionPlanner} implementation class.
 * This class is the equivalent of {@link ExpressionEvaluator} class, but for
 * planning. Planners should extend this one so that creation of
 * {@link ExpressionPlanner.PlanVisitor} is factorized.
 *
 */
public class ExpressionPlanner extends ExpressionExecutor<IPlanContext, Collection<?>> implements IExpressionPlanner {

	/** The expression visitor for evaluating the current pass expression. */
	protected final IExpressionVisitor<Collection<?>> visitor;

	/**
	 * Constructor.
	 *
	 * @param context The planning context
	 * @param passManager Associated pass manager
	 */
	public ExpressionPlanner(IPlanContext context, PassManager passManager) {
		// The visitor is bound to the same planning context, so flags set by the plan methods are
		// seen while visiting.
		super(context, passManager);
		this.visitor = new PlanVisitor(context);
	}

	/**
	 * Return the current expression {@link IExpressionVisitor}.
	 */
	@Override
	public IExpressionVisitor<Collection<?>> getVisitor() {
		return visitor;
	}

	/**
	 * Plan the current pass and all its dependent passes.
	 */
	public Collection<?> planCurrentAndProperties() throws MdxException {
		// The earlier VALUE_EXECUTION state is kept and put back in the finally block, so a nested
		// or failing call leaves the flag as the caller had it.
		final boolean memberCalc = context.hasAndSet(ExecutionFlag.VALUE_EXECUTION, true);

		try {
			// A null expression with true plans the current pass and forwards to the passes that
			// depend on it.
			return getCurrentPass().contributeAndForwardPlanning(null, this, true);
		} finally {
			context.set(ExecutionFlag.VALUE_EXECUTION, memberCalc);
		}
	}

	/**
	 * Plan the current pass only.
	 */
	@Override
	public Collection<?> planCurrent() throws MdxException {
		final boolean memberCalc = context.hasAndSet(ExecutionFlag.VALUE_EXECUTION, true);

		try {
			// Passing false limits planning to the current pass; planType calls this once for each
			// tuple or member position.
			return getCurrentPass().contributeAndForwardPlanning(null, this, false);
		} finally {
			context.set(ExecutionFlag.VALUE_EXECUTION, memberCalc);
		}
	}

	/**
	 * Plan a required scalar expression during the current pass.
	 */
	public Collection<?> planScalar(IExpression expression) throws MdxException {
		final boolean memberCalc = context.hasAndSet(ExecutionFlag.VALUE_EXECUTION, true);

		try {
			// The expression is given to the current pass, so scalar planning adds to that pass
			// instead of visiting the expression directly.
			return getCurrentPass().contributeAndForwardPlanning(expression, this, false);
		} finally {
			context.set(ExecutionFlag.VALUE_EXECUTION, memberCalc);
		}
	}

	/** {@inheritDoc} */
	@Override
	public Collection<ISet> planNamedSet(INamedSetReference namedSetReference) throws MdxException {
		return getCurrentPass().plan(namedSetReference, this);
	}

	/**
	 * Records the named set as a dependency of the current pass; the visitor calls this for named
	 * sets met during value execution.
	 */
	public void addDependency(INamedSetReference calcMember) {
		getCurrentPass().addDependency(calcMember);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<ISet> planVisualTotalsSet(IFunctionCall call) throws MdxException {
		// The set to total is planned first, so the pass it leaves current is the one the new node
		// chains after.
		final IExpression vtExpression = call.getArgs().get(0);
		final Collection<ISet> result = planSet(vtExpression);

		// A VisualTotals pass is only spawned when planning an axis, not in a sub-select or during
		// value execution; later planning then continues in that new pass.
		if (!getContext().has(ExecutionFlag.SUB_SELECT) && !getContext().has(ExecutionFlag.VALUE_EXECUTION)) {
			final Pass previousPass = getCurrentPass();

			setCurrentPass(passManager.createNode(

					// Visual Totals Pass
					PassManager.PassType.VisualTotals,

					// Previous Passes
					Collections.singletonList(previousPass),

					// Expressions
					vtExpression));
		}

		return result;
	}

	@Override
	public Collection<ISet> planSetIIf(IFunctionCall call) throws MdxException {
		final IExpression condExp = call.getArgs().get(0);
		final IExpression leftExp = call.getArgs().get(1);
		final IExpression rightExp = call.getArgs().get(2);

		final Collection<Boolean> cond = planBoolean(condExp);
		// Captured after the condition is planned, because planning either branch may move the
		// current pass.
		final Pass condPass = getCurrentPass();

		assert null != cond && !cond.isEmpty();

		// A single non-null condition value selects one branch; for example a condition planned as
		// {true} plans only the left expression.
		if (cond != null && cond.size() == 1 && cond.iterator().next() != null) {
			final Boolean condValue = cond.iterator().next();
			Collection<ISet> result;
			if (condValue) {
				result = planSet(leftExp);
			} else {
				result = planSet(rightExp);
			}

			if (!context.has(ExecutionFlag.VALUE_EXECUTION)) {
				// Outside value execution the chosen value is stored on the call so later
				// evaluation can reuse it.
				call.setCallAttribute("*condition*", condValue);
			}

			return result;
		} else {
			// Union of both branches
			Collection<ISet> result = new HashSet<ISet>();

			// Then branch
			Collection<ISet> left = planSet(leftExp);
			result.addAll(left);
			final Pass trueBranch = getCurrentPass();

			// The else branch must start from the condition's pass, not from the pass the then
			// branch ended in.
			if (trueBranch != condPass) {
				setCurrentPass(condPass);
			}

			// Else branch
			Collection<ISet> right = planSet(rightExp);
			result.addAll(right);

			final Pass falseBranch = getCurrentPass();

			// The union may hold sets from a branch that is not taken, so the result is no longer
			// an exact match.
			context.set(ResultFlag.EXACT_MATCH, false);

			// A join node is only needed when a branch created its own pass; for example a new
			// then-pass with an unchanged else-pass gives the list (condPass, trueBranch,
			// condPass).
			if ((trueBranch != condPass || falseBranch != condPass) && !context.has(ExecutionFlag.VALUE_EXECUTION)) {
				setCurrentPass(

						this.passManager.createNode(

								// Spawn an IIf Pass
								PassManager.PassType.IIf,

								// the 3 branches.
								Arrays.asList(condPass, trueBranch, falseBranch),

								// with the given call.
								call));
			}

			return result;
		}
	}

	/** {@inheritDoc} */
	@Override
	public Collection<Boolean> planBoolean(IExpression expression) throws MdxException {
		return planType(expression, Type.BOOLEAN, Boolean.class);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<IMdxHierarchy> planHierarchy(IExpression expression) throws MdxException {
		return planType(expression, Type.HIERARCHY, IMdxHierarchy.class);
	}

	/** {@inheritDoc} */
	public Collection<IMdxDimension> planDimension(IExpression expression) throws MdxException {
		return planType(expression, Type.DIMENSION, IMdxDimension.class);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<IMdxLevel> planLevel(IExpression expression) throws MdxException {
		return planType(expression, Type.LEVEL, IMdxLevel.class);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<IMdxMember> planMember(IExpression expression) throws MdxException {
		return planType(expression, Type.MEMBER, IMdxMember.class);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<Number> planNumeric(IExpression expression) throws MdxException {
		return planType(expression, Type.NUMERIC, Number.class);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<String> planString(IExpression expression) throws MdxException {
		return planType(expression, Type.STRING, String.class);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<ITuple> planTuple(IExpression expression) throws MdxException {
		return planType(expression, Type.TUPLE, ITuple.class);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<ISet> planSet(IExpression expression) throws MdxException {
		return planType(expression, Type.SET, ISet.class);
	}

	/** {@inheritDoc} */
	@Override
	public Collection<?> planValue(IExpression expression) throws MdxException {
		// Chooses the plan method from the expression's own type, since a value may come from
		// several expression kinds.
		switch (expression.getType()) {
		case BOOLEAN:
			return planBoolean(expression);
		case NUMERIC:
			return planNumeric(expression);
		case STRING:
			return planString(expression);
		case TUPLE:
		case MEMBER:
			// Tuples and members are planned as VALUE so planType can set each position in the
			// context and plan the current pass there.
			return planType(expression, Type.VALUE, Object.class);
		case UNDEFINED:
		case DIMENSION:
		case LEVEL:
		case HIERARCHY:
		case SET:
			// These types have no cell value, so planning them as a value is an error.
			throw new MdxException("Cannot evaluate " + expression.getType() + " as value " + expression);
		default:
			return planType(expression, expression.getType(), Object.class);
		}
	}

	/** {@inheritDoc} */
	@Override
	public <T> Collection<T> planType(IExpression expression, Type expectedType, Class<T> expectedClass)
			throws MdxException {
		Collection<?> o;

		// UNDEFINED accepts any expression type.
		if (expectedType == Type.UNDEFINED || expression.getType() == expectedType) {

			// Scalars are planned through the current pass; sets, members and other elements are
			// planned by visiting the expression.
			if (Type.isScalar(expectedType)) {
				o = planScalar(expression);
			} else {
				o = expression.accept(getVisitor());
			}
		} else if (!Type.isScalar(expectedType)) {
			// A non-scalar type cannot be reached by converting another expression type, so a
			// mismatch is rejected.
			throw new MdxException(MessageUtil.formMessage("activepivot-mdx", "ERR_UNEXPECTED_EXPRESSION_TYPE",
					expression.getType(), expectedType, expression));
		} else {
			// A scalar was expected but the expression yields a tuple, member or value: it is
			// planned at each of its positions.
			switch (expression.getType()) {
			case TUPLE: {
				Collection<ITuple> ts = planTuple(expression);
				Collection<Object> result = null;
				boolean isNew = false;

				for (ITuple t : ts) {
					if (null == t) {
						continue;
					}

					// setMembers returns the members it replaced; the finally block puts them back
					// even when planning fails.
					IMdxMember[] rest = context.setMembers(t);
					try {
						Collection<Object> local = (Collection<Object>) planCurrent();
						if (local != null) {
							// The first non-null result is used as it is. Before the first merge
							// it is copied into a HashSet, so the collection returned by
							// planCurrent is never changed. For example, results {a} then {b} give
							// a new {a, b} and leave {a} untouched.
							if (result == null) {
								result = local;
							} else {
								if (!isNew) {
									result = new HashSet<Object>(result);
									isNew = true;
								}

								result.addAll(local);
							}
						}
					} finally {
						context.setMembersQuick(rest);
					}
				}

				// When no tuple gave a result, a null singleton keeps the plan non-empty as the
				// assertions below require.
				if (null == result) {
					o = FunctionUtil.NULL_SINGLETON_COLLEC;
				} else {
					o = result;
				}
				break;
			}
			case MEMBER: {
				Collection<IMdxMember> ms = planMember(expression);
				Collection<Object> result = null;
				boolean isNew = false;

				for (IMdxMember m : ms) {
					if (null == m) {
						continue;
					}

					// setMember returns the member it replaced, and the finally block restores it.
					IMdxMember r = context.setMember(m);
					try {
						Collection<Object> local = (Collection<Object>) planCurrent();
						if (local != null) {
							if (result == null) {
								result = local;
							} else {
								if (!isNew) {
									result = new HashSet<Object>(result);
									isNew = true;
								}

								result.addAll(local);
							}
						}
					} finally {
						context.setMember(r);
					}
				}

				if (null == result) {
					o = FunctionUtil.NULL_SINGLETON_COLLEC;
				} else {
					o = result;
				}
				break;
			}
			case VALUE: {
				// A VALUE expression is planned directly as a scalar of the current pass.
				o = planScalar(expression);
				break;
			}
			default:
				throw new MdxException(MessageUtil.formMessage("activepivot-mdx", "ERR_UNEXPECTED_EXPRESSION_TYPE",
						expression.getType(), expectedType, expression));
			}
		}

		// Plan results are never null or empty; callers rely on this to iterate them.
		assert o != null : "The plan result of the following expression is null: " + expression;
		assert !o.isEmpty() : "The plan result of the following expression is empty: " + expression;

		// T only depend for single elements so this cast is safe.
		return (Collection<T>) o;
	}

	/**
	 * Expression visitor for collecting all necessary
	 * {@link IMdxElement} required for evaluating measures for all
	 * selected cells.
	 * The visitor tries to give precedence to the evaluation at the current
	 * member values position.
	 * 
	 */
	protected class PlanVisitor extends AContextVisitor<IPlanContext, Collection<?>> {

		/** Constructor */
		public PlanVisitor(IPlanContext context) {
			super(context);
		}

		/** Visit a {@link CompoundIdentifier} */
		@Override
		public Collection<?> visit(ICompoundIdentifier compoundIdentifier) {
			// Cannot resolve compound identifiers at planning time
			// We will wait for the identifier sub-part to resolve
			context.registerUnresolvedIdentifier(compoundIdentifier);

			// No plan, the identifier is not built
			return null;
		}

		/** Visit an {@link Identifier} */
		@Override
		public Collection<?> visit(IIdentifier identifier) throws MdxException {
			// Wrap the identifier in a Compound Identifier then process it
			return new CompoundIdentifier(Collections.singletonList(identifier)).accept(this);
		}

		/** Visit a {@link FunctionKeyword} */
		@Override
		public Collection<?> visit(IFunctionKeyword keyword) throws IllegalStateException {
			// Keywords only appear as function arguments and have no plan of their own.
			throw new IllegalStateException("Cannot plan IFunctionKeyword: " + keyword);
		}

		/** Visit a {@link Literal} */
		@Override
		public <T> Collection<T> visit(ILiteral<T> literal) {
			if (literal.getType() == Type.SET) {
				// A literal set is known in full, so its plan is an exact match.
				context.set(ResultFlag.EXACT_MATCH, true);
				return (Collection) Collections.singleton(toRangeSet((ISet) literal.getValue()));
			} else {
				// Any other literal plans to its single value.
				return Collections.singleton(literal.getValue());
			}
		}

		/**
		 * Transform a set of tuple into a uniform range set.
		 */
		protected ISet toRangeSet(ISet set) {
			// convert the set into a range set
			if (HaveDimensionality.findMeasureHierarchyIndex(set) >= 0) {
				// Inconsistent tuples
				return set;
			}

			Sets.RangeSetUnionProcedure unionProcedure = new Sets.RangeSetUnionProcedure() {
				@Override
				public boolean execute(ITuple element) {
					boolean next = super.execute(element);
					mark();
					return next;
				}
			};
			// Each tuple goes to the union procedure, and mark() is called after every one.
			set.forEachTuple(unionProcedure, false);
			ISet rangeSet = unionProcedure.createSet();

			// Falls back to the original set when the procedure builds no range set.
			return null != rangeSet ? rangeSet : set;
		}

		/** Visit a {@link IMemberExpression} */
		@Override
		public Collection<IMdxFixedMember> visit(IMemberExpression member) {
			// Element expressions plan to exactly one element, the one they name.
			return Collections.singleton(member.getOlapElement());
		}

		/** Visit a {@link ILevelExpression} */
		@Override
		public Collection<IMdxLevel> visit(ILevelExpression level) {
			return Collections.singleton(level.getOlapElement());
		}

		/** Visit a {@link IHierarchyExpression} */
		@Override
		public Collection<IMdxHierarchy> visit(IHierarchyExpression hier) {
			return Collections.singleton(hier.getOlapElement());
		}

		/** Visit a {@link IDimensionExpression} */
		@Override
		public Collection<IMdxDimension> visit(IDimensionExpression hier) {
			return Collections.singleton(hier.getOlapElement());
		}

		/**
		 * Visit a {@link IFunctionCall}
		 */
		@Override
		public Collection<?> contextVisit(IFunctionCall functionCall) {
			try {
				// The function definition plans its own arguments by calling back into this
				// planner.
				Collection<?> p = functionCall.getFunctionDefinition().plan(functionCall, ExpressionPlanner.this);
				// Outside value execution the pass in use is stored on the call for later
				// evaluation.
				if (!context.has(ExecutionFlag.VALUE_EXECUTION)) {
					// We are on an axis set
					functionCall.setCallAttribute("*pass*", ExpressionPlanner.this.getCurrentPass());
				}

				// Only a single set planned on an axis, with the context tuple equal to the sliced
				// context, is cached, along with the current exact match flag.
				if (functionCall.getType() == Type.SET && p != null && p.size() == 1 && context.has(ExecutionFlag.AXIS) &&
						p.iterator().next() instanceof ISet && context.getTuple().equals(context.getSlicedContext())) {
					context.cachePlan(functionCall, (ISet) p.iterator().next(), context.has(ResultFlag.EXACT_MATCH));
				}
				return p;
			} catch (MdxException e) {
				// The visitor method declares no checked exception, so the MdxException is wrapped
				// in a runtime exception.
				throw new MdxRuntimeException(e);
			}
		}

		/** Visit a {@link INamedSetReference} */
		@Override
		public Collection<ISet> visit(INamedSetReference namedSet) throws MdxException {
			if(context.has(ExecutionFlag.VALUE_EXECUTION)) {
				// Add this dependency in the pass dependency graph
				ExpressionPlanner.this.addDependency(namedSet);
			}
			// The named set's own exact match state replaces the flag for this result.
			context.set(ResultFlag.EXACT_MATCH, namedSet.isExactMatch());
			
			return namedSet.getPlannedSet();
		}

		/** Visit a {@link IAliasedSet} */
		@Override
		public Collection<?> visit(IAliasedSet namedSet) throws MdxException {
			// An aliased set is planned as its underlying expression.
			return ExpressionPlanner.this.planSet(namedSet.getExpression());
		}

	}
}
