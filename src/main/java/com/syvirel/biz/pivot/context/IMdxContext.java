package com.syvirel.biz.pivot.context;

import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;

import java.util.List;
import java.util.Map;

/**
 * The MDX context: the MDX settings of a cube (case sensitivity, limits, default members, formatters, ...) and the
 * calculated members, named sets and KPIs that the queries see, all stored as string entries.
 * <p>
 * Calculated members are stored under <code>member.&lt;key&gt;.&lt;property&gt;</code>, named sets under
 * <code>set.&lt;key&gt;.&lt;property&gt;</code> and KPIs under <code>kpi.&lt;name&gt;.&lt;property&gt;</code>.
 */
public interface IMdxContext extends IContextValue, Map<String, String> {

	/**
	 * Narrowed return type, so that a copy can be used as an IMdxContext, and so as its map of
	 * string entries, with no cast. Implementations must return an IMdxContext here, not just any
	 * IContextValue, or callers of this method would get the wrong type.
	 */
	@Override
	IMdxContext clone();

	/**
	 * @return the calculated members defined in this context
	 */
	List<ICalculatedMemberDescription> getCalculatedMembers();

	/**
	 * @return the named sets defined in this context
	 */
	List<INamedSetDescription> getNamedSets();

	/**
	 * @return the KPIs defined in this context
	 */
	List<IKpiDescription> getKpis();

	/**
	 * @param name the name of a KPI
	 * @return the KPI of that name, <code>null</code> if none
	 */
	IKpiDescription getKpi(String name);

	/**
	 * @return for each hierarchy unique name, the unique names of its default member(s)
	 */
	Map<String, List<String>> getDefaultMembers();

	/**
	 * @return the sorted indices of the axes whose grand totals are hidden, <code>null</code> if none
	 */
	int[] getHiddenGrandTotals();

	/**
	 * @return the aliases of the measures, by measure name
	 */
	Map<String, String> getMeasureAliases();

}
