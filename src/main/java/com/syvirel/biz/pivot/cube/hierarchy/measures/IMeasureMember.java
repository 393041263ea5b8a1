package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.cube.hierarchy.IMember;

/**
 * A measure of a cube: a member of its measure hierarchy.
 */
public interface IMeasureMember extends IMember {

	/**
	 * @return <code>false</code> if the measure is hidden from the queries that list the measures
	 */
	boolean isVisible();

}
