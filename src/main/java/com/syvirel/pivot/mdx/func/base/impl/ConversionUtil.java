package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxException;

/**
 * Utility class for type object conversion.
 *
 */
public class ConversionUtil {

	/**
	 * Empty constructor (private)
	 */
	private ConversionUtil() {
		// Empty
	}
	
	/**
	 * Checks if the given object is a {@link Number}.
	 * 
	 * @param obj
	 * @return The given object cast as a {@link Number}, or {@code null} if it
	 *         is not a {@link Number}.
	 */
	public static Number asNumber(Object obj) {
		// Non-numbers and null both give null, so callers cannot tell a missing value from one of
		// the wrong type.
		return obj != null && obj instanceof Number ? (Number) obj : null;
	}
	
	/**
	 * Checks if the given object is a {@link Number}.
	 * 
	 * @param obj
	 * @return The given object cast as a {@link Number}, or throws an
	 *         {@link MdxException} if the given argument is not {@code null}
	 *         and not a {@link Number}
	 * @throws MdxException
	 *             if the given argument is not {@code null}
	 *             and not a {@link Number}
	 */
	public static Number toNumber(Object obj) throws MdxException {
		// null passes through without error. Only a non-null value that is not a Number throws,
		// and the message gets its class, the expected class and the value.
		if (obj == null) {
			return null;
		} else if (obj instanceof Number) {
			return (Number) obj;
		} else {
			throw new MdxException(MessageUtil.formMessage("activepivot-mdx",
					"ERR_UNEXPECTED_OBJECT_TYPE",
					new Object[] {obj.getClass(), Number.class, obj}));
		}
	}
	
}
