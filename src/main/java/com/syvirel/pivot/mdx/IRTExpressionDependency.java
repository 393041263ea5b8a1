package com.syvirel.pivot.mdx;

import java.util.BitSet;
import java.util.Set;

/**
 * Real-time dependency of an expression: the changes of the cube (new or removed members,
 * changed values) after which a continuous query must recompute it.
 */
public interface IRTExpressionDependency extends IExpressionDependency {

	/**
	 * @return the ordinals of the hierarchies whose new members change the expression
	 */
	BitSet getSensitiveToNewMembersHierarchies();

	/**
	 * @return the ordinals of the hierarchies whose removed members change the expression
	 */
	BitSet getSensitiveToRemovedMembersHierarchies();

	/**
	 * @return the ordinals of the hierarchies whose changes require planning the expression again
	 */
	BitSet getSensitiveToPlanHierarchies();

	/**
	 * @return whether the expression evaluates tuples (reads cell values)
	 */
	boolean hasTupleEval();

	/**
	 * @return the dependency of the expression when it is evaluated as a value
	 */
	IRTExpressionDependency getAsValueDependency();

	/**
	 * @return the keys of the other dependencies of the expression (for instance on time)
	 */
	Set<String> getAdditionalDependencies();

}
