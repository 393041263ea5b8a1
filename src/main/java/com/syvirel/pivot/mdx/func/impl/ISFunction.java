/*
 * Implements the MDX IS operator, which compares two operands of any type and yields a boolean.
 * resolve rejects a VALUE operand unless it is a null literal, and folds the call to literal false
 * when the two types differ and neither is VALUE. plan walks every pair of candidate values and
 * collects the set of possible outcomes, where a null entry means the outcome cannot be decided
 * before evaluation. evaluate computes both operands and compares them.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.func.base.impl.MatchResult;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * MDX <code>IS</code> operator.
 */
public class ISFunction extends AFunction {

	private static final long serialVersionUID = -7360979004884695994L;
	
	/** Authorized types */
	protected static final Type[] supported = new Type[] { 
		Type.MEMBER, Type.LEVEL, Type.HIERARCHY, Type.DIMENSION, Type.TUPLE
	};

	public ISFunction() {
		super("IS");
		
		registerDefinition(new ISFunctionDefinition());
	}
	
	protected static class ISFunctionDefinition extends AFunctionDefinition {

		/**
		 * Returned by plan when the operand types can never match, so false is the only possible
		 * outcome.
		 */
		protected final static Collection<Boolean> FALSE = Collections.singleton(false);
		
		public ISFunctionDefinition() {
			super("IS", FunctionCategory.Value, Syntax.Infix, Type.BOOLEAN);
		}
		
		@Override
		public String getParametersSignature() {
			return "<Value>, <Value>";
		}

		public String getObjectSignature() {
			return null;
		}

		/**
		 * Only the argument count is checked; any pair of types with two arguments gets the same
		 * match result.
		 */
		@Override
		public IMatchResult match(Type[] types) {
			
			//Check the number of args
			if(types.length!=2) {
				return MatchResult.FAILED_MATCH;
			}
			
			// Same type
			if(types[0] == types[1])
				return new MatchResult(types,0);
			
			// Object
			if(types[0] != Type.VALUE && types[1] != Type.VALUE)
				return new MatchResult(types,0);
			
			else
				return new MatchResult(types,0);
								
		}
		
		/**
		 * Returns false if the specified expression is a <code>Value</code> that is not a null literal.
		 * @param exp Expression
		 * @return False if the specified expression is a <code>Value</code> that is not a null literal, true otherwise.
		 */
		protected boolean checkNullValue(IExpression exp) {
			
			if(exp.getType()==Type.VALUE) {
				if(FunctionUtil.isLiteralScalar(exp))
					return null == FunctionUtil.asLiteralScalar(exp);
				else {
					return false;
				}
			}
			return true;
		}
			
		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			IExpression exp1 = arguments.get(0);
			IExpression exp2 = arguments.get(1);
			
			// Both operands are checked before the types are compared, so something like "x IS 5"
			// fails with MdxException even when the other operand is a member.
			if(!checkNullValue(exp1))
				throw new MdxException("Invalid expression type: "+exp1.toString());
			if(!checkNullValue(exp2))
				throw new MdxException("Invalid expression type: "+exp2.toString());
			
			// Example: MEMBER IS LEVEL has no VALUE side and different types, so it becomes
			// literal false here. MEMBER IS NULL has a VALUE side and stays a real call.
			if(exp2.getType() == Type.VALUE || exp1.getType() == Type.VALUE || exp1.getType() == exp2.getType()) {
				return super.resolve(arguments, resolver);
			}
			return Literal.createBoolean(false);
		}
		
		
		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			IExpression exp1 = getFirstArg(call);
			IExpression exp2 = getSecondArg(call);
			
			// Same type test as resolve: incompatible types leave false as the only outcome.
			if(!(exp2.getType() == Type.VALUE || exp1.getType() == Type.VALUE || exp1.getType() == exp2.getType()))
				return FALSE;
			
			Collection<?> c1 = planner.planType(exp1, exp1.getType(), Object.class);
			Collection<?> c2 = planner.planType(exp2, exp2.getType(), Object.class);
			
			// Cartesian product
			Set<Boolean> result = new HashSet<>();
			for (Object o1 : c1) {
				for (Object o2 : c2) {
					// A null candidate makes the outcome undecided, so null is added and the
					// method returns at once with whatever was collected so far.
					if (null == o1 || null == o2) {
						// NULL
						result.add(null);
						return result;
					} else if (o1 instanceof IMdxMember && o2 instanceof IMdxMember) {
						// Members
						Members.Coverage covRes = Members.covers((IMdxMember)o1, (IMdxMember) o2);
						if (covRes == Members.Coverage.DIFF_NOT_MERGEABLE)
							result.add(false);
						else {
							result.remove(true);
							result.remove(false);
							result.add(null);
							return result;
						}
					} else if (o1 instanceof ITuple && o2 instanceof ITuple) {
						// Tuples

						// Compare each member of the tuples' coordinates
						boolean shouldEscape = false;
						ITuple t1 = (ITuple) o1;
						ITuple t2 = (ITuple) o2;

						// Different hierarchies in the tuples lead to False.
						int hierNo = t1.getHierarchyCount();
						// Tuples over different numbers of hierarchies can never be equal, so the
						// pair adds false and the loop moves to the next pair.
						if (hierNo != t2.getHierarchyCount()) {
							result.add(false);
						} else {
							for (int i = 0; i < hierNo; ++i) {
								// Hierarchies are compared by ordinal, position by position. The
								// first mismatch adds false, and shouldEscape skips the equality
								// test for this pair.
								if (t1.getHierarchy(i).getOrdinal() != t2.getHierarchy(i).getOrdinal()) {
									result.add(false);
									shouldEscape = true;
									break;
								}
							}
							if (shouldEscape)
								continue;

							for (int i = 0; i < hierNo; ++i)
								if (t1.getMember(i).isRange() || t2.getMember(i).isRange()) {
									result.remove(true);
									result.remove(false);
									result.add(null);
									return result;
								}

							// With matching hierarchies and no ranges, tuple equality decides the
							// outcome.
							result.add(o1.equals(o2));
						}
					} else if (o1 instanceof ISet || o2 instanceof ISet) {
						// Sets are rejected whichever side they appear on.
						throw new MdxException("activepivot-mdx", "IS_DOESNT_SUPPORT_SETS");
					} else {
						result.add(o1.equals(o2));
					}
				}
			}
			return result;
		}
		
		
		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			IExpression exp1 = getFirstArg(call);
			IExpression exp2 = getSecondArg(call);
			
			if(exp1.getType() != Type.VALUE && exp2.getType() != Type.VALUE && exp1.getType() != exp2.getType())
				return false;
			
			Object o1 = evaluator.evaluateType(exp1, exp1.getType(), Object.class);
			Object o2 = evaluator.evaluateType(exp2, exp2.getType(), Object.class);
			
			// The identity test comes first, so two null operands give true (NULL IS NULL), while
			// a single null gives false.
			if (o1 == o2)
				return true;
			else if (o1 == null || o2 == null)
				return false;
			else
				return o1.equals(o2);
			
		}
		
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
				throws MdxException {
			// The call depends on both operands, and the combined dependency is turned into a
			// value dependency.
			R union = visitor.union(visitor.visitNthArg(call, 0), visitor.visitNthArg(call, 1));
			return visitor.toValue(union);
		}
	}

}
