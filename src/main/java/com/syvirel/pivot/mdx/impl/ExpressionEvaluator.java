package com.syvirel.pivot.mdx.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.plan.impl.ExecUtils;
import com.syvirel.pivot.mdx.plan.impl.Pass;
import com.syvirel.pivot.mdx.plan.impl.PassManager;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.List;

/**
 * Expression evaluator. The {@link IEvaluationContext} is responsible for providing the logical
 * coordinates for which the statement expression should be evaluated.<br/>
 * <p>
 * The expression evaluator works in different ways:
 * <ul>
 * <li>Using the visitor mechanism. The visitor holds the specific logic of executing expressions.
 * <li>Using the function definition of a function call, which evaluates it against this evaluator.
 * </ul>
 */
public class ExpressionEvaluator extends ExpressionExecutor<IEvaluationContext, Object> implements IExpressionEvaluator {

	/** Visitor to execute expression. */
	protected final IExpressionVisitor<Object> visitor;

	/** Cell pass being evaluated. */
	protected Pass cellPass;

	/**
	 * Constructor.
	 *
	 * @param context Evaluation context
	 * @param passManager Reference to the pass manager. Used to retrieve cell result from last pass.
	 */
	public ExpressionEvaluator(IEvaluationContext context, PassManager passManager) {
		super(context, passManager);
		visitor = new EvaluateVisitor(context);
	}

	/**
	 * @return the visitor used to execute expressions
	 */
	@Override
	public IExpressionVisitor<Object> getVisitor() {
		return visitor;
	}

	/**
	 * Set the currently evaluated pass.
	 * @param pass The pass.
	 */
	public void setCellPass(Pass pass) {
		this.cellPass = pass;
	}

	/**
	 * @return The currently evaluated cell pass
	 */
	public Pass getCellPass() {
		return cellPass;
	}

	@Override
	public ISet expandSet(ISet set) {
		// Only a NON_EMPTY final computation filters the expansion through the cell pass result,
		// so setCellPass must have been called first. Both paths pass the negation of DISTINCT and
		// the ORDERED flag, so they receive the same options.
		if (context.has(ExecutionFlag.NON_EMPTY) && !context.has(ExecutionFlag.INTERMEDIATE_PASS_COMPUTATION)) {
			// NON_EMPTY filtering by cell results is not expected to be combined with SUB_SELECT.
			assert !context.has(ExecutionFlag.SUB_SELECT);
			// Use the cell pass result as filter
			return cellPass.cellPlanResult.getExpander(false).expand(set,
					!context.has(ExecutionFlag.DISTINCT),
					context.has(ExecutionFlag.ORDERED));
		} else {
			return Sets.staticPivotExpand(set, context.getCube(), !context.has(ExecutionFlag.DISTINCT),
					context.has(ExecutionFlag.ORDERED));
		}
	}

	@Override
	public ISet expandTuple(ITuple tuple) {
		if (context.has(ExecutionFlag.NON_EMPTY) && !context.has(ExecutionFlag.INTERMEDIATE_PASS_COMPUTATION)) {
			assert !context.has(ExecutionFlag.SUB_SELECT);
			// Use the cell pass result as filter
			return cellPass.cellPlanResult.getExpander(false).expand(tuple, context.has(ExecutionFlag.ORDERED));
		} else {
			return Tuples.staticPivotExpand(tuple, context.getCube());
		}
	}

	/** Dummy constant to detect that evaluation is in progress */
	protected static final Object IN_COMPUTATION = new Object();

	@Override
	public Object evaluateCurrent() throws MdxException {

		final Pass currentPass = getCurrentPass();
		final ITuple tuple = context.getTuple();

		// IN_COMPUTATION is the default, so a result identical to it means "no value found". A
		// stored null cell value stays distinct from a missing one.
		Object v;
		if (null != currentPass && null != currentPass.cellPlanResult) {
			v = currentPass.cellPlanResult.tryGetValue(tuple, null, IN_COMPUTATION);
		} else {
			v = IN_COMPUTATION;
		}

		// The current tuple has no value in the cell pass results. Try to find a formula.
		if (v == IN_COMPUTATION) {
			// Among the formulas that apply to the tuple, only the one with the top solve order is
			// evaluated. When none apply, the cell is null.
			final IPair<IMdxFormulaMember, IExpression> formulaExpPair = ExecUtils.getTopSolveOrder(tuple);
			final IMdxFormulaMember topSolveOrderFormula = formulaExpPair.getLeft();
			if (topSolveOrderFormula == null) {
				// No formula applies: the value is considered to be 'null'
				return null;
			}

			IEvaluationContext evalContext = getContext();

			// Set the default member for the hierarchy on which the
			// calculated member is defined
			IMdxMember defaultMember = evalContext.getDefaultContext()
					.getMember(topSolveOrderFormula.getHierarchy().getOrdinal());
			
			// setMember returns the member it replaces, and the finally block puts it back so
			// callers see an unchanged context.
			IMdxMember was = evalContext.setMember(defaultMember);
			try {
				// The call stack depth tracks recursive evaluation of calculated members in this evaluator.
				evalContext.incrementCallStackDepth();				
				IExpression exp = formulaExpPair.getRight();
				try {
					// Scalar formulas are visited directly. A failure becomes the cell value
					// instead of propagating, and evaluateType rethrows it only when the caller
					// expected another class.
					return Type.isScalar(exp.getType()) ? exp.accept(getVisitor()) : evaluateValue(exp);
				} catch(MdxException e) {
					// The failure is returned as the value of the cell
					return e;
				}
			} finally {
				// Restore the current member
				evalContext.setMember(was);
				// Restore the depth
				evalContext.decrementCallStackDepth();
			}
		} else {
			return v;
		}
	}

	/**
	 * Evaluate a scalar expression, compatible with the type of the expression.
	 * When the current pass allows eager evaluation, this method first tries to find
	 * the value in the cell pass result; otherwise the expression is evaluated by the visitor.
	 *
	 * @param expression The expression
	 * @return The scalar value
	 * @throws MdxException on failures in the expression
	 */
	public Object evaluateScalar(IExpression expression) throws MdxException {
		Pass currentPass = getCurrentPass();
		// A cell pass result in eager mode may already hold this expression's value for the
		// current tuple. When it does not, the result is computed by the visitor as in the
		// non-eager case.
		if (currentPass != null && currentPass.cellPlanResult != null && currentPass.cellPlanResult.isEagerEvaluation()) {
			Object tryV = currentPass.cellPlanResult.tryGetValue(context.getTuple(), expression, IN_COMPUTATION);
			if (tryV != IN_COMPUTATION) {
				// We managed to eagerly evaluate the expression, return its value
				return tryV;
			} else {
				// We could not eagerly evaluate the expression, fall back to static evaluation
				return expression.accept(getVisitor());
			}
		} else {
			// We are in a pass that does not need to shortcut the expression evaluation,
			// we statically evaluate the expression.
			return expression.accept(getVisitor());
		}
	}

	// For more genericity of evaluateTypeMethods
	@Override
	public Boolean evaluateBoolean(IExpression expression) throws MdxException {
		return this.evaluateType(expression, Type.BOOLEAN, Boolean.class);
	}

	// For more genericity of evaluateTypeMethods
	@Override
	public IMdxHierarchy evaluateHierarchy(IExpression expression) throws MdxException {
		return this.evaluateType(expression, Type.HIERARCHY, IMdxHierarchy.class);
	}

	// For more genericity of evaluateTypeMethods
	public IMdxDimension evaluateDimension(IExpression expression) throws MdxException {
		return this.evaluateType(expression, Type.DIMENSION, IMdxDimension.class);
	}

	// For more genericity of evaluateTypeMethods
	@Override
	public IMdxLevel evaluateLevel(IExpression expression) throws MdxException {
		return this.evaluateType(expression, Type.LEVEL, IMdxLevel.class);
	}

	// For more genericity of evaluateTypeMethods
	@Override
	public IMdxFixedMember evaluateMember(IExpression expression) throws MdxException {
		return this.evaluateType(expression, Type.MEMBER, IMdxFixedMember.class);
	}

	// For more genericity of evaluateTypeMethods
	@Override
	public Number evaluateNumeric(IExpression expression) throws MdxException {
		return this.evaluateType(expression, Type.NUMERIC, Number.class);
	}

	// For more genericity of evaluateTypeMethods
	@Override
	public String evaluateString(IExpression expression) throws MdxException {
		return this.evaluateType(expression, Type.STRING, String.class);
	}

	// For more genericity of evaluateTypeMethods
	@Override
	public ITuple evaluateTuple(IExpression expression) throws MdxException {
		return this.evaluateType(expression, Type.TUPLE, ITuple.class);
	}

	// For more genericity of evaluateTypeMethods
	@Override
	public ISet evaluateSet(IExpression expression) throws MdxException {
		return this.evaluateType(expression, Type.SET, ISet.class);
	}

	/**
	 * Evaluate an expression to a point value.
	 *
	 * @param expression The expression
	 * @return The point value object
	 * @throws MdxException on type eval errors
	 */
	@Override
	public Object evaluateValue(IExpression expression) throws MdxException {

		// Tuple and member expressions are read as the cell value at that coordinate. Structural
		// types (dimension, level, hierarchy, set) have no point value. Any other type is passed
		// through as its own expected type, so no mismatch is raised.
		switch(expression.getType()) {

		case BOOLEAN:
			return evaluateBoolean(expression);
		case NUMERIC:
			return evaluateNumeric(expression);
		case STRING:
			return evaluateString(expression);

		case TUPLE:
		case MEMBER:
			return evaluateType(expression, Type.VALUE, Object.class);

		case UNDEFINED:
		case DIMENSION:
		case LEVEL:
		case HIERARCHY:
		case SET:
			throw new MdxException("Cannot evaluate " + expression.getType() + " as value");

		default:
			return evaluateType(expression, expression.getType(), Object.class);
		}

	}

	// For more genericity of evaluateTypeMethods
	@SuppressWarnings("unchecked")
	@Override
	public <T> T evaluateType(IExpression expression, Type expectedType, Class<T> expectedClass) throws MdxException {

		Object o;

		// On a type mismatch, only a scalar expected type can be coerced. A value expression is
		// evaluated as a scalar, and a tuple or member expression moves the context to that
		// coordinate and reads its cell.
		if (expectedType != Type.UNDEFINED && expression.getType() != expectedType) {
			if (!Type.isScalar(expectedType)) {
				throw new MdxException(MessageUtil.formMessage(
						"activepivot-mdx",
						"ERR_UNEXPECTED_EXPRESSION_TYPE", 
						new Object[]{expression.getType(), expectedType, expression}));
			}

			switch (expression.getType()) {

			case VALUE:
				o = evaluateScalar(expression);
				break;

			case TUPLE:
				ITuple t = (ITuple) this.evaluateTuple(expression);
				// A null tuple or member yields a null value, not an error.
				if(t==null){
					return null;
				}
				// setMembers returns the replaced members, which setMembersQuick restores even if
				// evaluation throws.
				IMdxMember[] rest = this.context.setMembers(t);
				try {
					o = this.evaluateCurrent();
				} finally {
					this.context.setMembersQuick(rest);
				}
				break;
			case MEMBER:
				IMdxMember m = this.evaluateMember(expression);
				if(m==null){
					return null;
				}
				IMdxMember r = this.context.setMember(m);
				try {
					o = this.evaluateCurrent();
				} finally {
					this.context.setMember(r);
				}
				break;

			default:
				throw new MdxException(MessageUtil.formMessage(
						"activepivot-mdx",
						"ERR_UNEXPECTED_EXPRESSION_TYPE", 
						new Object[]{expression.getType(), expectedType, expression}));
			}

		} else {
			// Scalar values may be found in the cell pass
			if (Type.isScalar(expectedType)) {
				o = evaluateScalar(expression);
			} else {
				o = expression.accept(getVisitor());
			}
		}
		// Null passes through for any expected class. With Object.class as the expected class, an
		// MdxException returned as a cell value is handed back as a value, not thrown.
		if (o != null) {
			if (expectedClass.isAssignableFrom(o.getClass())) {
				return (T) o;
			} else {
				// A value whose class is MdxException is rethrown rather than reported as a type
				// mismatch.
				if (o.getClass().isAssignableFrom(MdxException.class)) {
					throw (MdxException)o;
				} else {
					throw new MdxException(MessageUtil.formMessage(
							"activepivot-mdx",
							"ERR_UNEXPECTED_RETURNED_TYPE", 
							new Object[]{expression.getType(), expectedType, expression}));
				}
			}
		} else {
			return null;
		}
	}

	@Override
	public ISet evaluateVisualTotalsSet(IExpression vtExpression) throws MdxException {

		// Sub-select and value executions evaluate visual totals in the current pass. Otherwise
		// the set is evaluated in the first child pass of the current pass, and the current pass
		// is restored afterwards even on failure.
		if (this.getContext().has(ExecutionFlag.SUB_SELECT) || this.getContext().has(ExecutionFlag.VALUE_EXECUTION)) {
			// Simply evaluate the expression to a set in the current pass.
			return evaluateSet(vtExpression);
		}

		// Otherwise the members are evaluated in the pass before the current one.
		Pass currentPass = getCurrentPass();
		// Go to the previous pass
		Pass previousPass = passManager.getChildren(currentPass).get(0);
		setCurrentPass(previousPass);
		
		try {
			return this.evaluateSet(vtExpression);
		} finally {
			setCurrentPass(currentPass);
		}
	}

	@Override
	public ISet evaluateSetIIf(IFunctionCall call) throws MdxException {
		List<IExpression> args = call.getArgs();
		// A condition already stored on the call under "*condition*" is reused. Otherwise the
		// first argument is evaluated, and a null result is rejected.
		Boolean condValue = call.getCallAttribute("*condition*", Boolean.class);
		if (null == condValue) {
			condValue = evaluateBoolean(args.get(0));
			if(condValue==null){
				throw new MdxException("Null condition are currently not supported");
			}
		}
		// Only the chosen branch is evaluated: argument 1 when the condition is true, argument 2
		// otherwise.
		if (condValue) {
			return this.evaluateSet(args.get(1));
		} else {
			return this.evaluateSet(args.get(2));
		}
	}

	/**
	 * Expression visitor that evaluates elements on the current evaluation context
	 * (see {@link AContextVisitor}).
	 * <p>
	 * Supports the following types of expression:
	 * <ul>
	 * <li>Constants
	 * <li>Members
	 * <li>Levels
	 * <li>Hierarchies
	 * <li>Dimensions
	 * <li>FunctionCall
	 * <li>Named sets
	 * <li>Aliased sets
	 * </ul>
	 */
	protected class EvaluateVisitor extends AContextVisitor<IEvaluationContext, Object> {

		public EvaluateVisitor(IEvaluationContext context) {
			super(context);
		}

		@Override
		public <T> Object visit(ILiteral<T> exp) {
			return exp.getValue();
		}

		@Override
		public Object visit(IMemberExpression member) {
			return member.getOlapElement();
		}

		@Override
		public Object visit(ILevelExpression level) {
			return level.getOlapElement();
		}

		@Override
		public Object visit(IHierarchyExpression hier) {
			return hier.getOlapElement();
		}

		@Override
		public Object visit(IDimensionExpression hier) {
			return hier.getOlapElement();
		}

		@Override
		public Object visit(IFunctionKeyword keyword) throws IllegalStateException {
			// Keywords carry no value of their own, so reaching one here is a state error, not an
			// MDX error.
			throw new IllegalStateException("Cannot evaluate IFunctionKeyword: " + keyword);
		}

		@Override
		public Object contextVisit(IFunctionCall functionCall) throws MdxException {

			// A call may be pinned to a pass through its "*pass*" attribute. The previous pass is
			// restored in the finally block, including a null one.
			Pass was = getCurrentPass();
			Pass pass = functionCall.getCallAttribute("*pass*", Pass.class);
			if (null != pass) {
				setCurrentPass(pass);
			}
			try {

				// A captured plan is reused only for a set evaluated on an unordered axis whose
				// current tuple equals the sliced context. Otherwise the function definition
				// evaluates the call.
				if (functionCall.getType() == Type.SET) {
					// SET of something
					if (!context.has(ExecutionFlag.ORDERED) && context.has(ExecutionFlag.AXIS)
							&& context.getTuple().equals(context.getSlicedContext())) {
						// SET of something within an UNORDERED MDX axis with a slicer/context that matches the evaluation context

						ISet set = context.getPlan(functionCall, true);
						if (set != null) {
							// The evaluation is already captured, bypass the function call and expands the set instead
							return expandSet(set);
						}
					}
				}

				// Default behavior: let the function do the work!
				return functionCall.getFunctionDefinition().evaluate(functionCall, ExpressionEvaluator.this);

			} finally {
				setCurrentPass(was);
			}
		}

		@Override
		public Object visit(INamedSetReference namedSet) throws MdxException {

			// A named set's single planned set is reused under the same conditions as planned
			// function calls, and only when the reference is an exact match.
			if (namedSet.isExactMatch() &&
					!context.has(ExecutionFlag.ORDERED)
					&& context.has(ExecutionFlag.AXIS)
					&& context.getTuple().equals(context.getSlicedContext())
					&& namedSet.getPlannedSet().size() == 1) {
				// A single planned set is available: re-use it
				return expandSet(namedSet.getPlannedSet().iterator().next());

			} else if (context.has(ExecutionFlag.NON_EMPTY) && context.has(ExecutionFlag.AXIS)) {
				// Push the sliced context as the current tuple
				context.push(context.getSlicedContext());
				try{
					return evaluateSet(namedSet.getNamedSet().getExpression());
				}
				finally {
					// Restore top tuple
					context.pop();
				}
			} else {
				// The general evaluation of the named set applies in every other case.
				return namedSet.nonOptimizedEvaluate(ExpressionEvaluator.this, false);
			}
		}

		@Override
		public Object visit(IAliasedSet namedSet) throws MdxException {
			// Aliased sets are evaluated against the current context
			return evaluateSet(namedSet.getExpression());
		}

	}
}
