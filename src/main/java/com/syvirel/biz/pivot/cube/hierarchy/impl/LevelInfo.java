package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.definitions.IField;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.ordering.IComparator;

import java.util.Collections;
import java.util.Map;
import java.util.Properties;

/**
 * The description of a level of a hierarchy.
 */
public class LevelInfo implements ILevelInfo {

	/** The name of the level */
	protected final String name;

	/** The properties of the level */
	protected final Properties properties;

	/** The ordinal of the level in its hierarchy */
	protected final int ordinal;

	/** The field whose values are the discriminators of the members of the level */
	protected final IField field;

	/** The comparator of the members of the level, <code>null</code> for the natural order */
	protected final IComparator<Object> comparator;

	/** How the level classifies its members */
	protected final ClassificationType classificationType;

	/** The kind of the level */
	protected final LevelType levelType;

	/** The properties of the members of the level, by name */
	protected final Map<String, IProperty> memberProperties;

	/** The description of the hierarchy of the level */
	protected final IHierarchyInfo hierarchyInfo;

	/**
	 * @param name the name of the level
	 * @param properties the properties of the level, may be <code>null</code>
	 * @param ordinal the ordinal of the level in its hierarchy, 0 for the top level
	 * @param field the field whose values are the discriminators of the members; its default value
	 *        is the discriminator of the unknown member. May be <code>null</code>
	 * @param comparator the comparator of the members, <code>null</code> for the natural order
	 * @param classificationType how the level classifies its members
	 * @param levelType the kind of the level
	 * @param memberProperties the properties of the members by name, may be <code>null</code>
	 * @param hierarchyInfo the description of the hierarchy of the level
	 */
	@SuppressWarnings("unchecked")
	public LevelInfo(
			String name,
			Properties properties,
			int ordinal,
			IField field,
			IComparator<?> comparator,
			ClassificationType classificationType,
			LevelType levelType,
			Map<String, IProperty> memberProperties,
			IHierarchyInfo hierarchyInfo) {
		this.name = name;
		// A null set of properties becomes an empty one. A given instance is kept, not copied.
		this.properties = null == properties ? new Properties() : properties;
		this.ordinal = ordinal;
		this.field = field;
		// The cast is unchecked and generics are erased. Nothing here checks that the comparator
		// accepts the discriminators of this level, so a mismatch shows up only when members are
		// compared.
		this.comparator = (IComparator<Object>) comparator;
		this.classificationType = classificationType;
		this.levelType = levelType;
		// A null map becomes the immutable empty map. Callers can iterate without a null check,
		// but cannot add to it.
		this.memberProperties = null == memberProperties ? Collections.<String, IProperty>emptyMap() : memberProperties;
		this.hierarchyInfo = hierarchyInfo;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	@Override
	public IHierarchyInfo getHierarchyInfo() {
		return hierarchyInfo;
	}

	@Override
	public ClassificationType getClassificationType() {
		return classificationType;
	}

	@Override
	public LevelType getLevelType() {
		return levelType;
	}

	@Override
	public IComparator<Object> getComparator() {
		// May be null, meaning the members keep their natural order.
		return comparator;
	}

	/**
	 * The unknown member of a level is the one whose discriminator is the default value of the
	 * level field.
	 */
	@Override
	public Object getUnknownMemberDiscriminator() {
		// Without a field there is no unknown member discriminator and null is returned. Null is
		// also returned when the field's default value is null.
		return null == field ? null : field.getDefaultValue();
	}

	@Override
	public Map<String, IProperty> getMemberProperties() {
		return memberProperties;
	}

	/**
	 * @return the properties of the level
	 */
	public Properties getProperties() {
		return properties;
	}

	/**
	 * @return the field whose values are the discriminators of the members of the level
	 */
	public IField getField() {
		return field;
	}

	@Override
	public String toString() {
		return "Level " + name + " (" + ordinal + ", " + classificationType + ", " + levelType + ")";
	}

}
