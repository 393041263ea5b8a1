package com.syvirel.pivot.mdx.func.custom.impl;

import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.func.base.impl.MatchResult;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.impl.MdxFormulaMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AOlapElementExpression;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * MDX definition of the ActiveMeasure custom MDX function. This class is in
 * charge of parsing the arguments of the function and setting up the active
 * measure in the cube. Also replaces all occurrences of this function inside an
 * MDX query with the name of the corresponding active measure.
 *
 */
public class ActiveMeasureFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 5032324557444863695L;


	/**
	 * Constructor.
	 */
	public ActiveMeasureFunction() {
		super("ActiveMeasure");
		registerDefinition(new ActiveMeasureFunctionDefinition());
	}



	/**
	 * Function definition of the activeMeasure
	 * function usable in MDX queries.
	 */
	public static class ActiveMeasureFunctionDefinition extends AFunctionDefinition {

		/** Whether the active measure expression as an MDX tree must be wrapped in a "value" MDX function. */
		protected boolean wrapInValue;


		/**
		 * Constructor
		 */
		public ActiveMeasureFunctionDefinition() {
			// A function in MDX is equivalent to a method with no target object
			// that way all the arguments are tights in the parentheses
			// Using Syntax.Property will remove the parentheses and make the
			// function call available as a property expression node in the MDX parser
			super("ActiveMeasure", FunctionCategory.Value, Syntax.Function, Type.VALUE);
		}

		@Override
		public String getParametersSignature() {
			StringBuilder sb = new StringBuilder();
			sb.append('[');
			// This describes a variable number of string arguments.
			sb.append(FunctionUtil.getSignatureName(Type.STRING)).append(" ...");
			sb.append(']');
			return sb.toString();
		}

		public String getObjectSignature() {
			// no object as first parameter
			return null;
		}

		/**
		 * @param one First integer.
		 * @param two Second integer.
		 * @return The smallest positive value out of the two parameters or a
		 *         negative value if both parameters are negative.
		 */
		protected int getMinPositive(int one, int two) {
			// Zero counts as usable. For example, (-1, 3) gives 3, (2, 5) gives 2, and (-1, -2)
			// gives -2, which signals no match.
			if (one < 0) {
				return two;
			}
			if (two < 0) {
				return one;
			}
			return Math.min(one, two);
		}

		@Override
		public IMatchResult match(Type[] types) {
			Type[] resultT = new Type[types.length];
			int totConvCost = 0;

			// A call needs at least the plugin key.
			if (types.length == 0) {
				return MatchResult.FAILED_MATCH;
			}

			for (int i = 0; i < types.length; i++) {
				int convertToStringCost = FunctionUtil.conversionCost(types[i], Type.STRING);
				int convertToMemberCost = FunctionUtil.conversionCost(types[i], Type.MEMBER);

				// Each argument takes the cheaper conversion; it fails only when it converts to
				// neither STRING nor MEMBER.
				int convCost = getMinPositive(convertToStringCost, convertToMemberCost);

				if (convCost < 0) {
					return MatchResult.FAILED_MATCH;
				}

				// On a tie the argument is typed STRING. A negative string cost can never equal
				// the chosen non-negative cost.
				if (convCost == convertToStringCost) {
					resultT[i] = Type.STRING;
				} else {
					resultT[i] = Type.MEMBER;
				}
				totConvCost += convCost;
			}
			return new MatchResult(resultT, totConvCost);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			if (arguments.size() == 0) {
				throw new MdxException("The " + getName() + " function needs at least one argument " + "(the post-processor plugin key).");
			}

			// This property defines whether the active measure expression should be wrapped in a "Value" function. If "true" (default), wrap the expression in a "Value" function.
			String wrapInValueStr = MdxContextUtil.getAdditionalProperty(resolver.getContext().getMdxContext(), "activeMeasureReturnsAValue", "true");
			// Any value other than "true", ignoring case, disables wrapping, since parseBoolean
			// treats it as false.
			final boolean wrap = Boolean.parseBoolean(wrapInValueStr);

			IPair<String, Properties> res;
			synchronized (this) {
				wrapInValue = wrap;
				res = doResolve(arguments);
			}
			String pluginKey = res.getLeft();
			Properties props = res.getRight();

			// The active measure is added to the cube while resolving, and the call is replaced by
			// an expression on the returned member.
			IMdxFixedMember member = resolver.getContext().getCube().addActiveMeasure(pluginKey, props);

			AOlapElementExpression.MemberExpression memberExp = new AOlapElementExpression.MemberExpression(Members.compoundIdentifier(member), member);

			return wrapActiveMeasureExpressionInValueFunction(wrap, resolver, memberExp);
		}

		/**
		 * Wraps the provided active measure member exp in a "Value" MDX function.
		 *
		 * @param wrapInValue whether the provided active measure member expression should be wrapped in a "Value" MDX function
		 * @param resolver the resolver used to resolve the "Value" function call
		 * @param memberExp the active measure member expression
		 * @return the resolved "Value" function call, or the member expression itself if it is not wrapped
		 * @throws MdxException if the "Value" function call cannot be resolved
		 */
		protected static IExpression wrapActiveMeasureExpressionInValueFunction(boolean wrapInValue, IExpressionResolver resolver, IExpression memberExp) throws MdxException {
			if (wrapInValue) {
				// Value is resolved with Property syntax around the single member expression.
				return resolver.resolve(new UnresolvedFunctionCall("Value", Collections.singletonList(memberExp), Syntax.Property));
			}
			return memberExp;
		}

		/**
		 * Extracts the underlying "IMdxFixedMember" of the provided active measure formula member.
		 *
		 * @param wrapInValue whether this ActiveMeasureFunction uses the "Value" function
		 * @param olapElement the active measure formula member
		 * @return the member wrapped by the formula
		 * @throws MdxException if the formula does not have the expected shape
		 */
		protected static IMdxFixedMember unwrapActiveMeasureMeasure(boolean wrapInValue, IMdxFormulaMember olapElement) throws MdxException {

			IExpression formulaExp = olapElement.getFormulaSpecification().getExpression();

			IExpression expression;
			// In wrapped form the formula is Value(member), so the member is the first argument of
			// that VALUE call.
			if (wrapInValue) {
				// Expect formulaExp to be : "Value(ActiveMeasure(...))"
				if (!(formulaExp instanceof IFunctionCall)) {
					throw new MdxException("Expected an expression of type " + IFunctionCall.class.getSimpleName() + " but received " + formulaExp.getClass().getSimpleName());
				}
				IFunctionCall funcCallExp = (IFunctionCall) formulaExp;
				Type funcType = funcCallExp.getType();
				if (funcType != Type.VALUE) {
					throw new MdxException("Expected a VALUE function but received a function of type " + funcType);
				}
				IExpression argExpression = (IExpression) funcCallExp.getArgs().get(0);
				expression = argExpression;
			} else {
				expression = formulaExp;
			}

			if (expression instanceof IMemberExpression) {
				return (IMdxFixedMember) ((IMemberExpression) expression).getOlapElement();
			} else {
				throw new MdxException("Expected an expression of type " + IMemberExpression.class.getSimpleName() + " but received " + expression.getClass().getSimpleName() + "(" + expression + ")");
			}
		}

		/**
		 * Arguments are read as the plugin key followed by key/value pairs. After the key
		 * "underlyingMeasures", member arguments follow, and the next scalar ends that list and
		 * starts the next key. For example, ("K", "underlyingMeasures", [Measures].[m1],
		 * [Measures].[m2], "a", "b") gives key K with underlyingMeasures="m1,m2" and a="b".
		 */
		protected IPair<String, Properties> doResolve(List<IExpression> arguments) throws MdxException {
			String pluginKey = null;

			Properties props = arguments.size() > 0 ? new Properties() : null;

			boolean first = true;
			String key = null;

			boolean readingUnderlyings = false;
			boolean hasDefinedUnderlyings = false;
			List<IMdxFixedMember> underlyings = new ArrayList<IMdxFixedMember>();
			for (IExpression arg : arguments) {
				Type argType = arg.getType();
				// Scalar arguments are read as literals and turned into their string form.
				if (Type.isScalar(argType)) {
					// If calling with named parameters, check if setting underlying measures
					// When setting underlying measures we can receive N times IMemberExpression as value after reading the "underlyingMeasures" key like :
					// [Measures].[m1],[Measures].[m2], .[m3] ,.[m4] => it would generate: m1,m2,m3,m4
					String stringArg = String.valueOf(((ILiteral) arg).getValue());
					if (first) {
						pluginKey = stringArg;
						first = false;
					} else if (key == null) {
						if ("underlyingMeasures".equals(stringArg)) {
							// A second "underlyingMeasures" key in one call is rejected.
							if (hasDefinedUnderlyings) {
								throw new MdxException("Underlying measures for ActiveMeasure should not be defined twice.");
							}
							readingUnderlyings = true;
							hasDefinedUnderlyings = true;
							key = "underlyingMeasures";
						}
						// For "underlyingMeasures" this assigns the same string again, so the key
						// stays set for the members that follow.
						key = stringArg;
					} else {
						if (readingUnderlyings) {
							readingUnderlyings = false;
							// When no member came after "underlyingMeasures", this scalar is its
							// value. Otherwise the collected names become the value and this
							// scalar becomes the next key.
							if (underlyings.isEmpty()) {
								props.setProperty(key, stringArg);
								key = null;
							} else {
								String value = buildUnderlyingMeasuresProperty(underlyings);
								props.setProperty(key, value);
								key = stringArg;
							}
						} else {
							props.setProperty(key, stringArg);
							key = null;
						}
					}
				} else if (argType == Type.MEMBER) {
					if (readingUnderlyings) {
						IMemberExpression memberExp = (IMemberExpression) arg;
						underlyings.add(getMeasureMember(memberExp));
					} else {
						throw new MdxException("Arguments of type " + Type.MEMBER + " are only supported when defining underlying measures with the keyword " + "underlyingMeasures");
					}
				} else {
					throw new MdxException("Only arguments of scalar type or " + Type.MEMBER + " are supported by the " + getName() + " function. Was an argument of type " + argType + "(" + arg + ")");
				}
			}

			// This flushes a member list that runs to the end of the arguments. The key followed
			// by nothing throws.
			if (readingUnderlyings) {
				if (underlyings.isEmpty()) {
					throw new MdxException("The definition of the ActiveMeasure includes underlying measures. But no underlying measures are given.");
				}
				String value = buildUnderlyingMeasuresProperty(underlyings);
				props.setProperty(key, value);
				key = null;
			}
			return new Pair<String, Properties>(pluginKey, props);
		}


		protected IMdxFixedMember getMeasureMember(IMemberExpression memberExp) throws MdxException {
			IMdxFixedMember olapElement = (IMdxFixedMember) memberExp.getOlapElement();
			// Underlying measures must belong to the measure hierarchy.
			if (!HierarchiesUtil.isMeasureHierarchy(olapElement.getHierarchy().getHierarchyInfo())) {
				throw new MdxException("Expected a measure member but received " + olapElement);
			}

			// Check typical errors by accepting only:
			//   - IMdxStoredMember (i.e. !olapElement.isCalculated()) 
			//   - MdxFormulaMember wrapping an "ActiveMeasure" IFunctionCall (i.e. olapElement instanceof MdxFormulaMember)
			if (olapElement.isCalculated()) {

				// Only formula members wrapping an earlier ActiveMeasure are accepted; they are
				// unwrapped to their underlying fixed member. Any other calculated measure throws.
				if (olapElement instanceof MdxFormulaMember) {
					olapElement = unwrapActiveMeasureMeasure(wrapInValue, (MdxFormulaMember) olapElement);
				} else {
					throw new QuartetRuntimeException("Not supported yet");
				}
			}

			return olapElement;
		}


		protected String buildUnderlyingMeasuresProperty(List<IMdxFixedMember> underlyings) {
			StringBuilder sb = new StringBuilder();
			for (IMdxFixedMember mdxMember : underlyings) {
				sb.append(mdxMember.getName()).append(",");
			}
			// This drops the trailing comma: [m1, m2] becomes "m1,m2", and an empty list gives "".
			int length = sb.length();
			if (length > 0) {
				sb.setLength(length - 1);
			}
			return sb.toString();
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// Resolve replaces this call with a member or Value expression, so planning,
			// evaluating and dependency computation on the call itself throw.
			throw new MdxException("This MDX function should never be planned.");
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			throw new MdxException("This MDX function should never be evaluated.");
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			throw new MdxException("Nobody should try to compute the dependencies of ActiveMeasure.");
		}
	}
}
