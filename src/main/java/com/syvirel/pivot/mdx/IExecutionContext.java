package com.syvirel.pivot.mdx;

import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;

import java.util.List;

/**
 * Context in which MDX expressions are planned or evaluated: on top of the flags of
 * {@link IContextBase}, each state holds the current tuple (one member per hierarchy),
 * the iterations of named sets, the current pass and the depth of formula calls.
 */
public interface IExecutionContext extends IContextBase {

	/**
	 * Maximum depth of nested formula calls, read from the
	 * <code>qfs.mdx.formula.callStackDepthLimit</code> system property.
	 */
	int MAX_CALL_STACK_DEPTH = Integer.getInteger("qfs.mdx.formula.callStackDepthLimit", 200);

	/**
	 * @return the cell properties requested by the query
	 */
	IMdxCellProperty[] getCellProperties();

	/**
	 * Puts a member in the current tuple, in place of the member of its hierarchy.
	 *
	 * @param member the new member
	 * @return the replaced member
	 */
	IMdxMember setMember(IMdxMember member);

	/**
	 * Puts the members of a tuple in the current tuple.
	 *
	 * @param tuple the new members
	 * @return the replaced members, in the order of the tuple
	 */
	IMdxMember[] setMembers(ITuple tuple);

	/**
	 * Puts members in the current tuple.
	 *
	 * @param members the new members
	 * @return the replaced members, in the same order
	 */
	IMdxMember[] setMembers(IMdxMember[] members);

	/**
	 * Puts members in the current tuple, without collecting the replaced ones.
	 *
	 * @param members the new members
	 */
	void setMembersQuick(IMdxMember[] members);

	/**
	 * Puts the members of a tuple in the current tuple, without collecting the replaced ones.
	 *
	 * @param tuple the new members
	 */
	void setMembersQuick(ITuple tuple);

	/**
	 * Pushes a new state and puts the members of the tuple in it.
	 *
	 * @param tuple the members of the new state
	 */
	void push(ITuple tuple);

	/**
	 * @return the current tuple
	 */
	ITuple getTuple();

	/**
	 * Records the current tuple as the context found once the cube is sliced.
	 */
	void markSlicedContext();

	/**
	 * @return the tuple recorded by {@link #markSlicedContext()}
	 */
	ITuple getSlicedContext();

	/**
	 * @return the default tuple: the default member of each hierarchy
	 */
	ITuple getDefaultContext();

	/**
	 * @return the default tuple computed when the context was created
	 */
	ITuple getInitialDefaultContext();

	/**
	 * Recomputes the default tuple within a sub-cube.
	 *
	 * @param sc the sub-cube, or <code>null</code> for the current one
	 */
	void recomputeDefaultTuple(ISubCubeProperties sc);

	/**
	 * Resets the execution flags that optimize set computations (no distinct, no non empty,
	 * ordered).
	 */
	void clearOptimizationExecutionFlags();

	/**
	 * @param namedSet name of an iterated set
	 * @return the ordinal of the current iteration over this set, <code>null</code> if none
	 */
	Integer getCurrentOrdinalIteration(String namedSet);

	/**
	 * @param namedSet name of an iterated set
	 * @return the tuple of the current iteration over this set, <code>null</code> if none
	 */
	ITuple getCurrentTupleIteration(String namedSet);

	/**
	 * Records the current iteration over a named set.
	 *
	 * @param namedSet name of the iterated set
	 * @param ordinal ordinal of the current tuple in the set
	 * @param tuple the current tuple
	 */
	void setCurrentIteration(String namedSet, int ordinal, ITuple tuple);

	/**
	 * @return the ordinal of the current pass, -1 if none
	 */
	int getCurrentPassOrdinal();

	/**
	 * @param passOrdinal the ordinal of the current pass, -1 for none
	 */
	void setCurrentPassOrdinal(int passOrdinal);

	/**
	 * Enters a formula call; fails when {@link #MAX_CALL_STACK_DEPTH} is exceeded.
	 */
	void incrementCallStackDepth();

	/**
	 * Leaves a formula call.
	 */
	void decrementCallStackDepth();

	/**
	 * @param key key of the addon
	 * @param clazz expected type of the addon
	 * @return the addon registered under the key, <code>null</code> if none
	 */
	<T extends IMdxAddon> T getAddon(String key, Class<T> clazz);

	/**
	 * @return the addons registered while planning the query
	 */
	List<? extends IMdxAddon> getAddons();

}
