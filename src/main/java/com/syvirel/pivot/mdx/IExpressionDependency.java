package com.syvirel.pivot.mdx;

/**
 * The dependency of an expression on the hierarchies of the cube, as computed by an
 * {@link IExpressionDependencyVisitor}.
 */
public interface IExpressionDependency {

	/**
	 * @return the sorted ordinals of the hierarchies whose members the expression produces
	 */
	int[] getProducedHierarchies();

}
