package com.syvirel.pivot.mdx.eval;

import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * A tuple: one member per hierarchy of its dimensionality. Two tuples with the same members are equal.
 */
public interface ITuple extends IHasDimensionality {

	/**
	 * @param index index of the hierarchy
	 * @return the member of the tuple on that hierarchy
	 */
	IMdxMember getMember(int index);

	/**
	 * @return <code>true</code> if one of the members is a range
	 */
	boolean isRange();

	/**
	 * @return a new array holding the members of the tuple
	 */
	IMdxMember[] arrayCopy();

	/**
	 * @return an immutable tuple with the current members of this tuple
	 */
	ITuple clone();

}
