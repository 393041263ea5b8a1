package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
 * Function definition for a period-to-date function for which the completing period type (e.g.
 * YEAR) is known in advance. For example, YTD has a known completing period type: YEAR. However,
 * WTD does not: WEEK could be derived from DAY, MONTH or YEAR.
 */
public class FixedPeriodToDateFunctionDefinition extends AAnyToDateFunctionDefinition {

	/**
	 * Level type of the completing period
	 */
	protected final ILevelInfo.LevelType levelType;

	/**
	 * Constructor
	 */
	public FixedPeriodToDateFunctionDefinition(String name, ILevelInfo.LevelType levelType, Type... argTypes) {
		super(name, argTypes);
		this.levelType = levelType;
	}

	@Override
	protected IPair<Collection<IMdxMember>, Collection<IMdxLevel>> populateMembersAndLevels(
			IFunctionCall call, AExpressionExecutor<?> executor) throws MdxException {
		Collection<IMdxMember> endMemberCandidates = null;
		Collection<IMdxLevel> levelCandidates = null;

		// Any argument count other than one takes the end member from the current context on the
		// first time dimension; otherwise it comes from the given member.
		if (call.getArgs().size() != 1) {
			IMdxHierarchy hier = null;
			IMdxLevel qualLevel = null;
			final IMdxDimension timeDim = MdxUtil.getFirstTimeDimension(executor.getContext()
					.getCube());

			if (timeDim == null) {
				throw new MdxException(MessageUtil.formMessage("activepivot-mdx",
						"ERR_NO_TIME_HIERARCHY", new Object[0]));
			}

			// Only the first hierarchy with a level of levelType is used; later hierarchies are
			// ignored.
			for (int i = 0; i < timeDim.getHierarchyCount(); i++) {
				hier = timeDim.getHierarchy(i);
				List<IMdxLevel> levs = getQualifyingLevels(hier);

				if (!levs.isEmpty()) {
					qualLevel = levs.get(0);
					levelCandidates = levs;
					break;
				}
			}

			// No hierarchy of the time dimension has a level of levelType.
			if (qualLevel == null) {
				throw new MdxException(MessageUtil.formMessage("activepivot-mdx",
						"NO_COMMON_HIERARCHIES", new Object[0]));
			}

			// The end member is the current context tuple's member at that hierarchy's position.
			endMemberCandidates = Collections.singletonList(executor.getContext()
					.getTuple()
					.getMember(qualLevel.getHierarchy().getOrdinal()));

		} else {
			endMemberCandidates = executor.executeMember(getFirstArg(call));
			levelCandidates = new ArrayList<IMdxLevel>(endMemberCandidates.size());

			for (IMdxMember endMemCand : endMemberCandidates) {
				final IMdxHierarchy hier = endMemCand.getHierarchy();

				// Members outside a time dimension add no levels but remain end member candidates.
				if (!hier.getHierarchyInfo()
						.getDimensionInfo()
						.getDimensionType()
						.equals(IDimension.DimensionType.TIME)) {
					continue;
				}
				levelCandidates.addAll(getQualifyingLevels(hier));
			}

			// Fails only when no candidate member yields a qualifying level.
			if (levelCandidates.isEmpty()) {
				throw new MdxException(MessageUtil.formMessage("activepivot-mdx",
						"NO_COMMON_HIERARCHIES",
						new Object[] { call }));
			}
		}
		return new Pair<Collection<IMdxMember>, Collection<IMdxLevel>>(endMemberCandidates,
				levelCandidates);
	}

	/**
	 * Gets all levels that allows the derivation of the period-to-date period type.
	 * 
	 * @param givenHier Hierarchy whose levels are examined
	 * @return All levels of the given hierarchy from which the period-to-date period type can be
	 *         derived.
	 */
	protected List<IMdxLevel> getQualifyingLevels(IMdxHierarchy givenHier) {
		// Levels are collected in level index order, so a caller taking element 0 gets the
		// lowest-indexed match.
		List<IMdxLevel> qualifyingLevs = new LinkedList<IMdxLevel>();

		// Collect the qualifying levels
		for (int i = 0; i < givenHier.getLevelCount(); i++) {
			IMdxLevel lev = givenHier.getLevel(i);

			if (lev.getLevelInfo().getLevelType() == levelType) {
				qualifyingLevs.add(lev);
			}
		}
		return qualifyingLevs;
	}
}
