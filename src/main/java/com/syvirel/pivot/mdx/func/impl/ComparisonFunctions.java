package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * {@link IFunction} Implementation for all the comparison functions of MDX.
 *
 */
public class ComparisonFunctions {

	/**
	 * Function definition for the = function
	 */
	public static class EQFunction extends ComparisonFunction {

		/**
		 * Generated serialVersionUID
		 */
		private static final long serialVersionUID = -2042714079719197820L;

		/**
		 * Default constructor
		 */
		public EQFunction() {
			super("=");
		}

		@Override
		protected boolean supportsNullArg() {
			return true;
		}

		@Override
		protected boolean compare(Number n1, Number n2) {
			// Numbers are compared as doubles, so Integer 1 equals Long 1. NaN never equals
			// itself, and longs above 2^53 may compare equal.
			return n1.doubleValue() == n2.doubleValue();
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected boolean compare(Object o1, Object o2) throws MdxException {
			// Identity covers two nulls, which are equal. A null against a non-null is not equal.
			if (o1 == o2)
				return true;
			return (o1 != null && o1.equals(o2));
		}
	}

	/**
	 * Function definition for the <> function
	 */
	public static class NEFunction extends ComparisonFunction {

		/**
		 * Generated serialVersionUID
		 */
		private static final long serialVersionUID = -2042714079719197820L;

		/**
		 * Default constructor
		 */
		public NEFunction() {
			super("<>");
		}

		@Override
		protected boolean supportsNullArg() {
			return true;
		}

		@Override
		protected boolean compare(Number n1, Number n2) {
			return n1.doubleValue() != n2.doubleValue();
		}

		@Override
		protected boolean compare(Object o1, Object o2) throws MdxException {
			// Two nulls are not different, while one null against a non-null is.
			if (o1 == o2)
				return false;
			return (o1 == null || !o1.equals(o2));
		}

	}

	/**
	 * Function definition for the >= function
	 */
	public static class GEFunction extends LooseComparisonFunction {

		/**
		 * Generated serialVersionUID
		 */
		private static final long serialVersionUID = -2042714079719197820L;

		/**
		 * Default constructor
		 */
		public GEFunction() {
			super(">=");
		}

		@Override
		protected boolean checkComparisonResult(int comparisonResult) {
			return comparisonResult >= 0;
		}

	}

	/**
	 * Function definition for the > function
	 */
	public static class GTFunction extends LooseComparisonFunction {

		/**
		 * Generated serialVersionUID
		 */
		private static final long serialVersionUID = 6749712892895902453L;

		/**
		 * Default constructor
		 */
		public GTFunction() {
			super(">");
		}

		@Override
		protected boolean checkComparisonResult(int comparisonResult) {
			return comparisonResult > 0;
		}

	}

	/**
	 * Function definition for the < function
	 */
	public static class LTFunction extends LooseComparisonFunction {

		/**
		 * Generated serialVersionUID
		 */
		private static final long serialVersionUID = 1662822326707135186L;

		/**
		 * Default constructor
		 */
		public LTFunction() {
			super("<");
		}

		@Override
		protected boolean checkComparisonResult(int comparisonResult) {
			return comparisonResult < 0;
		}
	}

	/**
	 * Function definition for the <= function
	 */
	public static class LEFunction extends LooseComparisonFunction {

		/**
		 * Generated serialVersionUID
		 */
		private static final long serialVersionUID = 8756412038115796912L;

		/**
		 * Default constructor
		 */
		public LEFunction() {
			super("<=");
		}

		@Override
		protected boolean checkComparisonResult(int comparisonResult) {
			return comparisonResult <= 0;
		}
	}

	/**
	 * Comparison method where null values are allowed for both arguments
	 *
	 */
	protected static abstract class LooseComparisonFunction extends ComparisonFunction {

		/**
		 * Genereated serialVersionUID
		 */
		private static final long serialVersionUID = -4437651801913482939L;

		/**
		 * Constructor
		 * 
		 * @param name
		 *            Function name
		 */
		public LooseComparisonFunction(String name) {
			super(name);
		}

		/**
		 * Checks the result of a comparison
		 * 
		 * @param comparisonResult
		 *            Result returned by compareTo between 2 values
		 * @return whether the result respects the expected condition.
		 */
		protected abstract boolean checkComparisonResult(int comparisonResult);

		@Override
		protected boolean supportsNullArg() {
			// Loose comparison: both values can be null
			return true;
		}

		@Override
		protected boolean compare(Number n1, Number n2) {
			// Double.compare orders -0.0 below 0.0 and NaN above everything. So 0.0 >= -0.0 is
			// true and 0.0 <= -0.0 is false.
			return checkComparisonResult(Double.compare(n1.doubleValue(), n2.doubleValue()));
		}

		@SuppressWarnings("unchecked")
		@Override
		protected boolean compare(Object o1, Object o2) throws MdxException {
			// Null is ordered below any non-null value, so null < 5 is true.
			if (o1 == o2)
				return checkComparisonResult(0);
			if (null == o1)
				return checkComparisonResult(-1);
			if (null == o2)
				return checkComparisonResult(1);
			// Classes must match exactly. An Exception carried as a value is rethrown, so an
			// upstream error surfaces instead of a type mismatch.
			if (o1.getClass() != o2.getClass()) {
				if (o1 instanceof Exception) {
					if (o1 instanceof MdxException)
						throw (MdxException) o1;
					else
						throw new MdxException("Incompatible types. Cannot compare " + o1.getClass() + " ("
								+ ((Exception) o1).getMessage() + ") with " + o2.getClass(), (Exception) o1);
				} else if (o2 instanceof Exception) {
					if (o2 instanceof MdxException)
						throw (MdxException) o2;
					else
						throw new MdxException(
								"Incompatible types. Cannot compare " + o1.getClass() + " with " + o2.getClass(),
								o2 + " (" + ((Exception) o2).getMessage() + ") ", new Object[0]);
				} else {
					throw new MdxException("Incompatible types. Cannot compare " + o1.getClass() + " with "
							+ o2.getClass());
				}
			}
			if (!(o1 instanceof Comparable<?>)) {
				throw new MdxException("Non comparable type: " + o1.getClass());
			}
			// The cast is unchecked. Both values have the same class, which is assumed to be
			// comparable with itself.
			return checkComparisonResult(((Comparable<Object>) o1).compareTo(o2));
		}
	}

	/**
	 * Comparison method where null arguments yield a null result unless the
	 * comparison supports null arguments
	 *
	 */
	protected static abstract class ComparisonFunction extends AFixedFunction {
		/**
		 * Zero comparison
		 */
		protected final static Double ZERO = Double.valueOf(0d);

		/**
		 * Generated Serial Version Udid
		 */
		private static final long serialVersionUID = -8346257368737099310L;

		/**
		 * Constructor
		 * 
		 * @param name
		 *            Function name
		 */
		public ComparisonFunction(String name) {
			super(name, FunctionCategory.Value, Syntax.Infix, Type.BOOLEAN, Type.VALUE, Type.VALUE);
		}

		/**
		 * @return Whether the comparison supports null arguments
		 */
		protected abstract boolean supportsNullArg();

		/**
		 * Performs the comparison between 2 numbers
		 * 
		 * @param n1
		 *            left value
		 * @param n2
		 *            right value
		 * @return result of the comparison
		 */
		protected abstract boolean compare(Number n1, Number n2);

		/**
		 * Performs the comparison between 2 values
		 * 
		 * @param o1
		 *            left value
		 * @param o2
		 *            right value
		 * @return result of the comparison
		 * @throws MdxException
		 *             if the values cannot be compared
		 */
		protected abstract boolean compare(Object o1, Object o2) throws MdxException;

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// Folding happens only when both literals are of the same kind, tried in the order
			// numbers, strings, then booleans. Mixed literals are left to generic resolution.
			Number n1 = FunctionUtil.asLiteralNumber(arguments.get(0));
			Number n2 = FunctionUtil.asLiteralNumber(arguments.get(1));
			if (null != n1 && null != n2) {
				return Literal.createBoolean(compare(n1, n2));
			}
			String s1 = FunctionUtil.asLiteralString(arguments.get(0));
			String s2 = FunctionUtil.asLiteralString(arguments.get(1));
			if (null != s1 && null != s2) {
				return Literal.createBoolean(compare(s1, s2));
			}
			Boolean b1 = FunctionUtil.asLiteralBoolean(arguments.get(0));
			Boolean b2 = FunctionUtil.asLiteralBoolean(arguments.get(1));
			if(null != b1 && null != b2)
			{
			    return Literal.createBoolean(compare(b1, b2));
			}
			return super.resolve(arguments, resolver);
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			Collection<?> c0 = planner.planValue(getFirstArg(call));
			Collection<?> c1 = planner.planValue(getSecondArg(call));
			// The result is a set of possible booleans, so it holds at most true and false.
			Collection<Object> result = new HashSet<Object>();
			for (Object v0 : c0) {
				// Unless nulls are supported, any null planned value makes the whole result a single null.
				if (v0 == null && !supportsNullArg())
					return FunctionUtil.NULL_SINGLETON_COLLEC;
				for (Object v1 : c1) {
					if (v1 == null && !supportsNullArg())
						return FunctionUtil.NULL_SINGLETON_COLLEC;
					// Numbers of different boxed types are still compared numerically.
					Number n0 = FunctionUtil.asNumber(v0);
					Number n1 = FunctionUtil.asNumber(v1);
					if (null != n0 && null != n1) {
						result.add(compare(n0, n1));
					} else if (null != n0 && null == v1) {
						result.add(compare(n0, ZERO));
					} else if (null == v0 && null != n1) {
						result.add(compare(ZERO, n1));
					} else {
						result.add(compare(v0, v1));
					}
				}
			}
			return result;
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			Object o0 = evaluator.evaluateValue(getFirstArg(call));
			// When nulls are unsupported, the second argument is not evaluated after a null first
			// one.
			if (o0 == null && !supportsNullArg())
				return null;
			Object o1 = evaluator.evaluateValue(getSecondArg(call));
			if (o1 == null && !supportsNullArg())
				return null;
			if(o1 == null)
			{
				if(!supportsNullArg())
					return null;
				if(o0 == null)
				{//both are null
					// Two nulls are compared as objects, giving each subclass's null-on-null
					// result.
					return compare((Object)null,null);
				}
			}
			Number n0 = FunctionUtil.asNumber(o0);
			Number n1 = FunctionUtil.asNumber(o1);
			if (null != n0 && null != n1) {
				return compare(n0, n1);
			} else if (null != n0 && null == o1) {
				return compare(n0, ZERO);
			} else if (null == o0 && null != n1) {
				return compare(ZERO, n1);
			} else {
				// Non-numeric pairs, including a null against a non-number, use the object
				// comparison.
				return compare(o0, o1);
			}
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// The dependency is the union of both operands.
			return FunctionUtil.computeUnionAsValueDependency(call, visitor, 2);
		}
	}
}
