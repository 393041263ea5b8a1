/*
 * Implements Levels with three definitions under one name: a numeric depth and a level name, each
 * selecting one level of a hierarchy, and a hidden property form giving the whole ordered list of
 * levels. The two selecting forms share ALevelsFunctionDefinition, which runs resolve, plan,
 * evaluate and dependencies and relies on the subclass validate to turn the second argument into a
 * depth index or throw an MdxException. resolve folds a literal argument on a hierarchy expression
 * into a level expression; plan collects candidate levels over every hierarchy and input pair,
 * widening unknown inputs to all levels and dropping invalid ones.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AOlapElementExpression;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.Identifier;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LevelsFunction extends AFunction {

	private static final long serialVersionUID = 7701969513191267333L;

	/**
	 * Constructor
	 */
	public LevelsFunction() {
		super("Levels");
		// The definitions differ by the type of the second argument, or by having none.
		registerDefinition(new LevelsIntFunctionDefinition());
		registerDefinition(new LevelsStringFunctionDefinition());
		registerDefinition(new LevelsListFunctionDefinition());
	}

	/**
	 * Function definition for {@link LevelsFunction}.
	 *
	 */
	protected static class LevelsListFunctionDefinition extends AFixedFunctionDefinition {

		public LevelsListFunctionDefinition() {
			// Hidden category and property syntax: the hierarchy's Levels with no second argument,
			// returning the list of levels as a VALUE.
			super("Levels", FunctionCategory.Hidden, Syntax.Property, Type.VALUE, Type.HIERARCHY);
		}

		/**
		 * Levels are listed by depth from 0 to getLevelCount() - 1; a hierarchy with 3 levels
		 * gives [level 0, level 1, level 2].
		 */
		protected static List<IMdxLevel> getLevels(IMdxHierarchy hierarchy) {
			List<IMdxLevel> levels = new ArrayList<>(hierarchy.getLevelCount());
			for (int i = 0; i < hierarchy.getLevelCount(); i++) {
				levels.add(hierarchy.getLevel(i));
			}
			return levels;
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// Like LevelsCount, a hierarchy expression lets the list be folded into a literal.
			if (arguments.get(0) instanceof IHierarchyExpression) {
				return Literal
						.createValue(getLevels((IMdxHierarchy) ((IHierarchyExpression) arguments.get(0)).getOlapElement()));
			} else {
				return super.resolve(arguments, resolver);
			}
		}

		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// A set of lists, so hierarchies with equal level lists collapse into one entry.
			Collection<List<IMdxLevel>> results = new HashSet<>();
			for (IMdxHierarchy hier : planner.planHierarchy(getFirstArg(call))) {
				results.add(getLevels(hier));
			}
			return results;
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			return getLevels(evaluator.evaluateHierarchy(getFirstArg(call)));
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor)
				throws MdxException {
			return visitor.toValue(visitor.visitNthArg(call, 0));
		}
	}

	/**
	 * Function definition for {@link LevelsFunction} with string parameter.
	 *
	 */
	protected static class LevelsStringFunctionDefinition extends ALevelsFunctionDefinition<String> {

		public LevelsStringFunctionDefinition() {
			super(String.class, Type.STRING);
		}

		@Override
		public int validate(IMdxHierarchy h, String s, IFunctionCall call) throws MdxException {
			StringBuilder b;
			// A null name cannot match any level; the message reports it as null.
			if (s == null) {
				b = new StringBuilder()
						.append("Invalid argument ")
						.append(s)
						.append(" for function Levels on hierarchy ")
						.append(MdxUtil.hierarchyUniqueName(h))
						.append(" (Expected a non null String)");
			} else {
				// Linear search by exact, case-sensitive name via String.equals; the first
				// matching depth wins.
				for (int i = 0; i < h.getLevelCount(); i++) {
					if (h.getLevel(i).getName().equals(s)) {
						return i;
					}
				}
				b = new StringBuilder()
						.append("Cannot find level with name ")
						.append(s)
						.append(" in hierarchy ")
						.append(h);
			}
			// call is null when validate runs from resolve, so the MDX text is appended only when
			// a call is given.
			if(null != call) {
				b.append(": ").append(call.toMdx());
			}
			throw new MdxException(b.toString());
		}
	}

	/**
	 * Function definition for {@link LevelsFunction} with integer parameter.
	 *
	 */
	protected static class LevelsIntFunctionDefinition extends ALevelsFunctionDefinition<Number> {

		public LevelsIntFunctionDefinition() {
			super(Number.class, Type.NUMERIC);
		}

		@Override
		public int validate(IMdxHierarchy d, Number n, IFunctionCall call) throws MdxException {
			int depth;
			// Short-circuiting guarantees intValue is read only from a non-null integer; the
			// accepted range is [0, levelCount), so with 4 levels 0 to 3 pass while -1 and 4
			// throw.
			if (n == null || !FunctionUtil.isInt(n) || (depth = n.intValue()) < 0 || depth >= d.getLevelCount()) {
				StringBuilder b = new StringBuilder()
						.append("Invalid argument ")
						.append(n)
						.append(" for function Levels on hierarchy ")
						.append(MdxUtil.hierarchyUniqueName(d))
						.append(" (Expected an integer in [0, ")
						.append(d.getLevelCount())
						.append("[)");
				if(null != call) {
					b.append(": ").append(call.toMdx());
				}
				throw new MdxException(b.toString());
			}
			return depth;
		}
	}

	/**
	 * Abstract definition for {@link LevelsFunction}
	 *
	 * @param <R> the type of the levels index or name to compute from a hierarchy
	 */
	protected static abstract class ALevelsFunctionDefinition<R> extends AFixedFunctionDefinition {

		/**
		 * Used both to check the literal's type in resolve and to ask the planner and evaluator
		 * for values of this type.
		 */
		protected final Class<R> inputClass;

		public ALevelsFunctionDefinition(Class<R> inputClass, Type inputType) {
			super("Levels", FunctionCategory.Metadata, Syntax.Method, Type.LEVEL, Type.HIERARCHY, inputType);
			this.inputClass = inputClass;
		}

		@SuppressWarnings("unchecked")
		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			IExpression hierExpr = arguments.get(0);
			if (hierExpr instanceof IHierarchyExpression) {
				// Only literal scalars of the expected class are folded; a string literal given to
				// the numeric definition is not a Number and falls through to the default.
				Object val = FunctionUtil.asLiteralScalar(arguments.get(1));
				if (val != null && inputClass.isAssignableFrom(val.getClass())) {
					try {
						IMdxHierarchy hier = (IMdxHierarchy) ((IHierarchyExpression) hierExpr).getOlapElement();
						// Called with a null call; any exception here is swallowed so resolve
						// falls back to the default path.
						int i = validate(hier, (R) val, null);

						// The level identifier is the hierarchy identifier's parts plus the quoted
						// level name, built in a new list so the hierarchy identifier keeps its
						// own parts.
						List<IIdentifier> segments = new ArrayList<>(((IHierarchyExpression) hierExpr).getId()
								.getParts());
						IMdxLevel lvl = hier.getLevel(i);
						segments.add(new Identifier(lvl.getName(), IIdentifier.Quoting.QUOTED));
						return new AOlapElementExpression.LevelExpression(new CompoundIdentifier(segments), lvl);
					} catch (Exception e) {
						// If anything goes wrong while trying to get the level, simply forget about
						// optimization and fallback on default behavior.
					}
				}
				// Not optimizable, forget about it :(
			}
			return super.resolve(arguments, resolver);
		}

		@Override
		public Collection<IMdxLevel> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			Set<IMdxLevel> result = new HashSet<>();
			Collection<IMdxHierarchy> hierarchies = planner.planHierarchy(getFirstArg(call));
			// argTypes[1] is the declared type of the second argument, STRING or NUMERIC depending
			// on the subclass.
			Collection<R> inputs = planner.planType(getSecondArg(call), argTypes[1], inputClass);
			for (final IMdxHierarchy hier : hierarchies) {
				for (final R r : inputs) {
					// An unknown input could select any level, so every level of the hierarchy
					// becomes a candidate.
					if (r == null) {
						for (int i = 0; i < hier.getLevelCount(); i++) {
							result.add(hier.getLevel(i));
						}
					} else {
						try {
							// An input that validate rejects is dropped from the plan instead of
							// failing it.
							int i = validate(hier, r, call);
							result.add(hier.getLevel(i));
						} catch (Exception e) {
							// an exception in validate means that we have invalid input
						}
					}
				}
			}
			// With no candidate level at all, the shared null singleton collection is returned.
			if( !result.isEmpty() ) {
				return result;
			}
			else {
				return FunctionUtil.getNullSingletonCollection();
			}
		}

		public abstract int validate(IMdxHierarchy hier, R d, IFunctionCall call) throws MdxException;

		@Override
		public IMdxLevel evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			IMdxHierarchy hier = evaluator.evaluateHierarchy(getFirstArg(call));
			R n = evaluator.evaluateType(getSecondArg(call), argTypes[1], inputClass);
			// Unlike plan, invalid input here propagates the MdxException from validate, with the
			// call's MDX text.
			int i = validate(hier, n, call);
			return hier.getLevel(i);
		}

		@Override
		public <T extends IExpressionDependency> T computeDependency(IFunctionCall call, IExpressionDependencyVisitor<T> visitor)
				throws MdxException {
			T depHier = visitor.visitNthArg(call, 0);
			T depInput = visitor.visitNthArg(call, 1);
			// The result depends on both the hierarchy and the selecting input, combined through
			// sideEval.
			return visitor.sideEval(depHier, depInput);
		}
	}
}
