package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.impl.OlapElementLookup;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.statement.IIdentifier;

import java.util.List;

/**
 * Default implementation of {@link IMdxHierarchy}
 */
public class MdxHierarchy extends AMdxOlapElement implements IMdxHierarchy {

	/**
	 * The literal text "null" is the name used when a non-measure hierarchy has no ALL level.
	 */
	private static final String DEFAULT_EMPTY_SLICING_DISCIMINATOR = "null";
	
	protected final IMdxCube cube;
	protected final IHierarchyInfo info;
	protected final int ordinal;
	protected final MdxLevel[] levels;
	protected final List<List<IIdentifier>> defaultMembers;
	
	/**
	 * The cache is filled lazily. Concurrent first calls may each resolve it, and the last write
	 * wins. A null result is not cached, so it is resolved again on every call.
	 */
	protected volatile IMdxMember defaultMember;
	protected IMdxDimension dimension;
	
	/**
	 * @param cube the cube this hierarchy belongs to
	 * @param info the {@link IHierarchyInfo} associated to this hierarchy
	 * @param levelInfos a list of {@link ILevelInfo}s associated to this hierarchy
	 * (only the first one is used for measure hierarchies)
	 * @param defaultMembers the resolved list of default members as {@link IIdentifier} fragments
	 */
	public MdxHierarchy(IMdxCube cube, IHierarchyInfo info, List<ILevelInfo> levelInfos, List<List<IIdentifier>> defaultMembers) {
		super(info.getName());
		this.info = info;
		this.ordinal = this.info.getOrdinal();
		this.cube = cube;
		
		// An axis hierarchy gets one MdxLevel per level info, in list order.
		if (!HierarchiesUtil.isMeasureHierarchy(this.info)) {
			// axis hierarchy
			this.levels = new MdxLevel[levelInfos.size()];
			
			int levelIdx = 0;
			for (ILevelInfo level: levelInfos) {
				levels[levelIdx++] = new MdxLevel(this, level);
			}
		} else {
			// measure hierarchy
			ILevelInfo level = levelInfos.get(0);
			assert level.getOrdinal() >= 0 : "Invalid level ordinal the measure hierarchy: " + level.getOrdinal();
			levels = new MdxLevel[1];
			levels[0] = new MdxLevel(this, level);
		}
		
		this.defaultMembers = defaultMembers;
	}

	@Override
	public IMdxCube getCube() {
		return cube;
	}

	@Override
	public IMdxDimension getDimension() {
		return this.dimension;
	}

	public void setDimension(IMdxDimension dimension) {
		this.dimension = dimension;
	}

	@Override
	public int getOrdinal() {
		return this.ordinal;
	}

	@Override
	public int getLevelCount() {
		return this.levels.length;
	}
	
	@Override
	public MdxLevel getLevel(int i) {
		return levels[i];
	}
	
	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return this.info;
	}

	@Override
	public IMdxMember getDefaultMember() {
		if (null == defaultMember) {
			defaultMember = resolveDefaultMember();
		}
		return defaultMember;
	}
	
	@Override
	public IMdxMember resolveDefaultMember() {
		// use the first default member that resolves to a member
		if (null != defaultMembers) {
			for (List<IIdentifier> member: defaultMembers) {
				// Identifiers that resolve to nothing, or to an element that is not a member, are
				// skipped.
				IMdxOlapElement element = OlapElementLookup.get(this, member, 0);
				if (element instanceof IMdxMember) {
					return (IMdxMember) element;
				}
			}
		}
		// if none of them resolves use some fallback
		Object fallBack = getDefaultDiscriminatorFallback();
		if (null == fallBack) {
			return null;
		} else {
			// The fallback discriminator is looked up as a member, which may still yield null.
			return cube.lookupPivotMember(this, fallBack);
		}
	}

	protected Object getDefaultDiscriminatorFallback() {
		
		List<? extends IMember> members = cube.retrieveMembers(this, 0);
		// With no members at level 0 there is no fallback, and the default member resolves to
		// null.
		if (members.isEmpty()) {
			return null;
		} else if (MdxUtil.isMeasureHierarchy(this)) {
			// Prefer to use "contributors.COUNT"
			for (IMember m : members) {
				if ("contributors.COUNT".equals(m.getName())) {
					return m.getName();
				}
			}
			// Or take the first member
			return members.get(0).getName();
		} else {
			// Default member: the first member of the first level
			return ((IAxisMember)members.get(0)).getDiscriminator();
		}
		
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hash and equality use only the ordinal and the class.
		result = prime * result + ordinal;
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MdxHierarchy other = (MdxHierarchy) obj;
		if (ordinal != other.ordinal)
			return false;
		return true;
	}
	
	public String getDefaultMemberNameWhenEmpty() {
		if (MdxUtil.isMeasureHierarchy(this)) {
			// Use the fallback measure name, or "null" when there is no measure
			return String.valueOf(getDefaultDiscriminatorFallback());
		} else {
			// level flagged "ALL" -> use this name
			if (levels[0].getLevelInfo().getClassificationType() == ILevelInfo.ClassificationType.ALL) {
				return "AllMember";
			} else {
				return DEFAULT_EMPTY_SLICING_DISCIMINATOR;
			}
		}
	}
}
