package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.ICalculatedDrillthroughColumn;
import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.fwk.format.IFormatter;

import java.util.Properties;

/**
 * The calculated drillthrough columns that the RETURN clause of a DRILLTHROUGH statement asks for, registered in
 * the extended plugin of {@link ICalculatedDrillthroughColumn} under the keys the statement uses:
 * <code>MemberValueDrillthroughColumn</code>, <code>NameDrillthroughColumn</code> and
 * <code>CaptionDrillthroughColumn</code>. Each is created with its id, the name of its underlying field and its
 * properties.
 */
public class CalculatedDrillthroughColumns {

	/**
	 * Base of the calculated drillthrough columns.
	 */
	public abstract static class ACalculatedDrillthroughColumn implements ICalculatedDrillthroughColumn {

		/** Id of the column */
		protected final String id;

		/** Name of the underlying field */
		protected final String underlyingField;

		/** Properties of the column */
		protected final Properties properties;

		/**
		 * @param id id of the column
		 * @param underlyingField name of the underlying field
		 * @param properties properties of the column, may be <code>null</code>
		 */
		protected ACalculatedDrillthroughColumn(String id, String underlyingField, Properties properties) {
			this.id = id;
			this.underlyingField = underlyingField;
			// A null argument becomes an empty Properties, so subclasses such as
			// CaptionDrillthroughColumn can call properties.get without a null check. A given
			// Properties is kept by reference, so later changes to it are seen by the column.
			this.properties = properties == null ? new Properties() : properties;
		}

		@Override
		public String toString() {
			// The properties are left out of the text.
			return getClass().getSimpleName() + " [id=" + id + ", field=" + underlyingField + "]";
		}
	}

	/**
	 * The value of the underlying field, unchanged.
	 */
	@QuartetExtendedPluginValue(intf = ICalculatedDrillthroughColumn.class, key = MemberValueDrillthroughColumn.PLUGIN_KEY)
	public static class MemberValueDrillthroughColumn extends ACalculatedDrillthroughColumn {

		/** Plugin key */
		public static final String PLUGIN_KEY = "MemberValueDrillthroughColumn";

		/**
		 * @param id id of the column
		 * @param underlyingField name of the underlying field
		 * @param properties properties of the column
		 */
		public MemberValueDrillthroughColumn(String id, String underlyingField, Properties properties) {
			super(id, underlyingField, properties);
		}

		@Override
		public Object evaluate(Object value) {
			// Returned as is, null included.
			return value;
		}
	}

	/**
	 * The name of the member held by the underlying field: the text of the value.
	 */
	@QuartetExtendedPluginValue(intf = ICalculatedDrillthroughColumn.class, key = NameDrillthroughColumn.PLUGIN_KEY)
	public static class NameDrillthroughColumn extends ACalculatedDrillthroughColumn {

		/** Plugin key */
		public static final String PLUGIN_KEY = "NameDrillthroughColumn";

		/**
		 * @param id id of the column
		 * @param underlyingField name of the underlying field
		 * @param properties properties of the column
		 */
		public NameDrillthroughColumn(String id, String underlyingField, Properties properties) {
			super(id, underlyingField, properties);
		}

		@Override
		public Object evaluate(Object value) {
			// String.valueOf would turn null into the text "null"; the check keeps a missing value
			// null instead.
			return value == null ? null : String.valueOf(value);
		}
	}

	/**
	 * The caption of the member held by the underlying field: the value formatted by the formatter given in the
	 * <code>formatter</code> property.
	 */
	@QuartetExtendedPluginValue(intf = ICalculatedDrillthroughColumn.class, key = CaptionDrillthroughColumn.PLUGIN_KEY)
	public static class CaptionDrillthroughColumn extends ACalculatedDrillthroughColumn {

		/** Plugin key */
		public static final String PLUGIN_KEY = "CaptionDrillthroughColumn";

		/** Key of the formatter in the properties */
		public static final String FORMATTER_PROPERTY = "formatter";

		/**
		 * @param id id of the column
		 * @param underlyingField name of the underlying field
		 * @param properties properties of the column, holding its formatter
		 */
		public CaptionDrillthroughColumn(String id, String underlyingField, Properties properties) {
			super(id, underlyingField, properties);
		}

		@Override
		public Object evaluate(Object value) {
			// The formatter must be stored as an IFormatter object. Any other value, including a
			// string, fails the instanceof test.
			final Object formatter = properties.get(FORMATTER_PROPERTY);
			if (formatter instanceof IFormatter) {
				return ((IFormatter) formatter).format(value);
			}
			// With no usable formatter, the caption falls back to the same text as
			// NameDrillthroughColumn gives.
			return value == null ? null : String.valueOf(value);
		}
	}

}
