package com.syvirel.pivot.mdx;

/**
 * Dependency of an expression on the evaluation context: which hierarchies of the current
 * tuple it reads.
 */
public interface IContextExpressionDependency extends IExpressionDependency {

	/**
	 * @return the sorted ordinals of the hierarchies of the context the expression does not read
	 */
	int[] getUnusedHierarchies();

	/**
	 * @param hierarchyCount total number of hierarchies
	 * @return the sorted ordinals of the hierarchies of the context the expression reads
	 */
	int[] getContextDependencies(int hierarchyCount);

}
