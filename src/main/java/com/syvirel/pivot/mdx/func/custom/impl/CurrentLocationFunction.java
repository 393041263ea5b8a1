package com.syvirel.pivot.mdx.func.custom.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Arrays;
import java.util.Collection;

/**
 * Returns the current location at the drill through cell.
 * If the current measure is <code>Calculated</code>, the members referenced
 * by its formula replace those of the current location.
 * Other <code>Calculated</code> members in the current location are rejected.
 */
public class CurrentLocationFunction extends AFixedFunction {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 8720617218643727637L;

	/**
	 * Constructor.
	 */
	public CurrentLocationFunction() {
		super("_CurrentLocation", FunctionCategory.Hidden, Syntax.Function, Type.VALUE);
	}
	
	/**
	 * Replace calculated members in the current location according to the current tuple.
	 * @param context execution context
	 * @return a location object with no <code>Calculated</code> members. 
	 * @throws MdxException if the extraction fails.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected ILocation extractConcreteLocation(IExecutionContext context) throws MdxException {
		final ITuple currentTuple = context.getTuple();
		// Compute for every hierarchy the member that is referenced.
		final Object[][] array = new Object[context.getCube().getHierarchyCount() - 1][];
		
		// The array has one slot per non-measure hierarchy of the cube. Hierarchy i goes to slot
		// i-1 because hierarchy 0 holds the measures; for example, a cube with 4 hierarchies gives
		// 3 slots. The loop bound comes from the tuple, so the tuple must not have more
		// hierarchies than the cube.
		for (int i = 1; i < currentTuple.getHierarchyCount(); i++) {
			IMdxMember m = currentTuple.getMember(i);
			
			// A calculated member outside the measures aborts the whole call, because it has no
			// discriminator path to drill through.
			if (m.isCalculated()) {
				throw new MdxRuntimeException(MessageUtil.formMessage(
						"activepivot-mdx", "ERR_DRILLTHROUGH_WITH_CALCULATED_MEMBER", new Object[] { m.toString() }));
			}
			
			// Slot i-1 holds the discriminator path of the member on hierarchy i.
			array[i - 1] = m.arrayCopy();
		}

		// Member 0 is the measure. It is never put in the array and only matters when it is
		// calculated.
		final IMdxMember measureMember = currentTuple.getMember(0);
		// A calculated measure may reference concrete members through a tuple in its formula.
		if (measureMember.isCalculated()) {
			final IFormulaSpecification spec = ((IMdxFormulaMember) measureMember).getFormulaSpecification();
			
			// The result is null unless the formula is a tuple literal with at least one usable
			// member. When it is null, the location stays that of the current tuple.
			final IPair<int[], Object[][]> res = spec.getExpression().accept(new DrillthroughFormulaLocationExtractor());
			
			if (res != null) {
				final int[] ordinals = res.getLeft();
				// the type of this is Object[][] but it is really Object[ordinals.length][]
				final Object[][] discriminatorPathArray = res.getRight();
				
				for (int i = 0; i < ordinals.length; i++) {
					// Formula members override current members hierarchy by hierarchy, using the
					// same shift by one as above. The extractor never returns the measure
					// hierarchy, so the index cannot be -1. For example, a formula tuple on
					// hierarchy ordinal 2 replaces array[1].
					array[ordinals[i] - 1] = discriminatorPathArray[i];
				}
			}
		}
		
		// The path array is turned into a location for the current cube.
		return new Location(MdxCubeUtil.rewriteLocation(context.getCube(), array));
	}

	@Override	
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		// The location is only known per cell at evaluation, so planning yields the null
		// singleton.
		return FunctionUtil.NULL_SINGLETON_COLLEC;
	}
	

	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		// This assumes the evaluator context is an IExecutionContext.
		return extractConcreteLocation((IExecutionContext) evaluator.getContext());
	}
	
	@Override
	public <R extends IExpressionDependency> R computeDependency(
		IFunctionCall call,
		IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// This function has no dependencies.
		return visitor.getEmptyDependency();
	};
	
	/**
	 * Extracts a concrete location ({@link Location}) from an MDX <i>formula</i> which can be used for drillthrough.
	 * <p>
	 * For a tuple literal in the formula, the extractor returns, for each non-measure
	 * and non-range member, the ordinal of its hierarchy and its discriminator path.
	 * <p>
	 * Otherwise, it will return <code>null</code>.
	 */
	public static class DrillthroughFormulaLocationExtractor extends AResolvedExpressionVisitor<IPair<int[], Object[][]>> {

		/**
		 * @see com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor#visit(com.syvirel.pivot.mdx.statement.IFunctionCall)
		 */
		@Override
		public IPair<int[], Object[][]> visit(IFunctionCall functionCall) throws MdxException {
			// Function calls are not supported.
			return null;
		}

		/**
		 * @see com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor#visit(com.syvirel.pivot.mdx.statement.ILiteral)
		 */
		@Override
		public <T> IPair<int[], Object[][]> visit(ILiteral<T> literal) throws MdxException {
			// Only tuple literals can produce a location. Scalar literals give null, and any other
			// literal type throws.
			switch (literal.getType()) {
			case TUPLE:
				Object obj = literal.getValue();
				if (obj instanceof Tuple) {
					Tuple tuple = (Tuple) obj;
					// The arrays are sized for every member of the tuple, filled compactly through
					// k, then trimmed. For example, a 3-member tuple holding one measure gives k =
					// 2 and arrays of length 2.
					int[] ordinal = new int[tuple.getHierarchyCount()];
					Object[][] discriminatorPathArray = new Object[tuple.getHierarchyCount()][];
					int k = 0;
					for (int i = 0; i < tuple.getHierarchyCount(); i++) {
						IMdxMember member = tuple.getMember(i);
						// Measures and range members are skipped because neither has a single
						// concrete path.
						if (!MdxUtil.isMeasureHierarchy(member.getHierarchy()) && !member.isRange()) {
							// this is a non-range member on a real dimension.
							// It can be used for drillthrough.
							ordinal[k] = member.getHierarchy().getOrdinal();
							discriminatorPathArray[k++] = member.arrayCopy();
						}
					}
					// A tuple holding only measures or ranges returns null rather than an empty
					// pair, so the caller keeps the current location.
					if (k > 0) {
						return new Pair<int[], Object[][]>(
								Arrays.copyOf(ordinal, k),
								Arrays.copyOf(discriminatorPathArray, k));
					}
				}
				
				break;
			default:
				// A scalar constant such as a number in the formula returns null, while every
				// other literal type is rejected.
				if (!Type.isScalar(literal.getType())) {
					// if it is not a tuple literal, it must be a constant representing a scalar value (float, int, String, ...)
					throw new MdxException("Unsupported literal type expression (type= " + literal.getType() + "): " + literal);
				}
				break;
			}
			return null;
		}

		/**
		 * @see com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor#visit(com.syvirel.pivot.mdx.statement.IMemberExpression)
		 */
		@Override
		public IPair<int[], Object[][]> visit(IMemberExpression member) throws MdxException {
			// Member expressions are not supported.
			return null;
		}

		/**
		 * @see com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor#visit(com.syvirel.pivot.mdx.statement.ILevelExpression)
		 */
		@Override
		public IPair<int[], Object[][]> visit(ILevelExpression level) throws MdxException {
			// Level expressions are not supported.
			return null;
		}

		/**
		 * @see com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor#visit(com.syvirel.pivot.mdx.statement.IHierarchyExpression)
		 */
		@Override
		public IPair<int[], Object[][]> visit(IHierarchyExpression hier) throws MdxException {
			// Referencing a hierarchy outside of a location does not make sense in this context.
			return null;
		}

		/**
		 * @see com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor#visit(com.syvirel.pivot.mdx.statement.IDimensionExpression)
		 */
		@Override
		public IPair<int[], Object[][]> visit(IDimensionExpression dim) throws MdxException {
			// Referencing a dimension does not make sense in this context.
			return null;
		}

		/**
		 * @see com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor#visit(com.syvirel.pivot.mdx.statement.IFunctionKeyword)
		 */
		@Override
		public IPair<int[], Object[][]> visit(IFunctionKeyword keyword) throws MdxException {
			// Keywords carry no location.
			return null;
		}

		/**
		 * @see com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor#visit(com.syvirel.pivot.mdx.statement.INamedSetReference)
		 */
		@Override
		public IPair<int[], Object[][]> visit(INamedSetReference namedSet) throws MdxException {
			// Named sets carry no single location.
			return null;
		}

		/**
		 * @see com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor#visit(com.syvirel.pivot.mdx.IAliasedSet)
		 */
		@Override
		public IPair<int[], Object[][]> visit(IAliasedSet aliasedSet) throws MdxException {
			// Aliased sets carry no single location.
			return null;
		}
	
	}
}
