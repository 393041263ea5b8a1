package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalKeywordFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements the MDX <b>Properties</b> function.
 */
public class PropertiesFunction extends AFunction {

	private static final long serialVersionUID = -7539216287756356165L;

	/**
	 * Maps an upper-case property name to the name of the function that computes it, so lookups by
	 * property.toUpperCase() ignore the case of the query text.
	 */
	protected static final Map<String, String> INTRINSIC_PROPERTIES;
	/**
	 * Property names left out of the intrinsic map, so they are never rewritten into a direct
	 * function call.
	 */
	protected static final Set<String> UNSUPPORTED_PROPERTIES;
	static {
		final HashSet<String> tmp = new HashSet<String>(2);
		tmp.add("ANCESTOR_CAPTION".toUpperCase());
		tmp.add("DISPLAY_INFO".toUpperCase());
		UNSUPPORTED_PROPERTIES = Collections.unmodifiableSet(tmp);

		// Use all the properties in the MDX implementation
		final Set<String> set = new HashSet<String>(MdxMemberProperties.INSTANCES.keySet());

		final Map<String, String> tmp1 = new HashMap<String, String>(set.size() + 1);
		// Drops the unsupported names before the loop, so they do not become entries of the
		// intrinsic map.
		set.removeAll(UNSUPPORTED_PROPERTIES);
		for (String prop : set) {
			prop = prop.toUpperCase();
			tmp1.put(prop, prop);
		}
		// KEY is a synonym of MEMBER_KEY
		tmp1.put("KEY".toUpperCase(), "MEMBER_KEY".toUpperCase());
		// Synonyms pointing at another function name; for example "Caption" is stored under the
		// key CAPTION and resolves to MEMBER_CAPTION.
		tmp1.put("unique_name".toUpperCase(), "MEMBER_UNIQUE_NAME");
		tmp1.put("member_value".toUpperCase(), "MemberValue");
		tmp1.put("Caption".toUpperCase(), "MEMBER_CAPTION");
		INTRINSIC_PROPERTIES = Collections.unmodifiableMap(tmp1);
	}

	public PropertiesFunction() {
		super("Properties");

		registerDefinition(new PropertiesFunctionDefinition());
	}

	protected static class PropertiesFunctionDefinition extends ASingleOptionalKeywordFunctionDefinition {

		public PropertiesFunctionDefinition() {
			super("Properties", FunctionCategory.Metadata, CoreFunctionKeyword.TYPED, Syntax.Method, Type.VALUE, Type.MEMBER, Type.STRING, Type.KEYWORD);
		}

		@Override
		public IExpression resolve(final List<IExpression> arguments, final IExpressionResolver resolver) throws MdxException {
			// optimize Properties to the native property function if possible,
			// or to a custom MemberProperties, with a special case for intrinsic members' properties

			final String property = FunctionUtil.asLiteralString(arguments.get(1));
			// The property name must be a literal at resolve time, because it decides which
			// rewrite applies.
			if (property == null) {
				throw new MdxException("Properties only supports literal string");
			}

			// The rewritten call takes only the member argument, since the property is now encoded
			// in the function name.
			final List<IExpression> newArguments = Collections.singletonList(arguments.get(0));
			final String destFunction = INTRINSIC_PROPERTIES.get(property.toUpperCase());
			// A third argument can only be the optional TYPED keyword.
			final boolean isTyped = arguments.size() == 3;
			IExpression newCall = null;
			if (null != destFunction) {
				/*
				 * Intrinsic properties are simply mapped to a function call
				 * to optimize their evaluation.
				 */
				newCall = new UnresolvedFunctionCall(destFunction, newArguments, Syntax.Property);
				if (isTyped) {
					/*
					 * Detects a 'typed' option
					 */
					FunctionUtil.matchKeyword(arguments.get(2), resolver.getContext(), CoreFunctionKeyword.TYPED, getName());
				} else {
					/*
					 * Handles the non-typed option
					 */
					newCall = new UnresolvedFunctionCall("CStr", Collections.singletonList(newCall),
							Syntax.Function);
				}
				return resolver.resolve(newCall);
			} else {
				IExpression result = null;
				/*
				 * If the member is fixed, we can evaluate its properties
				 */
				final IMdxFixedMember fixedMember = FunctionUtil.asFixedMember(arguments.get(0));
				if (fixedMember == null) {
					// The member is only known at evaluation time, so the generic call is kept and
					// evaluate() runs per member.
					return super.resolve(arguments, resolver);
				} else {
					// A fixed member lets a custom property be folded into a literal now; a
					// returned MdxException is raised here at resolve time.
					final Object object = evaluateFromFixedMember(fixedMember, property, isTyped, resolver.getContext().getCube());
					if (object instanceof MdxException) {
						throw (MdxException) object;
					} else {
						if (isTyped) {
							result = Literal.createScalar(Type.VALUE, object);
						} else {
							result = Literal.createScalar(Type.STRING, object == null ? null : String.valueOf(object));
						}
					}
				}
				return result;
			}
		}

		@Override
		public final Collection<?> plan(final IFunctionCall call, final IExpressionPlanner planner) throws MdxException {
			// Just plans that we need to evaluate the first parameter
			// we do not need to evaluate the second parameter that is a literal string
			planner.planMember(getFirstArg(call));
			// The planner assumes we return data members for somewhere down an expression tree
			// as we do not transform that into data member we do not return anything
			return FunctionUtil.NULL_SINGLETON_COLLEC;
		}

		@Override
		public final Object evaluate(final IFunctionCall call, final IExpressionEvaluator evaluator) throws MdxException {
			// A NULL member gives a NULL result instead of an error.
			final IMdxFixedMember member = evaluator.evaluateMember(getFirstArg(call));
			if (member == null) {
				// Cannot evaluate any property on a NULL member
				return null;
			} else {
				// Retrieves the property name
				final String pName = evaluator.evaluateString(getSecondArg(call));
				if (pName == null) {
					throw new MdxException("The property name is NULL: " + this.getSecondArg(call).toString());
				}
				// Here an MdxException from evaluateFromFixedMember is returned as the result
				// value, not thrown.
				return evaluateFromFixedMember(member, pName, call.getArgs().size() == 3,
						((IEvaluationContext) evaluator.getContext()).getCube());
			}
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(final IFunctionCall call, final IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// Visits the member and property arguments
			final R member = visitor.visitNthArg(call, 0);
			final R property = visitor.visitNthArg(call, 1);
			// do a side effect eval on these two dependency to voluntary trigger eventual errors.
			return visitor.toValue(visitor.sideEval(member, property));
		}

		/**
		 * Uses a custom property for the given fixed member.
		 *
		 * @param member to evaluate the property
		 * @param propertyName name of the property to evaluate
		 * @param isTyped flag indicating if typed property is asked
		 * @param cube current cube
		 * @return a String or Value object if property exists/can compute; an MdxException if the property doesn't exist on this member or cannot be computed.
		 */
		protected final Object evaluateFromFixedMember(final IMdxFixedMember member, final String propertyName, final boolean isTyped,
				final IMdxCube cube) {
			IMdxMemberProperty prop = null;
			// For a data member the property is looked up on the level of its data-member
			// ancestor, but its value is still read from the member itself.
			if(cube.isDataMember(member)) {
				IMdxFixedMember ancestor = Members.getDataMemberAncestor(member);
				prop = cube.lookupCustomMemberProperty(ancestor.getLevel().getHierarchy(),
						ancestor.getLevel(), propertyName);
			} else {
				prop = cube.lookupCustomMemberProperty(member.getLevel().getHierarchy(), member.getLevel(),
						propertyName);
			}
			if (prop == null) {
				// Errors are returned rather than thrown so that resolve can throw them and
				// evaluate can pass them on as a value.
				return new MdxException("activepivot-mdx", "ERR_UNKNOWN_PROPERTY_FOR_PROPERTIES",
						new Object[] { propertyName, member.toString() });
			}
			try {
				final Object value = prop.getValue(member);
				// Returns a String if no typed expected
				if (isTyped || null == value) {
					return value;
				} else {
					return String.valueOf(value);
				}
			} catch (final RuntimeException e) {
				// Any RuntimeException from the property getter is wrapped, keeping its message.
				return new MdxException("activepivot-mdx", "ERR_COMPUTE_PROPERTIES",
						new Object[] { propertyName, member.toString(), e.getMessage() });
			}
		}

	}

}
