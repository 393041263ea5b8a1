/*
 * Implements DateAdd with arguments in the order unit string, count, then date, and delegates the
 * shift to ConversionFunctions.DateHelper.add through compute. Resolution folds the call into a
 * literal when all three arguments are constants. Planning only plans each argument under its
 * declared type and predicts no concrete date. Evaluation evaluates the three arguments in order
 * and shifts the date.
 */
package com.syvirel.pivot.mdx.func.vb.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Shifts a date by a number of time units (<code>DateAdd</code>).
 * Only the first character of the time unit is considered.
 */
public class DateAddFunction extends AFixedFunction {
	private static final long serialVersionUID = 5586804091154590007L;

	public DateAddFunction() {
		// Argument types line up with getFirstArg, getSecondArg and getThirdArg as used in plan
		// and evaluate; the result is typed VALUE, although evaluate returns a Date.
		super("DateAdd", FunctionCategory.Value, Syntax.Function, Type.VALUE, Type.STRING, Type.NUMERIC, Type.VALUE);
	}

	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		String interval = FunctionUtil.asLiteralString(arguments.get(0));
		Number number = FunctionUtil.asLiteralNumber(arguments.get(1));
		Object scalar = FunctionUtil.asLiteralScalar(arguments.get(2));
		// A null from any of the three literal reads means that argument is not a constant, so
		// folding is skipped.
		if (interval != null && number != null && scalar != null) {
			try {
				// For example, unit "q" with number 2 reaches cal.add(MONTH, 6) in DateHelper.add.
				return Literal.createValue(compute(interval, number, scalar));
			} catch (MdxException e) {
				// A date that cannot be converted becomes a literal holding the exception instead
				// of failing resolution; an unknown unit raises IllegalArgumentException, which
				// this catch does not take.
				return Literal.createValue(e);
			}
		}
		return super.resolve(arguments, resolver);
	}

	@Override
	public Collection<?> plan(IFunctionCall functionCall, IExpressionPlanner planner) throws MdxException {
		planner.planString(getFirstArg(functionCall));
		planner.planNumeric(getSecondArg(functionCall));
		planner.planValue(getThirdArg(functionCall));
		// Every call returns FunctionUtil.NULL_SINGLETON_COLLEC, whatever the planned arguments.
		return FunctionUtil.NULL_SINGLETON_COLLEC;
	}

	@Override
	public Date evaluate(IFunctionCall functionCall, IExpressionEvaluator evaluator) throws MdxException {
		String interval = evaluator.evaluateString(getFirstArg(functionCall));
		// The count stays a Number here; DateHelper.add truncates it with intValue, so 1.9 days
		// shifts by one day.
		Number number = evaluator.evaluateNumeric(getSecondArg(functionCall));
		return compute(interval, number, evaluator.evaluateValue(getThirdArg(functionCall)));
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// All three arguments are reported as value dependencies, even though plan treats the
		// first two as string and numeric.
		return visitor.union(Arrays.asList(
				visitor.evalAsValue(visitor.visitNthArg(call, 0)),
				visitor.evalAsValue(visitor.visitNthArg(call, 1)),
				visitor.evalAsValue(visitor.visitNthArg(call, 2))));
	}

	/**
	 * Effective computation of evaluation.
	 * @param interval Time unit to use for shifting
	 * @param number Number of intervals by which the date should be shifted
	 * @param date Date to be shifted by <code>number * interval</code>
	 * @return The shifted date
	 */
	protected Date compute(String interval, Number number, Object date) throws MdxException {
		// Both the resolution fold and evaluate go through this method, so an override changes
		// both paths.
		return ConversionFunctions.DateHelper.add(interval, number, date);
	}
}
