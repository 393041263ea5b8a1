package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.utils.impl.IdentityHashSet;

import gnu.trove.list.array.TIntArrayList;

import java.util.Arrays;
import java.util.Set;

/**
 * <p>
 * Abstract implementation of {@link IExpressionDependencyVisitor} providing default behavior for methods not implemented by every
 * visiting strategy.
 * </p>
 * 
 * @param <R> The type of intermediate results the concrete visitor is expected to produce.
 * 
 */
public abstract class AExpressionDependencyVisitor<R extends IExpressionDependency> extends AResolvedExpressionVisitor<R> implements IExpressionDependencyVisitor<R>
{
	/** The current number of hierarchies */
	protected final int hierCount;

	/** CONSTANT: the Identity array of all the hierarchies */
	protected final int[] allHierarchies;

	/**
	 * To check if we are not visiting a formula which is already in process
	 * (recursion protection)
	 */
	protected Set<IMdxFormulaMember> formulas;

	/**
	 * Constructor
	 *
	 * @param hierarchyCount
	 */
	public AExpressionDependencyVisitor(int hierarchyCount) {
		super();
		this.hierCount = hierarchyCount;
		// Holds the ordinals 0 to hierarchyCount-1 in ascending order; for example, 3 gives {0, 1,
		// 2}. The same array is handed to every unknownProducedHierarchies call, so it must not be
		// modified.
		this.allHierarchies = new int[hierarchyCount];
		for (int i = 0; i < hierarchyCount; ++i) {
			allHierarchies[i] = i;
		}
	}

	@Override
	public R visitNthArg(final IFunctionCall call, final int index) throws MdxException {
		return ((IExpression) call.getArgs().get(index)).accept(this);
	}

	@Override
	public R sideEval(final R dep, final R side) {
		// Need to collect now the hierarchies that are in the Side Expression + the dependency of the Side expression
		return union(dep, evalAsValue(side));
	}

	@Override
	public R unknownProducedHierarchies(final R dep) {
		// Force the set of produced hierarchies to contain *all* the hierarchies
		return setProducedHierarchies(dep, allHierarchies);
	}

	/**
	 * Set the produced hierarchies of a <code>IExpressionDependency</code> to a specific value.
	 * @param dep the <code>IExpressionDependency</code> to modify
	 * @param hierarchies the new produced hierarchies to set
	 * @return the <code>IExpressionDependency</code> with modified produced hierarchies
	 */
	protected abstract R setProducedHierarchies(R dep,int[]hierarchies);
	
	protected R visitFormulaExpression(IMdxFormulaMember f) throws MdxException {
		if( null==formulas ) {
			// The set is created lazily, and isBeingVisited checks for null. An identity set
			// tracks two distinct formula objects separately even when they compare equal.
			formulas = new IdentityHashSet<IMdxFormulaMember>();
		}
		// The formula is marked before its expression is visited and unmarked in finally. The set
		// then only holds formulas on the current visiting path, even when the visit throws, so
		// isBeingVisited detects real recursion only.
		formulas.add(f);
		try {
			// Just fall back on the expression being defined for this formula.
			return f.getExpression().accept(this);		
		} finally {
			formulas.remove(f);
		}
	}

	protected boolean isBeingVisited(final IMdxFormulaMember f) {
		return null!=formulas && formulas.contains(f);
	}
	
	/**
	 * Merges two ascending, duplicate-free arrays into one ascending array without duplicates. For
	 * example, {1, 3, 5} and {2, 3} give {1, 2, 3, 5}. Neither argument may be null, and unsorted
	 * input gives unsorted or duplicated output.
	 */
	public static int[] unionNonNullHierarchiesSets(int[] set1,int[] set2){
		
		// The capacity is the worst case, where the arrays share no value. -1 is the list's
		// no-entry value.
		TIntArrayList result = new TIntArrayList(set1.length + set2.length,-1);
		
		//we iterate at a same time on the 2 sets
		int i = 0;
		int j = 0;
		
		while ((i < set1.length) && (j < set2.length)) {
			final int s1 = set1[i];
			final int s2 = set2[j];
			
			if (s1 < s2) {
				result.add(s1);
				i++;
			} else if (s1 == s2) {
				result.add(s1);
				i++;
				j++;
			} else {
				result.add(s2);
				j++;
			}
		} 
		
		//then we copy the remaining values
		if (i < set1.length) {
			result.add(set1,i,set1.length-i);
		} else if (j < set2.length) {
			result.add(set2,j,set2.length-j);
		}
		
		return result.toArray();
	}
	
	/**
	 * Get the array of hierarchies ordinals produced by a <code>IHasDimensionality</code>.
	 * @param hd the hierarchy based object 
	 * @return the array of hierarchies ordinals produced by the <code>IHasDimensionality</code>
	 */
	protected static int[] producedHierarchy(IHasDimensionality hd){
		int[] producedHierarchies = new int[hd.getHierarchyCount()];
		
		for (int i = 0; i<producedHierarchies.length;i++){
			producedHierarchies[i] = hd.getHierarchy(i).getOrdinal();
		}
		// Sorted so the result can be fed to unionNonNullHierarchiesSets. Repeated ordinals are
		// not removed.
		Arrays.sort(producedHierarchies);
		
		return producedHierarchies;
	}
	
	
	@Override
	public R visit(IFunctionCall functionCall) throws MdxException {
		// Pass this visitor to the function definition, it will invoke the
		// appropriate methods.
		return functionCall.getFunctionDefinition().computeDependency(functionCall, this);
	}

	@Override
	public R visit(final INamedSetReference namedSet) throws MdxException {
		// visit the named set expression
		return namedSet.getNamedSet().getExpression().accept(this);
	}

	@Override
	public R visit(IAliasedSet aliasedSet) throws MdxException {
		// visit the aliased set expression
		return aliasedSet.getExpression().accept(this);
	}

}
