package com.syvirel.pivot.mdx.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.impl.DateFormatter;
import com.syvirel.fwk.format.impl.NumberFormatter;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IPresentationExpression;
import com.syvirel.pivot.mdx.statement.IStringLiteral;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AExpression;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.Date;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Formats a value with a pattern whose trailing commas each divide numbers by one thousand, e.g.
 * "#,##0,," divides by 1000^2.
 */
public class AnyTypeFormatterPresentationExpression extends AExpression implements IPresentationExpression{

	public static final char COMMA= ',';
	
	public static final int ONE_THOUSAND = 1000;

	@SuppressWarnings("resource")
	static final Logger LOGGER = MessagesCore.getLogger(AnyTypeFormatterPresentationExpression.class);

	/** Pattern of the formatter. */
	protected final String pattern;
	/** Locale used with the formatter. */
	protected final Locale locale;
	/** Formatter built from {@link #pattern} and {@link #locale}     */
	protected IFormatter formatter;
	/** The number of trailing commas of the pattern **/
	protected int thousandFactor;
	/** The name of the measure corresponding to the formatted-value, if this expression is used as a member property */
	protected String measureName;

	/**
	 * Constructor
	 *
	 * @param locale Locale to use.
	 * @param pattern Pattern to parse.
	 * @param measureName The name of the measure corresponding to the formatted-value, if this expression is used as a member property
	 */
		public AnyTypeFormatterPresentationExpression(final Locale locale, final String pattern,String measureName) {
				this.locale = locale;
				this.pattern = pattern;
				// Pattern must be non-null; e.g. "#,##0,," gives factor 2.
				this.thousandFactor = parsePattern(pattern);
				this.measureName = measureName;
		}

		@Override
		public Type getType() {
			return Type.STRING;
		}

		@Override
		public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
			throw new MdxException("Presentation expression can't be visited");
		}

		@Override
		public Object forValue(Object value) {
			if (value == null) {
				return null;
			}
			// The formatter is chosen from the first non-null value's type and then kept for all
			// later values.
			if (formatter == null) {
				if (value instanceof Number){
					// The trailing commas are cut off, e.g. "#,##0,," becomes "#,##0", since the
					// scaling is applied to the value instead.
					formatter = new NumberFormatter(this.locale,pattern.substring(0,pattern.length()-thousandFactor),this.measureName);
				}
				else if (value instanceof Date){
					formatter = new DateFormatter(this.locale,this.pattern);
				}	
			}
			
			if (formatter == null) {
				// Values that are neither numbers nor dates, when no formatter exists yet, are
				// shown with toString().
				return value.toString();
			}
			if (thousandFactor > 0) {
				value = thousandScale((Number)value,thousandFactor);
			}
			return formatter.format(value);
		}

		/**
		 * Get how many times the value has to be scaled by one thousand, in other words the number of trailing commas
		 * @param pattern the non null pattern checked
		 * @return the number of commas
		 */
		protected int parsePattern(String pattern){
			// Walks back from the last character while it is a comma; the count of commas skipped
			// is the factor.
			int i = pattern.length()-1;
			while(pattern.charAt(i)==COMMA){
				i--;
			}
			return pattern.length()-1-i;
		}

		/**
		 * Apply the thousand scaling for the given factor
		 * @param value the Number fetched up
		 * @param thousandFactor the factor 1000^thousandFactor
		 * @return the new value
		 */
		protected Object thousandScale(Number value, int thousandFactor) {
			// Every numeric branch except the zero case returns a double, since Math.pow yields a
			// double.
			if(value instanceof Double){
				double d = value.doubleValue();
				if(Math.abs(d)<(ONE_THOUSAND)*thousandFactor){
					return 0;
				}else {
					return d/Math.pow(ONE_THOUSAND,thousandFactor);
				}
			} else if (value instanceof Float){
				float d = value.floatValue();
				if (Math.abs(d)<(ONE_THOUSAND)*thousandFactor){
					return 0;
				}else {
					return d/Math.pow(ONE_THOUSAND,thousandFactor);
				}	
			} else if (value instanceof Long){
				long d = value.longValue();
				if (Math.abs(d)<(ONE_THOUSAND)*thousandFactor){
					return 0;
				}else {
					return d/Math.pow(ONE_THOUSAND,thousandFactor);
				}			
			} else if(value instanceof Integer){
				int d = value.intValue();
				if (Math.abs(d)<(ONE_THOUSAND)*thousandFactor){
					return 0;
				}else {
					return d/Math.pow(ONE_THOUSAND,thousandFactor);
				}						
			}else {
				// Other Number types are returned unscaled, with only a warning.
				LOGGER.log(Level.WARNING,"The trailing commas have not been applied");
				return value;
			}	
		}

		@Override
		public String toMdx() {
			return Literal.createString(pattern, IStringLiteral.Quotes.SIMPLE).toMdx();
		}

}
