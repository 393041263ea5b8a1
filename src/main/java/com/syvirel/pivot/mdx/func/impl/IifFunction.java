/*
 * Implements MDX IIf through three definitions, one each for value, set and member branches. When
 * the condition is a boolean literal, resolve replaces the whole call with the chosen branch.
 * Otherwise plan merges the outcomes of the branches the condition can reach. evaluate computes
 * the condition and then only the selected branch. The value and member definitions set the
 * VALUE_EXECUTION flag on the plan or evaluation context before doing their work, and both reject
 * a null condition at evaluation.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionCall;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MDX <code>IIf()</code> function.
 */
public class IifFunction extends AFunction {

	private static final long serialVersionUID = -5616529872364839072L;
	
	public IifFunction() {
		super("IIf");
		registerDefinition(new ValueIifDefinition());
		registerDefinition(new SetIifDefinition());
		registerDefinition(new MemberIifDefinition());
	}
	
	protected static class ValueIifDefinition extends AFixedFunctionDefinition {

		/**
		 * VALUE for the default definition, or a specific scalar type when resolve specialises the
		 * call.
		 */
		protected final Type returnType;
		
		public ValueIifDefinition() {
			this(Type.VALUE);
		}
		
		public ValueIifDefinition(Type returnType) {
			super("IIf", FunctionCategory.Value, Syntax.Function, returnType, Type.BOOLEAN, Type.VALUE, Type.VALUE);
			this.returnType = returnType;
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			Boolean test = FunctionUtil.asLiteralBoolean(arguments.get(0));
			
			if (null == test) {
				Type type = arguments.get(1).getType();
				// Example: both branches have the same scalar type T and T differs from VALUE, so
				// the call is rebuilt with a T-typed definition. The type != returnType test keeps
				// an already specialised definition from rebuilding itself.
				if (type != returnType && Type.isScalar(type) && type == arguments.get(2).getType()) {
					// Optimization to switch to a Scalar specific definition,
					// since both branches share the same scalar type.
					return new FunctionCall(new ValueIifDefinition(type), arguments);
				}
				
				// Not resolved expression
				return super.resolve(arguments, resolver);
			}
			
			// With a literal condition, the chosen branch expression replaces the call, and the
			// other branch is dropped.
			if (test.booleanValue()) {
				return arguments.get(1);
			} else {
				return arguments.get(2);
			}
		}
		
		@Override
		public Collection<Object> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

			((IPlanContext) planner.getContext()).set(ExecutionFlag.VALUE_EXECUTION, true);
			
			// Each branch is planned at most once; a null reference means that branch was not
			// planned.
			Collection<?> left = null, right = null;
			
			Collection<Boolean> cond = planner.planBoolean(getFirstArg(call));
			
			for(Boolean b : cond) {
				if(null != b) {
					if(b && null == left)
						left = planner.planValue(getSecondArg(call));
					if(null == right) {
						right = planner.planValue(getThirdArg(call));
					}
				} else {
					// A null outcome means the condition is undecided, so both branches are
					// planned and the loop stops because nothing more can be added.
					if(null == left)
						left = planner.planValue(getSecondArg(call));
					if(null == right) 
						right = planner.planValue(getThirdArg(call));
					break;
				}
			}
			
			// The result is the union of the outcomes of the planned branches; the HashSet merges
			// duplicates.
			Set<Object> results = new HashSet<>();
			if(null != left)
				results.addAll(left);
			if(null != right)
				results.addAll(right);
			
			return results;
		}
		
		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

			((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.VALUE_EXECUTION, true);
			
			// Evaluate 1st parameter
			Boolean b = evaluator.evaluateBoolean(getFirstArg(call));

			// Validation
			final Object result;
			// Planning tolerates an undecided condition, but at evaluation a null condition is an
			// error.
			if (b == null) {
				throw new MdxException("Null condition are currently not supported");
			} else {
				// Argument index 1 is taken for true and 2 for false, and the other branch is
				// never evaluated.
				result = evaluator.evaluateValue(call.getArgs().get(b.booleanValue() ? 1 : 2));
			}

			return result;
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// The dependency covers all three arguments as one value dependency.
			return FunctionUtil.computeUnionAsValueDependency(call, visitor, 3);
		}
	}

	/**
	 * Base for the set and member forms: both branches share one type, and a literal condition is
	 * folded at resolve time.
	 */
	protected static abstract class AIifFunctionDefintion extends AFixedFunctionDefinition {

		public AIifFunctionDefintion(FunctionCategory category, Type resultType, Type branchArgType) {
			super("IIf", category, Syntax.Function, resultType, Type.BOOLEAN, branchArgType, branchArgType);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			
			Boolean b = FunctionUtil.asLiteralBoolean(arguments.get(0));
			if(b == null) {
				return super.resolve(arguments, resolver);
			}
			
			if(b) {
				return arguments.get(1);
			} else {
				return arguments.get(2);
			}
		}
		
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			
			// The result depends on the union of the two branches, with the condition's dependency
			// passed to sideEval alongside it.
			return visitor.sideEval(visitor.union(visitor.visitNthArg(call, 1), visitor.visitNthArg(call, 2)), visitor.visitNthArg(call, 0));
		}
	}
	
	
	protected static class SetIifDefinition extends AIifFunctionDefintion {

		public SetIifDefinition() {
			super(FunctionCategory.Set, Type.SET, Type.SET);
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// Set planning is delegated entirely to the planner.
			return planner.planSetIIf(call);
		}
		
		@Override
		public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			return evaluator.evaluateSetIIf(call);
		}
		
	}
	
	/**
	 * Member-returning form, registered under the Hidden category. Its plan narrows to one branch
	 * when the condition has a single known outcome.
	 */
	protected static class MemberIifDefinition extends AIifFunctionDefintion {

		public MemberIifDefinition() {
			super(FunctionCategory.Hidden, Type.MEMBER, Type.MEMBER);
		}

		@Override
		public Collection<IMdxMember> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			((IPlanContext) planner.getContext()).set(ExecutionFlag.VALUE_EXECUTION, true);
			
			// Get arguments
			final IExpression condExp = getFirstArg(call);
			final IExpression leftExp = getSecondArg(call);
			final IExpression rightExp = getThirdArg(call);
			
			Collection<Boolean> cond = planner.planBoolean(condExp);
			// The if below still copes with a null or empty collection when assertions are
			// disabled.
			assert null != cond && !cond.isEmpty();
			
			// Example: cond {true, false}, {null} or empty merges both branches' members. cond
			// {true} plans only the left branch, and {false} only the right.
			if (cond == null || cond.size() != 1 || cond.iterator().next() == null) {
				Collection<IMdxMember> result = new HashSet<>();
				Collection<IMdxMember> left = planner.planMember(leftExp);
				result.addAll(left);
				Collection<IMdxMember> right = planner.planMember(rightExp);
				result.addAll(right);
				return result;
			} else {
				Boolean condValue = cond.iterator().next();
				if(condValue) {
					return planner.planMember(leftExp);
				} else {
					return planner.planMember(rightExp);
				}
			}

		}
		@Override
		public IMdxMember evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			((IEvaluationContext) evaluator.getContext()).set(ExecutionFlag.VALUE_EXECUTION, true);

			// Evaluate 1st parameter
			final Boolean b = evaluator.evaluateBoolean(getFirstArg(call));

			// Validation
			final IMdxMember result;
			if (b == null) {
				throw new MdxException("Null condition are currently not supported");
			} else {
				// Same selection rule as the value form: index 1 for true, 2 for false.
				result = evaluator.evaluateMember(call.getArgs().get(b.booleanValue() ? 1 : 2));
			}
			return result;
		}
	}
}
