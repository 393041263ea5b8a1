/*
 * Wraps a formatter as a string-typed presentation expression. forValue returns the formatter's
 * output for a value, while visiting it and writing it as MDX are refused with exceptions.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.fwk.format.IFormatter;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IPresentationExpression;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AExpression;

public class FormatterPresentationExpression extends AExpression implements IPresentationExpression {

	protected final IFormatter formatter;

	public FormatterPresentationExpression(IFormatter formatter) {
		this.formatter = formatter;
	}

	@Override
	public Type getType() {
		return Type.STRING;
	}

	@Override
	public Object forValue(Object value) {
		// The formatter does all of the work; the expression adds nothing to the result.
		return formatter.format(value);
	}

	@Override
	public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
		// It is never part of a parsed statement tree, so any visitor is refused.
		throw new MdxException("Presentation expression can't be visited");
	}

	@Override
	public String toMdx() {
		throw new UnsupportedOperationException();
	}

}
