/*
 * Supplies fixed cell property defaults: Verdana at size 24, font flags 0, the "Standard" format
 * and format string, and no back color handler.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IDefaultCellPropertiesHandler;
import com.syvirel.pivot.mdx.MdxException;

/**
 * Cell properties handler returning standard default values for every property.
 */
public class DefaultCellPropertiesHandler extends ADefaultCellPropertiesHandler {
	
	/** Useful constants */
	protected static final String STANDARD = "Standard";
	protected static final String VERDANA = "Verdana";
	protected static final Integer ZERO = new Integer(0);
	protected static final Integer TWENTY_FOUR = new Integer(24);

	@Override
	protected IDefaultCellPropertiesHandler.IUserPresentationExpression getBackColorHandler() {
		return null;
	}

	@Override
	protected Integer getFontFlags(Object cellValue) {
		return ZERO;
	}

	@Override
	protected String getFontName(Object cellValue) {
		return VERDANA;
	}

	@Override
	protected Integer getFontSize(Object cellValue) {
		return TWENTY_FOUR;
	}

	@Override
	protected String getFormat(Object cellValue) {
		return STANDARD;
	}

	@Override
	protected String getFormatString(Object cellValue) {
		return STANDARD;
	}

	@Override
	protected String getFormattedValue(Object cellValue) {
		// A null value has no formatted text. An MdxException is shown with its message, so a
		// failure with message "x" renders as Error(x). Every other value uses its toString.
		if(cellValue == null) {
			return null;
		}
		else if(cellValue instanceof MdxException) {
			return "Error(" + ((MdxException) cellValue).getMessage() + ')';
		}
		else {
			// Default formatting is to call toString().
			return cellValue.toString();
		}
	}
}
