package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.IContextExpressionDependency;
import com.syvirel.pivot.mdx.IMdxSlicer;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.NoRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.ContextExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.impl.MdxSlicer;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class grouping methods used when building execution plans.
 *
 */
public class ExecUtils {

	/**
	 * Comparison rule for calculated members.
	 * <ul>
	 * <li>all aggregate function formula are evaluated first (with increasing solve order)</li>
	 * <li>non aggregate function formula are then evaluated (with increasing solve order)</li>
	 * <li>formula of the same solve orders are sorted by decreasing hierarchy ordinal</li>
	 * </ul>
	 * @param m1 a formula member
	 * @param m2 another formula member
	 * @return the order of evaluation
	 */
	public static int compareSolveOrder(IMdxFormulaMember m1,IMdxFormulaMember m2) {
		// Always compute aggregates first
		boolean agg1 = isAggregate(m1);
		// Aggregate formulas always sort before non-aggregate ones, whatever their solve orders
		// are.
		boolean agg2 = isAggregate(m2);
		if (agg1 != agg2) {
			return agg1 ? -1 : 1;
		}

		// Then compare on the solve order
		final int solveOrder1 = getSolveOrder(m1);
		final int solveOrder2 = getSolveOrder(m2);
		if (solveOrder1 != solveOrder2) {
			// A lower solve order sorts first. For example, solve orders 5 and 10 give -5, so m1
			// is evaluated before m2.
			return solveOrder1 - solveOrder2;
		}

		// Finally rely on the hierarchy ordinal
		return m2.getHierarchy().getOrdinal() - m1.getHierarchy().getOrdinal();
	}


	/**
	 * Returns the formula with the top solve order and its associated top expression to compute its value. 
	 * If the tuple contains no computed member, both elements of the pair are <code>null</code>
	 * 
	 * @param tuple the tuple to analyze
	 * @return for the top solve order formula, either its compiled expression if it is the only formula and has one, or its basic expression
	 */
	public static IPair<IMdxFormulaMember, IExpression> getTopSolveOrder(ITuple tuple) {
		// The top formula is the one that compares greatest. On a tie the first one met in
		// hierarchy order is kept, because only a strictly positive comparison replaces it.
		IMdxFormulaMember topSolveOrderFormula = null;
		int nbrFormMembers = 0;
		for (int i = 0; i < tuple.getHierarchyCount(); i++) {
			final IMdxMember m = tuple.getMember(i);
			if (m.isCalculated() && m instanceof IMdxFormulaMember) {
				if ((null == topSolveOrderFormula) ||
						(ExecUtils.compareSolveOrder((IMdxFormulaMember) m, topSolveOrderFormula) > 0)) {
					topSolveOrderFormula = (IMdxFormulaMember) m;
				}
				nbrFormMembers ++;
			}
		}
		// The compiled expression can be used only when the tuple holds exactly one formula
		// member. With no formula member, both elements of the pair are null.
		return new Pair<IMdxFormulaMember, IExpression>(topSolveOrderFormula, getExpressionToUse(topSolveOrderFormula, nbrFormMembers == 1));
	}

	/**
	 * Returns the formula with the top solve order and its associated top expression to compute its value. 
	 * If the tuple contains no computed member, both elements of the pair are <code>null</code>
	 * 
	 * @param tuple the tuple to analyze
	 * @return for the top solve order formula, either its compiled expression if it is the only formula and has one, or its basic expression
	 */
	public static IPair<IMdxFormulaMember, IExpression> getTopSolveOrder(IMdxMember[] tuple) {
		// This follows the same selection rule as the ITuple overload, so the two must stay in
		// step.
		IMdxFormulaMember topSolveOrderFormula = null;
		int nbrFormMembers = 0;
		for (int i = 0; i < tuple.length; i++) {
			final IMdxMember m = tuple[i];
			if (m.isCalculated() && m instanceof IMdxFormulaMember) {
				if ((null == topSolveOrderFormula) ||
						(ExecUtils.compareSolveOrder((IMdxFormulaMember) m, topSolveOrderFormula) > 0)) {
					topSolveOrderFormula = (IMdxFormulaMember) m;
				}
				nbrFormMembers ++;
			}
		}
		return new Pair<IMdxFormulaMember, IExpression>(topSolveOrderFormula, getExpressionToUse(topSolveOrderFormula, nbrFormMembers == 1));
	}

	/**
	 * returns the expression to use to compute the value: the compiled expression if the formula is the last one and it is available, otherwise its basic expression
	 * @param formulaMember a formula member
	 * @param isLast the formula is the last to be evaluated
	 * @return the expression to use
	 */
	protected static IExpression getExpressionToUse(final IMdxFormulaMember formulaMember, 
			final boolean isLast) {
		// A null member yields a null expression, which is how a tuple without formulas gives a
		// (null, null) pair.
		if (formulaMember == null) {
			return null;
		}
		if (isLast) {
			final IExpression compiledExp = formulaMember.getCompiledExpression();
			if (compiledExp != null) {
				return compiledExp;
			}
		}
		return formulaMember.getExpression();
	}

	/**
	 * Convert the value of a parsed parameter expression to an <code>IMdxSlicer</code>
	 * @param paramValue the value of parameter expression
	 * @param paramType the type of the parameter expression
	 * @return
	 * 			<ul>
	 * 				<li>if the paramValue is an <code>ITuple</code> a new slicer with this tuple as filter context is returned.</li>
	 * 				<li>if the paramValue is an <code>ISet</code> with 1 tuple, a new slicer with this tuple as filter context is returned.</li>
	 * 				<li>if the paramValue is a <code>IMdxMember</code> a new slicer with as filter context a tuple containing this member is returned.</li>
	 * 				<li>if the paramValue is a null set or member, or an empty set, a new slicer with a <code>true</code> filter context is returned.</li>
	 * 			</ul>
	 * @throws MdxException if the set contains more than one tuple or the type is not supported
	 */
	public static IMdxSlicer convertSlicerValueToTuple(Object paramValue, Type paramType) throws MdxException {
		switch(paramType){
		case SET:
			final ISet set = (ISet) paramValue;
			if (set == null) {
				// Incoming slicer was null so return a slicer with a true filter context
				return new MdxSlicer(true);
			} else {
				// At most two tuples are collected, since two are enough to reject the set. The
				// procedure returns false once the second is added, which stops the iteration.
				final List<ITuple> tmp = new ArrayList<ITuple>(1);
				set.forEachTuple(new NoRecyclingProcedure<ITuple>() {
					public boolean execute(ITuple element) {
						tmp.add(element);
						return  tmp.size() < 2;
					};
				}, false);

				if (tmp.size() == 0) {
					// An empty axis turns into a true filter context
					return new MdxSlicer(true);
				} else if (tmp.size() > 1) {
					throw new MdxException("Slicer axis can only contain one position " +  tmp);
				} else {
					return new MdxSlicer(tmp.get(0));
				}
			}
		case TUPLE : 
			return new MdxSlicer((ITuple)paramValue);
		case MEMBER : 
			if(paramValue == null){
				return new MdxSlicer(true);
			}else{
				return new MdxSlicer(Tuples.singleHierarchyTuple((IMdxMember) paramValue));
			}
		default:
			throw new MdxException("Unexpected expression type " + paramType + " for the slicer axis expression.");
		}
	}

	/**
	 * Return the expression of a given cell property, looked up on the top solve order formula first and then on the measure member
	 * @return the property expression
	 */
	public static IExpression computeProperty(String propertyName, IMdxMember topSolveOrderFormula, IMdxMember measureMember, IMdxCube cube) {
		// This is an identity comparison. The property is looked up with the true flag only when
		// the top formula is the measure member itself.
		final boolean currentMaxSolveIsMeasure = (topSolveOrderFormula == measureMember);

		final IExpression exp;
		if (currentMaxSolveIsMeasure) {
			exp = cube.getCellProperty(topSolveOrderFormula, propertyName, true);
		} else {
			IExpression trial = null;
			if (topSolveOrderFormula != null) {
				// A formula other than the measure is queried with the false flag first, and the
				// measure member is the fallback when that gives nothing.
				trial = cube.getCellProperty(topSolveOrderFormula, propertyName, false);
			}
			if (null == trial) {
				trial = cube.getCellProperty(measureMember, propertyName, true);
			}
			exp = trial;
		}
		return exp;
	}

	/**
	 * @param m a member
	 * @return whether the specified member is an aggregate formula member
	 */
	public static boolean isAggregate(IMdxMember m) {
		return m instanceof IMdxFormulaMember
				&& isAggregate(((IMdxFormulaMember) m).getExpression());
	}

	/**
	 * @param expression an expression
	 * @return whether the specified expression is an aggregate function call
	 */
	public static boolean isAggregate(IExpression expression) {
		// Only a top-level call named Aggregate counts, in any letter case. An Aggregate call
		// nested inside another expression does not make the formula an aggregate.
		return null != expression
				&& expression instanceof IFunctionCall
				&& ((IFunctionCall) expression).getFunctionDefinition().getName().equalsIgnoreCase("Aggregate");
	}


	/**
	 * @param expression an expression
	 * @param nbHierarchies the size of the cube
	 * @return the context dependencies of the expression
	 * @throws MdxException if an issue occurs
	 */
	public static int[] getDependencies(IExpression expression,int nbHierarchies)
			throws MdxException {
		// This assumes the dependency visitor returns an IContextExpressionDependency for every
		// expression; any other result fails the cast.
		final int dependencies[] = ((IContextExpressionDependency) expression
				.accept(new ContextExpressionDependencyVisitor(nbHierarchies)))
				.getContextDependencies(nbHierarchies);
		return dependencies;
	}

	/**
	 * @param formula a formula member
	 * @return the member solve order
	 */
	public static int getSolveOrder(IMdxFormulaMember formula) {
		// A missing or non-literal SOLVE_ORDER counts as 0. A fractional literal is truncated by
		// intValue, so 2.7 gives 2.
		final IExpression solveOrderExp = formula.getProperty("SOLVE_ORDER");
		if (null == solveOrderExp) {
			return 0;
		} else {
			final Number nb = FunctionUtil.asLiteralNumber(solveOrderExp);
			if (nb != null) {
				return nb.intValue();
			} else {
				return 0;
			}
		}
	}
}
