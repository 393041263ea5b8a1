/*
 * Implements the MDX Dimensions function, which picks a cube hierarchy either by ordinal or by
 * name. A generic base definition does the work, and its two registered subclasses only supply
 * validate, which turns the argument into a hierarchy ordinal or throws MdxException. Resolve uses
 * validate to fold a literal argument into a constant hierarchy expression. Plan validates each
 * planned input to build the set of hierarchies the call might return. Evaluate validates the
 * evaluated argument and returns that hierarchy from the context cube.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AOlapElementExpression;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.Identifier;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Returns the hierarchy specified by a number or string expression.
 *
 *
 */
public class DimensionsFunction extends AFunction {

	private static final long serialVersionUID = -2915480406410852026L;

	public DimensionsFunction() {
		super("Dimensions");
		registerDefinition(new DimensionsIntFunctionDefinition());
		registerDefinition(new DimensionsStringFunctionDefinition());
	}

	protected static class DimensionsStringFunctionDefinition extends ADimensionsFunctionDefinition<String> {

		public DimensionsStringFunctionDefinition() {
			super(String.class, Type.STRING);
		}

		@Override
		public int validate(IMdxCube c, String s, IFunctionCall call) throws MdxException {
			StringBuilder b;
			// A null name gets its own message, in which append prints the word null.
			if(s==null) {
				b = new StringBuilder()
						.append("Invalid argument ").append(s)
						.append(" for function Dimensions on cube ").append(c)
						.append(" (Expected a non null String)");
			} else {
				// Lookup by name is left to the cube; the found hierarchy's ordinal is returned,
				// and the base class then passes it to getHierarchy.
				IMdxHierarchy hier = c.lookupHierarchy(s);
				if(hier!=null) {
					return hier.getOrdinal();
				} else {
					b = new StringBuilder()
							.append("Cannot find hierarchy with name ").append(s)
							.append(" in cube ").append(c);
				}
			}
			// The call is null when resolve does the validation, so the MDX text is only added
			// during plan and evaluate.
			if(null != call) {
				b.append(": ").append(call.toMdx());
			}
			throw new MdxException(b.toString());

		}

	}

	protected static class DimensionsIntFunctionDefinition extends ADimensionsFunctionDefinition<Number> {

		public DimensionsIntFunctionDefinition() {
			super(Number.class, Type.NUMERIC);
		}

		@Override
		public int validate(IMdxCube c, Number n, IFunctionCall call) throws MdxException {
			int depth;
			// Only integral values in [0, hierarchy count) pass, and depth is assigned inside the
			// condition only once n is known to be non-null and integral. With 3 hierarchies, 2
			// returns 2, while 3 or -1 throw.
			if(n!=null && FunctionUtil.isInt(n) && (depth=n.intValue())>=0 && depth<c.getHierarchyCount()) {
				return depth;
			}

			StringBuilder b = new StringBuilder()
					.append("Invalid argument ").append(n)
					.append(" for function Dimensions on cube ").append(c)
					.append(" (Expected an integer in [0, ").append(c.getHierarchyCount()).append("[)");
			if(null != call) {
				b.append(": ").append(call.toMdx());
			}
			throw new MdxException(b.toString());
		}

	}

	protected static abstract class ADimensionsFunctionDefinition<T> extends AFixedFunctionDefinition {

		/**
		 * Runtime class of the argument. It checks literal values in resolve and types the values
		 * requested from planner and evaluator, and it takes part in equals and hashCode.
		 */
		protected final Class<T> inputClass;

		public ADimensionsFunctionDefinition(final Class<T> inputClass, Type inputType) {
			// Both subclasses share this name and metadata; only the input type differs.
			super("Dimensions",FunctionCategory.Metadata, Syntax.Function, Type.HIERARCHY, inputType);
			this.inputClass = inputClass;
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver)
				throws MdxException {

			IExpression expr = arguments.get(0);
			Object val = FunctionUtil.asLiteralScalar(expr);

			// Only a literal whose value has the expected class is folded, which also guards the
			// unchecked cast to T; a string literal given to the numeric definition goes straight
			// to the default resolution.
			if(val!=null && inputClass.isAssignableFrom(val.getClass())) {
				try {
					// Validate value
					IMdxCube cube = resolver.getContext().getCube();
					// A null call is passed because no call exists yet. Any exception from
					// validation or lookup is swallowed, and the default resolution below runs
					// instead.
					int i = validate(cube, (T)val, null);
					IMdxHierarchy hier = cube.getHierarchy(i);
					List<IIdentifier> segments = Arrays.<IIdentifier>asList(
							new Identifier(hier.getName(), IIdentifier.Quoting.QUOTED));
					return new AOlapElementExpression.HierarchyExpression(
							new CompoundIdentifier(segments), hier);
				} catch(Exception e) { /* invalid value, fall back to the default resolution below */ }
			}

			return super.resolve(arguments, resolver);
		}


		public abstract int validate(IMdxCube c, T index, IFunctionCall call) throws MdxException;

		@Override
		public Collection<IMdxHierarchy> plan(IFunctionCall call, IExpressionPlanner planner)
				throws MdxException {

			Set<IMdxHierarchy> result = new HashSet<IMdxHierarchy>();
			IMdxCube cube = ((IPlanContext) planner.getContext()).getCube();

			// Plan type
			Collection<T> inputs = planner.planType(getFirstArg(call), argTypes[0], inputClass);

			for(T r : inputs) {
				// A null possible input means any ordinal or name might occur, so every hierarchy
				// of the cube is returned at once, and whatever was collected so far is discarded.
				if(r == null) {
					// If at least one input for a function might be null,
					// the function might return any hierarchy in the cube
					for(int i = 0; i< cube.getHierarchyCount(); ++i) {
						result.add(cube.getHierarchy(i));
					}
					return result;
				}
				// Inputs that fail validation are dropped instead of failing the plan: for inputs
				// {0, 99} on a cube with 3 hierarchies, only hierarchy 0 is kept.
				try {
					// Validate value
					int i = validate(cube, r, call);
					result.add(cube.getHierarchy(i));
				} catch(Exception e) {
					// Invalid value, we don't return anything
					continue;
				}
			}

			// If at least one input is valid, this is the result
			// Invalid input are filtered
			if(!result.isEmpty()){
				return result;
			}

			// Else, return a collection holding only null
			return FunctionUtil.getNullSingletonCollection();
		}

		@Override
		public IMdxHierarchy evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
				throws MdxException {
			// Evaluate type
			T n = evaluator.evaluateType(getFirstArg(call), argTypes[0], inputClass);
			// Validate value
			int i = validate(((IEvaluationContext)evaluator.getContext()).getCube(), n, call);
			return ((IEvaluationContext)evaluator.getContext()).getCube().getHierarchy(i);
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(
				IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
				throws MdxException {
			// The argument is needed as a value, and the hierarchy produced is only known once
			// that value is known.
			return visitor.unknownProducedHierarchies(visitor.evalAsValue(visitor.visitNthArg(call, 0)));
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			// inputClass is mixed into the hash, and into equals below, so definitions that differ
			// only by input class are not treated as equal.
			result = prime * result
					+ ((inputClass == null) ? 0 : inputClass.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!super.equals(obj)) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ADimensionsFunctionDefinition other = (ADimensionsFunctionDefinition) obj;
			if (inputClass == null) {
				if (other.inputClass != null) {
					return false;
				}
			} else if (!inputClass.equals(other.inputClass)) {
				return false;
			}
			return true;
		}
	}
}
