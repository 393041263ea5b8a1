package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IDefaultCellPropertiesHandler;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;

/**
 * Basic implementation of {@link IDefaultCellPropertiesHandler}. Subclasses should override the
 * specific get...Handler() methods related to the needed MdxProperty's.
 */
public abstract class ADefaultCellPropertiesHandler implements IDefaultCellPropertiesHandler {

	// This is the place to declare which cell properties we handle.
	@Override
	public IUserPresentationExpression get(String propName) {
		// Names are matched exactly and case-sensitively, and the first match wins. A null name
		// matches none of them and falls through to getOtherHandler.
		if (MdxCellProperty.BACK_COLOR.getName().equals(propName)) {
			return getBackColorHandler();
		}
		if (MdxCellProperty.FONT_FLAGS.getName().equals(propName)) {
			return getFontFlagsHandler();
		}
		if (MdxCellProperty.FONT_NAME.getName().equals(propName)) {
			return getFontNameHandler();
		}
		if (MdxCellProperty.FONT_SIZE.getName().equals(propName)) {
			return getFontSizeHandler();
		}
		if (MdxCellProperty.FORMAT.getName().equals(propName)) {
			return getFormatHandler();
		}
		if (MdxCellProperty.FORMAT_STRING.getName().equals(propName)) {
			return getFormatStringHandler();
		}
		if (MdxCellProperty.FORMATTED_VALUE.getName().equals(propName)) {
			return getFormattedValueHandler();
		}
		if (MdxCellProperty.FORE_COLOR.getName().equals(propName)) {
			return getForeColorHandler();
		}

		// Any name not listed above, including a standard name spelled differently, ends up here.
		return getOtherHandler(propName);
	}

	/**
	 * Handle any user-defined cell property. Subclasses should override this in order to handle other custom cell
	 * properties added beyond the standard MDX cell properties.
	 */
	protected IUserPresentationExpression getOtherHandler(String propName) {
		// By default unknown properties get no handler at all, unlike the standard ones.
		return null;
	}

	/*
	 * Methods for handling standard MDX cell properties. Subclasses should override these methods in order to provide
	 * custom (or non-null) implementations.
	 */

	protected IUserPresentationExpression getBackColorHandler() {
		// A new handler is built on each call. It calls getBackColor lazily, so overriding
		// getBackColor alone is enough. The default handler is non-null but yields null values.
		return new IUserPresentationExpression() {
			@Override
			public Object forValue(Object value) {
				return getBackColor(value);
			}
		};
	}

	/** Override to provide a non-null value. */
	protected Integer getBackColor(Object cellValue) {
		// Null by default, so the property exists but has no value.
		return null;
	}

	/**
	 * Same pattern as the back color handler. Override getFontFlags rather than this method unless
	 * the handler itself must change.
	 */
	protected IUserPresentationExpression getFontFlagsHandler() {
		return new IUserPresentationExpression() {
			@Override
			public Object forValue(Object value) {
				return getFontFlags(value);
			}
		};
	}

	/** Override to provide a non-null value. */
	protected Integer getFontFlags(Object cellValue) {
		return null;
	}

	protected IUserPresentationExpression getFontNameHandler() {
		return new IUserPresentationExpression() {
			@Override
			public Object forValue(Object value) {
				return getFontName(value);
			}
		};
	}

	/** Override to provide a non-null value. */
	protected String getFontName(Object cellValue) {
		return null;
	}

	protected IUserPresentationExpression getFontSizeHandler() {
		return new IUserPresentationExpression() {
			@Override
			public Object forValue(Object value) {
				return getFontSize(value);
			}
		};
	}

	/** Override to provide a non-null value. */
	protected Integer getFontSize(Object cellValue) {
		return null;
	}

	/**
	 * Format and format string are separate properties, each with its own handler and getter.
	 */
	protected IUserPresentationExpression getFormatHandler() {
		return new IUserPresentationExpression() {
			@Override
			public Object forValue(Object value) {
				return getFormat(value);
			}
		};
	}

	/** Override to provide a non-null value. */
	protected String getFormat(Object cellValue) {
		return null;
	}

	protected IUserPresentationExpression getFormatStringHandler() {
		return new IUserPresentationExpression() {
			@Override
			public Object forValue(Object value) {
				return getFormatString(value);
			}
		};
	}

	/** Override to provide a non-null value. */
	protected String getFormatString(Object cellValue) {
		return null;
	}

	/**
	 * Only receives the raw cell value. Formatting is left entirely to the getFormattedValue
	 * override.
	 */
	protected IUserPresentationExpression getFormattedValueHandler() {
		return new IUserPresentationExpression() {
			@Override
			public Object forValue(Object value) {
				return getFormattedValue(value);
			}
		};
	}

	/** Override to provide a non-null value. */
	protected String getFormattedValue(Object cellValue) {
		return null;
	}

	protected IUserPresentationExpression getForeColorHandler() {
		return new IUserPresentationExpression() {
			@Override
			public Object forValue(Object value) {
				return getForeColor(value);
			}
		};
	}

	/** Override to provide a non-null value. */
	protected Integer getForeColor(Object cellValue) {
		return null;
	}

}
