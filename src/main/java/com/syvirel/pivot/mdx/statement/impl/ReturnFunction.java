package com.syvirel.pivot.mdx.statement.impl;

import com.syvirel.fwk.QuartetExtendedPluginValue;
import com.syvirel.pivot.mdx.statement.IReturnElement;
import com.syvirel.pivot.mdx.statement.IReturnFunction;

/**
 * The standard implementation of {@link IReturnFunction}: a function of the RETURN clause of a
 * DRILLTHROUGH statement, such as <code>Caption([Currency])</code>. The nested classes register it
 * under the names the drillthrough executor knows: Name, Caption and MemberValue.
 */
public class ReturnFunction implements IReturnFunction {

	/** Function name */
	protected final String name;

	/** The field the function applies to, may be <code>null</code> */
	protected final IReturnElement argument;

	/**
	 * Constructor.
	 * @param name function name
	 * @param argument the field the function applies to, may be <code>null</code>
	 */
	public ReturnFunction(String name, IReturnElement argument) {
		this.name = name;
		this.argument = argument;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IReturnElement getArgument() {
		return argument;
	}

	@Override
	public String toMdx() {
		// A null argument gives empty parentheses, e.g. "Caption()". With an argument the result
		// is, e.g., "Caption([Currency])".
		return name + '(' + (null == argument ? "" : argument.toMdx()) + ')';
	}

	@Override
	public String toString() {
		return toMdx();
	}

	/** <code>Name(field)</code>: the name of the member held by the field. */
	@QuartetExtendedPluginValue(intf = IReturnFunction.class, key = "Name")
	public static class NameReturnFunction extends ReturnFunction {

		/**
		 * @param name function name as written, in any case; the function is named "Name"
		 * @param argument the field the function applies to, may be <code>null</code>
		 */
		public NameReturnFunction(String name, IReturnElement argument) {
			// The name as parsed is ignored and the registered spelling is passed instead, so
			// toMdx writes "Name(...)" whatever case was used.
			super("Name", argument);
		}
	}

	/** <code>Caption(field)</code>: the formatted value of the field. */
	@QuartetExtendedPluginValue(intf = IReturnFunction.class, key = "Caption")
	public static class CaptionReturnFunction extends ReturnFunction {

		/**
		 * @param name function name as written, in any case; the function is named "Caption"
		 * @param argument the field the function applies to, may be <code>null</code>
		 */
		public CaptionReturnFunction(String name, IReturnElement argument) {
			// As for Name, the parsed spelling is dropped and "Caption" is always written.
			super("Caption", argument);
		}
	}

	/** <code>MemberValue(field)</code>: the value of the field, unchanged. */
	@QuartetExtendedPluginValue(intf = IReturnFunction.class, key = "MemberValue")
	public static class MemberValueReturnFunction extends ReturnFunction {

		/**
		 * @param name function name as written, in any case; the function is named "MemberValue"
		 * @param argument the field the function applies to, may be <code>null</code>
		 */
		public MemberValueReturnFunction(String name, IReturnElement argument) {
			// As for Name, the parsed spelling is dropped and "MemberValue" is always written.
			super("MemberValue", argument);
		}
	}

}
