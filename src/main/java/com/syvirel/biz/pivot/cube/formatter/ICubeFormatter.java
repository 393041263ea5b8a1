package com.syvirel.biz.pivot.cube.formatter;

import com.syvirel.fwk.format.IFormatter;

import java.util.Locale;
import java.util.Map;

/**
 * Gives the captions of the elements of a cube.
 */
public interface ICubeFormatter {

	/**
	 * @return the formatters of the cube, indexed by the unique name of the level or measure they
	 *         format
	 */
	Map<String, IFormatter> getFormatters();

	/**
	 * @param dimension the name of the dimension of the member
	 * @param hierarchy the name of the hierarchy of the member
	 * @param level the name of the level of the member
	 * @param member the name of the calculated member
	 * @return the caption of the calculated member
	 */
	String getCalculatedMemberCaption(String dimension, String hierarchy, String level, String member);

	/**
	 * @return the captions of the measures, by measure name
	 */
	Map<String, String> getMeasureCaptions();

	/**
	 * @return the locale of the captions and formatted values
	 */
	Locale getLocale();

}
