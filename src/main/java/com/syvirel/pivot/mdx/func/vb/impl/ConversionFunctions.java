package com.syvirel.pivot.mdx.func.vb.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.ConversionUtil;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Conversion Functions
 *
 */
public class ConversionFunctions {

	/**
	 * Base class for all XXXFunction base class, the functions used to convert values to one data type.
	 *
	 * @param <R> The conversion function return type
	 */
	public abstract static class AConversionFunction<R> extends AFixedFunction {

		/** serialVersionUID */
		private static final long serialVersionUID = -4695513811153421952L;

		/** The conversion function return type */
		protected final Type resultType;

		/**
		 * Constructor
		 * @param name The function name
		 * @param resultType The conversion function return type
		 */
		public AConversionFunction(String name, Type resultType) {
			// Single-argument form, which accepts a value of any type.
			this(name, resultType, Type.VALUE);
		}
		

		/**
		 * Constructor
		 * @param name The function name
		 * @param resultType The function type of the function
		 * @param argType The type of the arguments accepted by the function
		 */
		public AConversionFunction(String name, Type resultType, Type argType) {
			super(name, FunctionCategory.Value, Syntax.Function, resultType, argType);
			this.resultType = resultType;
		}

		/**
		 * Converts an object to a given data type
		 * @param from The object to convert
		 * @return The converted object
		 * @throws MdxException
		 */
		protected abstract R convert(Object from) throws MdxException;

		/**
		 * {@inheritDoc}
		 */
		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// Null here covers both a non-literal argument and a null literal. Either case falls
			// back to normal resolution, and conversion then happens at evaluation.
			Object v = FunctionUtil.asLiteralScalar(arguments.get(0));
			if (null != v) {
				try {
					// The literal takes the declared result type, not the runtime class of the
					// converted object.
					return Literal.createScalar(resultType, convert(v));
				} catch (MdxException e) {
					// Ignore: Conversion may not be possible if the constant is not compatible with target format.
					//         even though theoretically this could be detected at resolution time, we can still make
					//         sure that possibility of such exceptions at evaluation time is handled correctly.
				}
			}
			return super.resolve(arguments, resolver);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

			// Reset optimization execution flags
			((IPlanContext) planner.getContext()).clearOptimizationExecutionFlags();

				// Plan evaluation
				Set<Object> result = null;
				// Every planned value is converted, and equal results collapse in the set. An
				// empty planned collection returns null.
				for (Object v : planner.planValue(getFirstArg(call))) {
					if (v == null) {
						// A single null input makes the whole plan the null singleton.
						return FunctionUtil.NULL_SINGLETON_COLLEC;
					}
					if (null == result) {
						result = new HashSet<>(1);
					}
					try {
						result.add(convert(v));
					} catch (MdxException e) {
						// A failed conversion during planning yields the null singleton instead of
						// an error, while the same input at evaluation throws.
						return FunctionUtil.NULL_SINGLETON_COLLEC;
					}
				}

			return result;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public R evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {

				// Reset optimization execution flags
				((IEvaluationContext) evaluator.getContext()).clearOptimizationExecutionFlags();

				// Evaluate argument
				Object v = evaluator.evaluateValue(getFirstArg(call));

			// Unlike planning, conversion failures propagate to the caller here.
			return convert(v);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public <T extends IExpressionDependency> T computeDependency(IFunctionCall call, IExpressionDependencyVisitor<T> visitor) throws MdxException {
			return visitor.evalAsValue(visitor.visitNthArg(call, 0));
		}

	}

	/**
	 * CInt
	 * <p>
	 * Converts any value to <code>Integer</code>.
	 *
	 */
	public static class CIntFunction extends AConversionFunction<Integer> {

		/** serialVersionUID */
		private static final long serialVersionUID = -1840142920904536823L;

		/**
		 * Constructor
		 */
		public CIntFunction() {
			super("CInt", Type.NUMERIC);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Integer convert(Object from) throws MdxException {
			if (from == null) {
				return null;
			}
			if (from.getClass() == Integer.class) {
				return (Integer) from;
			}
			if (from instanceof Number) {
				// intValue truncates toward zero, so 3.9 becomes 3 and -3.9 becomes -3.
				return ((Number) from).intValue();
			}
			try {
				// Any other value is parsed from its string form. Decimal text such as "3.0" or
				// surrounding spaces fail and surface as MdxException.
				return Integer.parseInt(String.valueOf(from));
			} catch (Exception e) {
				throw new MdxException("Cannot convert value " + from + " to integer", e);
			}
		}

	}

	/**
	 * CLng
	 * <p>
	 * Converts any value to <code>Long</code>.
	 *
	 */
	public static class CLngFunction extends AConversionFunction<Long> {

		/** serialVersionUID */
		private static final long serialVersionUID = 8800316419418462253L;

		/**
		 * Constructor
		 */
		public CLngFunction() {
			super("Clng", Type.NUMERIC);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Long convert(Object from) throws MdxException {
			if (from == null) {
				return null;
			}
			if (from.getClass() == Long.class) {
				return (Long) from;
			}
			if (from instanceof Number) {
				// longValue truncates toward zero, the same way as CInt.
				return ((Number) from).longValue();
			}
			try {
				// parseLong also rejects decimal text and surrounding spaces.
				return Long.parseLong(String.valueOf(from));
			} catch (Exception e) {
				throw new MdxException("Cannot convert value " + from + " to long", e);
			}
		}

	}

	/**
	 * CStr
	 * <p>
	 * Converts any value to <code>String</code>.
	 *
	 */
	public static class CStrFunction extends AConversionFunction<String> {

		/** serialVersionUID */
		private static final long serialVersionUID = -970825678199538592L;

		/**
		 * Constructor
		 */
		public CStrFunction() {
			super("CStr", Type.STRING);
 		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected String convert(Object from) throws MdxException {
			// Never fails. A null argument becomes the text "null".
			return String.valueOf(from);
		}
	}

	/**
	 * CDate
	 * <p>
	 * Converts any value to <code>Date</code>.
	 *
	 */
	public static class CDateFunction extends AConversionFunction<Date> {

		/** Serial Version UID */
		private static final long serialVersionUID = -4597381685160407962L;

		/**
		 * Constructor
		 */
		public CDateFunction() {
			super("CDate", Type.VALUE);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		protected Date convert(Object from) throws MdxException {
			// Null and unparseable input throw here, unlike CInt and CLng, which return null for
			// null.
			return DateHelper.convert(from);
		}


	}

	/**
	 * Day
	 * <p>
	 * Extracts the day part of a date expression.
	 * Returns an Integer between 1 and 31 inclusively.
	 *
	 */
	public static class DayFunction extends AConversionFunction<Integer> {

		/** Serial Version UID */
		private static final long serialVersionUID = 4858117126658111365L;

		/**
		 * Default constructor
		 */
		public DayFunction() {
			super("Day", Type.NUMERIC);
		}

		@Override
		protected Integer convert(Object from) throws MdxException {
			Date date=DateHelper.convert(from);
			// Calendar.getInstance uses the default time zone, so the extracted day can differ
			// between JVMs for the same instant.
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return cal.get(Calendar.DAY_OF_MONTH);
		}

	}

	/**
	 * Month
	 * <p>
	 * Extracts the month part of a date expression.
	 * Returns an Integer between 1 and 12 inclusively.
	 *
	 */
	public static class MonthFunction extends AConversionFunction<Integer> {

		/** Serial Version UID */
		private static final long serialVersionUID = -6128539852909739001L;

		/**
		 * Default constructor
		 */
		public MonthFunction() {
			super("Month", Type.NUMERIC);
		}

		@Override
		protected Integer convert(Object from) throws MdxException {
			Date date=DateHelper.convert(from);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			// Calendar.MONTH is zero-based, hence the +1: January is 0 and comes out as 1.
			return cal.get(Calendar.MONTH)+1;
		}

	}

	/**
	 * Year
	 * <p>
	 * Extracts the year part of a date expression.
	 *
	 */
	public static class YearFunction extends AConversionFunction<Integer> {

		/** Serial Version UID */
		private static final long serialVersionUID = -4090762127015240625L;

		/**
		 * Default constructor
		 */
		public YearFunction() {
			super("Year", Type.NUMERIC);
		}

		@Override
		protected Integer convert(Object from) throws MdxException {
			Date date=DateHelper.convert(from);
			Calendar cal = Calendar.getInstance();
			cal.setTime(date);
			return cal.get(Calendar.YEAR);
		}

	}

	/**
	 * Weekday
	 * <p>
	 * Returns an Integer number representing the day of the week of an input date.
	 * The number is between 1 and 7, inclusively if the first day of the week is 1.
	 * <h4>Invocation</h4>
	 * <b><code>Weekday(<b>Date, <i>[firstDayOfWeek=1]</i></b>)</code></b>
	 * <ul>
	 * <li><b>Weekday</b>: function invocation.
	 * <li><b>Date</b>: date to compute its day of week.
	 * <li><b><i>[firstDayOfWeek=1]</i></b>: eventual first day of week.</li>
	 * </ul>
	 *
	 */
	public static class WeekdayFunction extends AFunction {

		/** Serial Version UID */
		private static final long serialVersionUID = 907450966968423568L;

		/**
		 * Default constructor.
		 */
		public WeekdayFunction() {
			super("Weekday");
			// This single definition serves both the one-argument and the two-argument call forms.
			registerDefinition(new WeekdayDefinition());
		}

		/**
		 * Weekday Function Definition.
		 */
		public static class WeekdayDefinition extends ASingleOptionalArgFunctionDefinition {

			/**
			 * Constructor.
			 */
			public WeekdayDefinition() {
				// A date value, followed by an optional numeric first day of week.
				super("Weekday", FunctionCategory.Value, Syntax.Function,  Type.NUMERIC, Type.VALUE, Type.NUMERIC);
			}

			@Override
			public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

				// Arguments are planned for their own sake only. The result is always the null
				// singleton, so no constant is produced at planning.
				planner.planValue(getFirstArg(call));
				if (call.getArgs().size() > 1) {
					planner.planNumeric(getSecondArg(call));
				}

				return FunctionUtil.NULL_SINGLETON_COLLEC;
			}

			@Override
			public Integer evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
				if (call.getArgs().size() == 1) {
					return compute(evaluator.evaluateValue(getFirstArg(call)));
				} else {
					return compute(evaluator.evaluateValue(getFirstArg(call)), evaluator.evaluateNumeric(getSecondArg(call)));
				}
			}

			@Override
			public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
					IExpressionDependencyVisitor<R> visitor) throws MdxException {
				if (call.getArgs().size() == 1) {
					return visitor.evalAsValue(visitor.visitNthArg(call, 0));
				} else {
					return visitor.union(visitor.evalAsValue(visitor.visitNthArg(call, 0)), visitor.evalAsValue(visitor.visitNthArg(call, 1)));
				}
			}

			protected Integer compute(Object from) throws MdxException {
				// With shift 1 the result equals Calendar.DAY_OF_WEEK: Sunday is 1 and Saturday is
				// 7.
				return compute(from, 1 /* Default shift */);
			}

			protected Integer compute(Object from, Object shift) throws MdxException {
				// A shift that is not a number makes the result null instead of raising an error.
				Number number = ConversionUtil.asNumber(shift);
				if (number != null) {
					int firstDayOfWeek = number.intValue();

					Date date=DateHelper.convert(from);
					java.util.Calendar cal = Calendar.getInstance();
					cal.setTime(date);
					// Example: Wednesday has DAY_OF_WEEK 4, so with firstDayOfWeek 2 the result is
					// 4 - 1 = 3. Sunday (1) gives 0, which wraps to 7. Only one +7 wrap is
					// applied, so results stay within 1..7 only for firstDayOfWeek 1 to 7.
					int res=cal.get(Calendar.DAY_OF_WEEK)-(firstDayOfWeek-1);
					return res>0? res : res+7;
				} else {
					// Return null (Ignore not a number element)
					return null;
				}
			}
		}

	}


	/**
	 * Dates helper class.
	 * Contains methods for adding/subtracting to dates, and computing differences between them.
	 *
	 */
	public static class DateHelper {
		/** Private constructor */
		private DateHelper() {}

		/**
		 * Defines the time of the specified date, keeping its year, month, and day values.
		 * @param date The input date.
		 * @param hourOfDay The hour of the day
		 * @param minute The minute of the hour
		 * @param second The second of the minute
		 * @param millisecond The millisecond of the second
		 * @return The new date with the same year, month and day values as date, and the specified time
		 */
		public static final Date setTime(Date date, int hourOfDay, int minute, int second, int millisecond) {
			// The date fields of the input are kept as the default time zone sees them.
			Calendar now = Calendar.getInstance();
			now.setTime(date);
			now.set(Calendar.HOUR_OF_DAY, hourOfDay);
			now.set(Calendar.MINUTE, minute);
			now.set(Calendar.SECOND, second);
			now.set(Calendar.MILLISECOND, millisecond);
			return now.getTime();
		}

		/**
		 * Transforms a string into a date.
		 */
		public static class DateTransformer implements Function<String, Date> {
			/** date format */
			protected final DateFormat df;

			/**
			 * Constructor
			 * @param df date format
			 */
			public DateTransformer(DateFormat df) {
				this.df = df;
			}
			@Override
			public Date apply(String input) {
				try {
					// parse(String) may stop before the end of the input, so trailing text after a
					// valid prefix is accepted.
					return df.parse(input);
				} catch (ParseException e) {
					// Null tells convert to try the next format.
					return null;
				}
			}
		}
		/** date formatters */
		protected final static ThreadLocal<Function<String, Date>>[] dateFormatters = new ThreadLocal[] {
				// try with time first, then without, with default formats and shorter ones.
				ThreadLocal.withInitial(() -> new DateTransformer(DateFormat.getDateTimeInstance())),
				ThreadLocal.withInitial(() -> new DateTransformer(DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT))),
				ThreadLocal.withInitial(() -> new DateTransformer(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM))),
				ThreadLocal.withInitial(() -> new DateTransformer(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT))),
				ThreadLocal.withInitial(() -> new DateTransformer(DateFormat.getDateInstance(DateFormat.SHORT))),
				ThreadLocal.withInitial(() -> new DateTransformer(DateFormat.getDateInstance())),
				// Time only, with and without short format.
				new ThreadLocal<Function<String, Date>>() {
					protected Function<String, Date> initialValue() {
						return new DateTransformer(DateFormat.getTimeInstance()) {
							public Date apply(String input) {
								Date date = super.apply(input);
								if (date == null) {
									return null;
								}
								
								Calendar cal = java.util.Calendar.getInstance();
								cal.setTime(date);
								// The parsed time is moved onto today's date, and milliseconds are
								// reset to 0.
								return setTime(java.util.Calendar.getInstance().getTime(),
										cal.get(java.util.Calendar.HOUR_OF_DAY),
										cal.get(java.util.Calendar.MINUTE),
										cal.get(java.util.Calendar.SECOND),
										0);
							}
						};
					};
				},
				new ThreadLocal<Function<String, Date>>() {
					protected Function<String, Date> initialValue() {
						return new DateTransformer(DateFormat.getTimeInstance(DateFormat.SHORT)) {
							public Date apply(String input) {
								Date date = super.apply(input);
								if (date == null) {
									return null;
								}
								Calendar cal = java.util.Calendar.getInstance();
								cal.setTime(date);
								// The short time format carries no seconds, so seconds are zeroed
								// as well.
								return setTime(java.util.Calendar.getInstance().getTime(),
										cal.get(java.util.Calendar.HOUR_OF_DAY),
										cal.get(java.util.Calendar.MINUTE),
										0,
										0);
							}
						};
					};
				},
				ThreadLocal.withInitial(() -> new DateTransformer(new SimpleDateFormat("yyyy-MM-dd")))
		};

		/**
		 * @param from Object to convert in date
		 * @return Converted object
		 * @throws MdxException
		 */
		public static Date convert(Object from) throws MdxException {
			if(from==null)
				throw new MdxException("Cannot convert null to " + Date.class.getName());
			if(from instanceof java.util.Date) {
				return (Date)from;
			} else if (from instanceof Number) {
				// Excel date (a distance after December, 30th of 1899)
				Calendar cal = java.util.Calendar.getInstance();
				// The result is midnight in the default time zone. The fractional part of the
				// number is dropped by intValue, so 1.75 adds one day.
				cal.set(1899, Calendar.DECEMBER, 30, 0, 0, 0);
				// Setting the six fields does not clear milliseconds, so the current instant's
				// milliseconds are removed here.
				cal.set(Calendar.MILLISECOND, 0);
				cal.add(Calendar.DAY_OF_YEAR, ((Number) from).intValue());
				return cal.getTime();
			} else if (from instanceof IEpoch) {
				// Date(long) reads the timestamp as milliseconds since the epoch.
				return new Date(((IEpoch) from).getTimestamp());
			} else {
				String str=String.valueOf(from);
				// Formats are tried in array order and the first successful parse wins. All but
				// the last use the default locale's patterns.
				for(int i=0;i<dateFormatters.length;++i)
				{
					// Each thread gets its own formatter instance, since DateFormat is not safe
					// for concurrent use.
					Date d=dateFormatters[i].get().apply(str);
					if(d!=null)
						return d;
				}
				// Reached only when every formatter returned null.
				throw new MdxException("Cannot convert value " + from + " to " + Date.class.getName());
			}
		}

		/** time units allowed for DateAdd and DiffDates */
		public static final Set<String> TIME_UNITS=new HashSet<>(Arrays.asList("ms","s","n","h","d","ww","w","m","q","y"));

		/**
		 * @param unit Time unit to use for the shift
		 * @param offset Shift value
		 * @param date Target date
		 * @return The shifted date.
		 * @throws MdxException
		 */
		public static Date add(String unit,Number offset,Object date) throws MdxException {
			Date d=convert(date);
			Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(d);
			// Only the first character selects the unit, except for "ms", so "ww" behaves as "w". An empty or null
			// unit fails at charAt, after the date has already been converted.
			switch(unit.charAt(0))
			{
				case 'd': cal.add(Calendar.DAY_OF_YEAR, offset.intValue()); return cal.getTime();
				case 'h': cal.add(Calendar.HOUR_OF_DAY, offset.intValue()); return cal.getTime();
				// Adding months clamps the day, so one month after the 31st lands on the last day
				// of a shorter month.
				case 'm':
					if ("ms".equals(unit)) { cal.add(Calendar.MILLISECOND, offset.intValue()); return cal.getTime(); }
					cal.add(Calendar.MONTH, offset.intValue()); return cal.getTime();
				case 'n': cal.add(Calendar.MINUTE, offset.intValue()); return cal.getTime();
				// A quarter is three months, so an offset of 2 adds 6 months.
				case 'q': cal.add(Calendar.MONTH, 3 * offset.intValue()); return cal.getTime();
				case 's': cal.add(Calendar.SECOND, offset.intValue()); return cal.getTime();
				case 'w': cal.add(Calendar.WEEK_OF_YEAR, offset.intValue()); return cal.getTime();
				case 'y': cal.add(Calendar.YEAR, offset.intValue()); return cal.getTime();
				default: throw new IllegalArgumentException("Wrong unit: " + unit + ". Value must be in " + TIME_UNITS);
			}
		}

		/**
		 * @param unit Unit with which to run the time difference
		 * @param startDate Start date
		 * @param endDate End date
		 * @return The number of unit between both dates
		 * @throws MdxException
		 */
		public static long diff(String unit,Object startDate,Object endDate) throws MdxException {
			// Every unit gives a negative result when endDate precedes startDate.
			Date d1=convert(startDate);
			Date d2=convert(endDate);
			Calendar reference = java.util.Calendar.getInstance();
			reference.setTime(d2);
			Calendar cal = java.util.Calendar.getInstance();
			cal.setTime(d1);

			// Unlike add, the whole unit string must match here, so "ms" and "ww" are distinct
			// units.
			switch(unit)
			{
				// Millisecond-based units truncate toward zero: 36 hours gives 1 day and -36 hours
				// gives -1.
				case "d": return TimeUnit.MILLISECONDS.toDays(reference.getTimeInMillis() - cal.getTimeInMillis());
				case "ww":
					{
						// Moves both dates to the Monday of their own week, as the default locale
						// defines the week. "ww" therefore counts week starts crossed before
						// falling through to the 7-day division.
						reference.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
						cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
						// fallthrough
					}
				case "w": return TimeUnit.MILLISECONDS.toDays(reference.getTimeInMillis() - cal.getTimeInMillis()) / 7L;
				// Counts month boundaries crossed and ignores the day, so the 31st of one month to
				// the 1st of the next gives 1.
				case "m": return (reference.get(Calendar.MONTH) - cal.get(Calendar.MONTH)) + 12 * (reference.get(Calendar.YEAR) - cal.get(Calendar.YEAR));
				case "q": {
					// Zero-based quarter index from 0 to 3. Example: November (month 10, quarter
					// 3) to February of the next year (month 1, quarter 0) gives (0 - 3) + 4 * 1 =
					// 1.
					int qRef = reference.get(Calendar.MONTH) / 3;
					int qCal = cal.get(Calendar.MONTH) / 3;
					return (qRef - qCal) + 4 * (reference.get(Calendar.YEAR) - cal.get(Calendar.YEAR));
				}
				// Compares calendar years only, so the last day of one year to the first day of
				// the next gives 1.
				case "y": return reference.get(Calendar.YEAR) - cal.get(Calendar.YEAR);
				case "h": return TimeUnit.MILLISECONDS.toHours(reference.getTimeInMillis() - cal.getTimeInMillis());
				case "n": return TimeUnit.MILLISECONDS.toMinutes(reference.getTimeInMillis() - cal.getTimeInMillis());
				case "s": return TimeUnit.MILLISECONDS.toSeconds(reference.getTimeInMillis() - cal.getTimeInMillis());
				case "ms": return reference.getTimeInMillis() - cal.getTimeInMillis();
				default: throw new IllegalArgumentException("Unknown unit: " + unit);
			}
		}
	}
}
