// Stand-in for the cube server: the measure hierarchy of a stand-in cube (its measures summed, plus contributors.COUNT).
package com.syvirel.stub;

import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.impl.DimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.impl.LevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.AggregatedMeasure;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The measure hierarchy (ordinal 0) of a stand-in cube: one level holding a SUM measure per
 * numeric column of the fact file, and <code>contributors.COUNT</code>. It is the same in every
 * version.
 */
public class StandInMeasures implements IMeasureHierarchy, IMultiVersionHierarchy {

	/** The name of the measure that counts the facts */
	public static final String COUNT = AggregatedMeasure.NATIVE_MEASURES_NAMES.get(0);

	/** The description of the hierarchy */
	protected final IHierarchyInfo info;

	/** The single level */
	protected final ILevel level;

	/** The measures, the count last */
	protected final List<IMember> measures = new ArrayList<IMember>();

	/**
	 * @param fields the numeric columns of the facts, each summed by a measure
	 */
	public StandInMeasures(List<String> fields) {
		info = new HierarchyInfo("Measures", null, 0, null, true,
				new DimensionInfo("Measures", null, 0, null, true, IDimension.DimensionType.REGULAR));
		final ILevelInfo levelInfo = new LevelInfo("Measures", null, 0, null, new NaturalOrderComparator(),
				ILevelInfo.ClassificationType.NO_CLASSIFICATION, ILevelInfo.LevelType.REGULAR, null, info);
		level = new ILevel() {

			@Override
			public String getName() {
				return levelInfo.getName();
			}

			@Override
			public ILevelInfo getLevelInfo() {
				return levelInfo;
			}
		};
		for (String f : fields) {
			measures.add(new AggregatedMeasure(f, "SUM", true));
		}
		measures.add(new AggregatedMeasure("contributors", "COUNT", true));
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return info;
	}

	@Override
	public int getOrdinal() {
		return 0;
	}

	@Override
	public List<? extends ILevel> getLevels() {
		return Collections.singletonList(level);
	}

	@Override
	public List<IMember> retrieveMembers(int levelOrdinal) {
		return levelOrdinal == 0 ? Collections.unmodifiableList(measures) : Collections.<IMember>emptyList();
	}

	@Override
	public List<? extends IMeasureMember> retrieveMembers(Object[] path) {
		final List<IMeasureMember> result = new ArrayList<IMeasureMember>();
		for (IMember m : measures) {
			if (null != path && path.length == 1 && (null == path[0] || path[0].equals(m.getName()))) {
				result.add((IMeasureMember) m);
			}
		}
		return result;
	}

	@Override
	public IHierarchy getRange(long fromEpochId, long toEpochId) {
		return this;
	}

	@Override
	public String toString() {
		return "Measures " + measures;
	}

}
