package com.syvirel.pivot.mdx.func.impl;

import com.selsaren.util.impl.QfsArrays;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AVarArgSingleTypeFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.ContextExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * <p>
 * Simple {} set-construction method. This method constructs a set from a list
 * of tuples and sets with same dimensionality.
 * <p>
 * e.g {(12/2007,milk),(1/2008,wine)}
 *
 */
public class BracesFunction extends AFunction {

	private static final long serialVersionUID = 9213805515160823956L;

	/**
	 * Default constructor
	 */
	public BracesFunction() {
		super("{}");
		// Two definitions share the {} syntax: one takes set arguments, the other takes tuple
		// arguments.
		registerDefinition(new SetUnionFunctionDefinition("{}", Syntax.Braces, true));
		registerDefinition(new TupleBracesFunctionDefinition());
	}

	/**
	 * <p>
	 * Parser definition of the {} function for tuples
	 * <p>
	 * This functions accepts a list of tuples as parameters and builds
	 * a set out of it. The tuples must have same dimensionality.
	 * <p>
	 * Signature: {Tuple}::Set
	 *
	 */
	protected static class TupleBracesFunctionDefinition extends AVarArgSingleTypeFunctionDefinition {

		/**
		 * Default constructor
		 */
		public TupleBracesFunctionDefinition() {
			super("{}", FunctionCategory.Set, Syntax.Braces, Type.SET, Type.TUPLE, true);
		}
		
		/**
		 * Checks whether 2 tuples are compatible
		 */
		protected void checkDimensionality(ITuple t1, ITuple t2) throws MdxException {
			if (!HaveDimensionality.sameDimensionality(t1, t2))
				throw new MdxException("activepivot-mdx", "ERR_UNION_AND_DIMENSIONALITY", new Object[] { t1, t2 });
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			ArrayList<ITuple> tuples = new ArrayList<ITuple>(arguments.size());
			// Check dimensionality
			ITuple firstTuple = null;
			for (IExpression exp : arguments) {
				// If any argument is not a literal tuple, the tuples gathered so far are dropped
				// and generic resolution is used instead.
				ITuple tuple = FunctionUtil.asLiteralTuple(exp);
				if (tuple == null) {
					return super.resolve(arguments, resolver);
				}
				if (null == firstTuple) {
					firstTuple = tuple;
				} else {
					// Every tuple is checked against the first tuple, not against its neighbour,
					// so one mismatch anywhere throws.
					checkDimensionality(firstTuple, tuple);
				}
				tuples.add(tuple);
			}
			// A call with no arguments resolves to a literal empty set.
			if (tuples.isEmpty()) {
				return Literal.createSet(Sets.<ITuple>emptySet());
			}
			// Literal tuples are taken as non-range, so the range flag is false.
			return Literal.createSet(Sets.fromRandomAccessList(tuples, false));
		}

		@Override
		public Collection<ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// With no arguments, planning yields a single empty set.
			if (call.getArgs().isEmpty()) {
				return Collections.<ISet> singleton(Sets.<ITuple> emptySet());
			}

			IMdxCube cube = ((IPlanContext) planner.getContext()).getCube();

			// Each list is one candidate set. If argument A plans to {a1,a2} and B plans to
			// {b1,b2}, the lists are [a1,b1], [a2,b1], [a1,b2], [a2,b2], giving four sets.
			List<ArrayList<ITuple>> tuples = new ArrayList<>();
			// Track tuples with range members
			BitSet isRange = new BitSet();
			boolean exactMatch = true;

			// Tracks contexts and dimensionality of arguments
			List<List<int[]>> dimensionalities = new ArrayList<>(call.getArgs().size());// position, with
																						// all
																						// hierarchy
																						// ordinals
			IExpressionVisitor<? extends IExpressionDependency> visitor = null;

			for (IExpression exp : call.getArgs()) {
				Collection<ITuple> argTuples = planner.planTuple(exp);
				// The flag is ANDed over all arguments, because planning each argument may reset
				// it on the context. It is written back once at the end.
				exactMatch &= ((IPlanContext) planner.getContext()).has(ResultFlag.EXACT_MATCH);
				List<int[]> argDimensionalities = new ArrayList<>(argTuples.size());
				// First argument : 2 cases considered : first argument or sub-expression reduced to empty set (no context
				// modification)
				if (tuples.isEmpty()) {
					for (ITuple argTuple : argTuples) {
						ArrayList<ITuple> tmp = new ArrayList<ITuple>();
						if (null != argTuple) {
							tmp.add(argTuple);
							// The bit index is the position of the list about to be added.
							isRange.set(tuples.size(), argTuple.isRange());
							argDimensionalities.add(extractHierarchies(argTuple));
						} else {
							// The visitor is created on first need and reused for later null
							// tuples.
							if (null == visitor) {
								visitor = new ContextExpressionDependencyVisitor(cube.getHierarchyCount());
							}
							// A null tuple has no hierarchies of its own, so its dimensionality
							// comes from what the expression produces.
							argDimensionalities.add(exp.accept(visitor).getProducedHierarchies());
						}
						tuples.add(tmp);
					}
				} else { // Other arguments
					int cnt = -1;
					for (ITuple argTuple : argTuples) {
						// The first tuple of an argument is appended in place to every existing
						// list. Each later tuple branches a copy of those lists, with its tuple as
						// the last element.
						if (cnt < 0) {
							cnt = tuples.size();
							if (argTuple != null) {
								// DO NOT add for null argTuples: keep the interpretation of "various tuples reduced to
								// (Empty): - no context modification"
								for (int i = 0; i < cnt; i++) {
									tuples.get(i).add(argTuple);
									if (argTuple.isRange()) {
										isRange.set(i, true);
									}
								}
							}
						} else {
							for (int i = 0; i < cnt; i++) {
								ArrayList<ITuple> clone = new ArrayList<>(tuples.get(i));
								if (argTuple == null) {
									// remove from copy the last added tuple.
									clone.remove(clone.size() - 1);
								} else {
									clone.set(clone.size() - 1, argTuple);
								}
								// The range bit covers the copied tuples as well as the new one.
								for (ITuple t : clone) {
									if (t.isRange()) {
										isRange.set(tuples.size(), true);
									}
								}
								tuples.add(clone);
							}
						}
						// Evaluate dimensionality
						if (null != argTuple) {
							argDimensionalities.add(extractHierarchies(argTuple));
						} else {
							if (null == visitor) {
								visitor = new ContextExpressionDependencyVisitor(cube.getHierarchyCount());
							}
							argDimensionalities.add(exp.accept(visitor).getProducedHierarchies());
						}
					}
				}
				// One dimensionality entry is kept per planned tuple of this argument.
				dimensionalities.add(argDimensionalities);
			}
			// Check dimensionality
			validate(cube, dimensionalities);
			// Construct sets of tuples
			List<ISet> sets = new ArrayList<>(tuples.size());
			for (int i = 0; i < tuples.size(); i++) {
				// Each list becomes one set, with its own range flag.
				sets.add(Sets.fromRandomAccessList(tuples.get(i), isRange.get(i)));
			}
			((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, exactMatch);
			return sets;
		}

		@Override
		public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

			if (call.getArgs().isEmpty()) {
				return Sets.emptySet(); // empty set
			}
			ArrayList<ITuple> tuples = new ArrayList<ITuple>(call.getArgs().size());
			boolean range = false;
			ITuple firstTuple = null;
			for (IExpression e : call.getArgs()) {
				// Null tuples are skipped rather than rejected. If every argument is null, the
				// result is the empty set.
				ITuple tuple = evaluator.evaluateTuple(e);
				if (tuple != null) {
					if (null == firstTuple) {
						firstTuple = tuple;
					} else {
						checkDimensionality(firstTuple, tuple);
					}
					tuples.add(tuple);
					// The set is marked as range if any one of its tuples is a range tuple.
					range |= tuple.isRange();
				}
			}
			if (tuples.isEmpty()) {
				return Sets.emptySet();
			} else {
				return Sets.fromRandomAccessList(tuples, range);
			}
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// The dependency is the union over all arguments.
			return FunctionUtil.computeArgsUnionDependency(call, visitor, call.getArgs().size());
		}

		/**
		 * Extracts hierarchy ordinals from given tuple
		 * 
		 * @param tuple
		 * @return array of hierarchy ordinals
		 */
		private static int[] extractHierarchies(ITuple tuple) {
			// Ordinals follow the tuple's own hierarchy order.
			int[] ordinals = new int[tuple.getHierarchyCount()];
			for (int i = 0; i < ordinals.length; i++) {
				ordinals[i] = tuple.getHierarchy(i).getOrdinal();
			}
			return ordinals;
		}

		/**
		 * Checks that all arguments have same dimensionality
		 * 
		 * @param cube
		 * @param dimensionalities
		 *            Argument contexts and for each one an array of hierarchies
		 * @throws MdxException
		 */
		private static void validate(IMdxCube cube, List<List<int[]>> dimensionalities) throws MdxException {
			// -1 means no single-hierarchy argument has been found yet.
			int ordinal = -1;
			// Check if all args handle only 1 hierarchy
			for (List<int[]> list : dimensionalities) {
				// Skip arguments with multi-dimensionality
				if (list.size() > 1) {
					// If any argument planned to more than one tuple, nothing is validated at all.
					return;// trust plugin sets
				}
				// Extract dimensionality of first tuple, if of size 1.
				int[] dim;
				// The reference ordinal comes from the first argument whose first entry has
				// exactly one hierarchy.
				if (ordinal < 0 && null != (dim = list.get(0))) {
					if (dim.length == 1) {
						ordinal = dim[0];
					}
				}
			}
			// If no single-dimension dimensionality, no error is raised anyway
			if (ordinal < 0) {
				return;
			}

			// Compare single-dimensions to first tuple dimension
			for (List<int[]> list : dimensionalities) {
				if (list.isEmpty()) {
					continue;
				}
				int[] dim = list.get(0);
				// An argument passes if its ordinals contain the reference ordinal, and null or
				// empty entries pass too. With reference 3, {2,3} passes and {5} throws.
				if (null != dim && dim.length != 0 && !QfsArrays.contains(dim, ordinal)) {
					throw new MdxException("activepivot-mdx", "ERR_UNION_AND_DIMENSIONALITY",
							new Object[] { MdxUtil.hierarchyUniqueName(cube.getHierarchy(ordinal)),
									MdxUtil.hierarchyUniqueName(cube.getHierarchy(dim[0])) });
				}
			}
		}
	}
}
