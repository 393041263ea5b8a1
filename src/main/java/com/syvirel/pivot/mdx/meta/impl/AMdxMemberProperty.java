package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.fwk.types.impl.PluginValue;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;

/**
 * Abstract class implementing {@link IMdxMemberProperty}
 */
public abstract class AMdxMemberProperty extends PluginValue implements IMdxMemberProperty {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = -4635871073610641311L;

	/** Dimension */
	protected final IMdxDimension dimension;

	/** Hierarchy */
	protected final IMdxHierarchy hierarchy;

	/** Level */
	protected final IMdxLevel level;

	/**
	 * Constructor where only the name is provided.
	 *
	 * @param name Name of the property
	 */
	public AMdxMemberProperty(String name) {
		this(name, null, null, null);
	}

	/**
	 * Constructor where the name and hierarchy are provided.
	 *
	 * @param name Name of the property
	 * @param h enclosing hierarchy
	 */
	public AMdxMemberProperty(String name, IMdxHierarchy h) {
		// A null hierarchy leaves both dimension and hierarchy null.
		this(name, h != null ? h.getDimension() : null, h, null);
	}

	/**
	 * Constructor where the the name and dimension are provided.
	 *
	 * @param name Name of the property
	 * @param dimension enclosing dimension
	 */
	public AMdxMemberProperty(String name, IMdxDimension dimension) {
		this(name, dimension, null, null);
	}

	/**
	 * Constructor where the name and level are provided.
	 *
	 * @param name Name of the property
	 * @param level enclosing level
	 */
	public AMdxMemberProperty(String name, IMdxLevel level) {
		// Dimension and hierarchy come from the level, and each is null if the level or its
		// hierarchy is null.
		this(name, extractDimension(level), extractHierarchy(level), level);
	}

	/**
	 * Extract the hierarchy of a Level
	 * @param level Level
	 * @return Extracted Hierarchy
	 */
	public static IMdxHierarchy extractHierarchy(IMdxLevel level) {
		return level != null ? level.getHierarchy() : null;
	}

	/**
	 * Extract the dimension of a Level
	 * @param level Level
	 * @return Extracted Dimension
	 */
	public static IMdxDimension extractDimension(IMdxLevel level) {
		if (null != level) {
			IMdxHierarchy hier = level.getHierarchy();

			if (null != hier)
				return hier.getDimension();
			else
				return null;
		}

		return null;
	}

	/**
	 * Constructor
	 * @param name Name of the property
	 * @param dimension enclosing dimension
	 * @param hierarchy enclosing hierarchy
	 * @param level enclosing level
	 */
	protected AMdxMemberProperty(String name,
			IMdxDimension dimension,
			IMdxHierarchy hierarchy,
			IMdxLevel level) {
		super(name);
		this.dimension = dimension;
		this.hierarchy = hierarchy;
		this.level = level;
	}

	@Override
	public IMdxDimension getDimension() {
		return dimension;
	}

	@Override
	public IMdxHierarchy getHierarchy() {
		return hierarchy;
	}

	@Override
	public IMdxLevel getLevel() {
		return level;
	}

	@Override
	public String getName() {
		return name;
	}


	@Override
	public Object getValue(IMdxMember member) {
		// A null member yields null and never reaches _getValue.
		if (null == member) {
			return null;
		}
		// Only when a subclass opts in through isDataMemberAware is a data member replaced by its
		// data member ancestor; the cast requires that member to be an IMdxFixedMember.
		if (isDataMemberAware() && Members.isDataMember(member)) {
			return _getValue(Members.getDataMemberAncestor((IMdxFixedMember) member));
		}
		return _getValue(member);
	}

	/**
	 * Computes the value once getValue has resolved the member; getValue never passes null here.
	 */
	protected abstract Object _getValue(IMdxMember member);

	/**
	 * Check whether the property is aware of the distinction between data members and other fixed members.
	 * If this property implementation differentiates between data members and others, then it should return true.
	 *
	 * For example, a property which returns the value of a data statistic is not defined on calculated members,
	 * only on data members. A property which returns the name of a hierarchy is defined on all members, in particular
	 * calculated members.
	 *
	 * Subclasses should override this method as necessary.
	 *
	 * @return false
	 */
	public boolean isDataMemberAware() {
		return false;
	}

	@Override
	public int hashCode() {
		// The hash covers the same four fields as equals, so equal properties hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((dimension == null) ? 0 : dimension.hashCode());
		result = prime * result + ((hierarchy == null) ? 0 : hierarchy.hashCode());
		result = prime * result + ((level == null) ? 0 : level.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison: two different subclasses with the same name and context are
		// never equal.
		if (getClass() != obj.getClass())
			return false;
		AMdxMemberProperty other = (AMdxMemberProperty) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		if (dimension == null) {
			if (other.dimension != null)
				return false;
		} else if (!dimension.equals(other.dimension))
			return false;
		if (level == null) {
			if (other.level != null)
				return false;
		} else if (!level.equals(other.level))
			return false;
		if (hierarchy == null) {
			if (other.hierarchy != null)
				return false;
		} else if (!hierarchy.equals(other.hierarchy))
			return false;

		return true;
	}

	/**
	 *
	 * Property's qualified name: i.e Dimension.Hierarchy.Level.Property
	 *
	 * @return qualified name
	 */
	@Override
  public String toString() {
		// Without a dimension the plain unquoted name is returned, even when a hierarchy or level
		// is set.
		if (dimension == null) {
			return name;
		}
		final StringBuilder sb = new StringBuilder();
		dimension.appendQuotedName(sb).append('.');
		// Each part that is present is quoted and followed by a dot; a missing hierarchy or level
		// is skipped.
		if (hierarchy != null)
			hierarchy.appendQuotedName(sb).append('.');
		if (level != null)
			level.appendQuotedName(sb).append('.');
		MdxNamingUtil.quoteAndAppend(name, sb);
		return sb.toString();
	}

	public String description() {
		return name;
	}

	@Override
	public Object key() {
		// The key is the name alone, so properties that differ only in context share a key
		// although equals tells them apart.
		return name;
	}

}
