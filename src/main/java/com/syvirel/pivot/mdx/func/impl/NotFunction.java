package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;

/**
 * Implementation of the "<code>NOT</code>" function.
 * </p>
 * NOT (BooleanArg) "Returns the logical negation of the input Boolean expression".<br/>
 * NOT (NumericArg)<br/>
 * NOT (Object)<br/>
 * <br/>
 * The result is {@link Boolean#FALSE} if the input is {@link Boolean#TRUE} and
 * {@link Boolean#TRUE} if the input is <code>null</code>. For {@link Number} input (see
 * ({@link #not(Number)}) returns {@link Boolean#TRUE} if the value is '0d' or <code>null</code>
 * .
 */
public class NotFunction extends AFunction {

  /** Serial version UID. */
  private static final long serialVersionUID = 9163868270704491397L;

  /** Creates a new {@link NotFunction} instance. */
  public NotFunction() {
    super("NOT");
    // Define the function variants (boolean/numeric/object)
    registerDefinition(new BooleanNotFunctionDefinition());
    registerDefinition(new NumericNotFunctionDefinition());
    registerDefinition(new ValueNotFunctionDefinition());
  }

  /** Boolean variant of the not function */
  protected static class BooleanNotFunctionDefinition extends ANotFunctionDefinition<Boolean> {

    /** Creates a new {@link BooleanNotFunctionDefinition} instance. */
    public BooleanNotFunctionDefinition() {
      super(Type.BOOLEAN, Boolean.class);
    }

    @Override
    protected Boolean apply(Boolean value) {
      // value is never null here, because evaluate() returns TRUE for a null argument before
      // calling apply().
      return !value;
    }

    @Override
    protected Collection<Boolean> typedPlan(IExpressionPlanner planner, IExpression exp)
        throws MdxException {
      return planner.planBoolean(exp);
    }

    @Override
    protected Boolean typedEvaluate(IExpressionEvaluator evaluator, IExpression exp)
        throws MdxException {
      return evaluator.evaluateBoolean(exp);
    }
  }

  /** Numeric variant of the not function. */
  protected static class NumericNotFunctionDefinition extends ANotFunctionDefinition<Number> {

    /** Creates a new {@link NumericNotFunctionDefinition} instance. */
    public NumericNotFunctionDefinition() {
      super(Type.NUMERIC, Number.class);
    }

    @Override
    protected Boolean apply(Number value) {
      // 0 and -0.0 give true; any other number gives false, NaN included.
      return not(value);
    }

    @Override
    protected Collection<Number> typedPlan(IExpressionPlanner planner, IExpression exp)
        throws MdxException {
      return planner.planNumeric(exp);
    }

    @Override
    protected Number typedEvaluate(IExpressionEvaluator evaluator, IExpression exp)
        throws MdxException {
      return evaluator.evaluateNumeric(exp);
    }
  }

  /** Value variant of the not function. */
  protected static class ValueNotFunctionDefinition extends ANotFunctionDefinition<Object> {

    /** Creates a new {@link ValueNotFunctionDefinition} instance. */
    public ValueNotFunctionDefinition() {
      super(Type.VALUE, Object.class);
    }

    @Override
    protected Boolean apply(Object value) throws MdxException {
      if (value instanceof Boolean) {
        // Booleans and numbers follow the same rules as the typed variants.
        return !((Boolean)value);
      } else if (value instanceof Number) {
        return NotFunction.not((Number)value);
      } else {
        // Any other non-null type, a String for instance, raises ERR_NOT_WRONG_ARGUMENT with its
        // class name and value.
        throw new MdxException(
            "activepivot-mdx",
            "ERR_NOT_WRONG_ARGUMENT",
            new Object[] { value.getClass().getName(), value });
      }
    }

    @Override
    protected Collection<?> typedPlan(IExpressionPlanner planner, IExpression exp)
        throws MdxException {
      return planner.planValue(exp);
    }

    @Override
    protected Object typedEvaluate(IExpressionEvaluator evaluator, IExpression exp)
        throws MdxException {
      return evaluator.evaluateValue(exp);
    }
  }

  /** Abstract function definition. */
  protected static abstract class ANotFunctionDefinition<E> extends AFixedFunctionDefinition {

    /** Expected return class of the function argument. */
    protected final Class<E> expectedClass;

    /** Creates a new {@link ANotFunctionDefinition} instance. */
    public ANotFunctionDefinition(Type arType, Class<E> expectedClass) {
      // Prefix syntax with a BOOLEAN result; only the argument type differs between the variants.
      super("NOT", FunctionCategory.Value, Syntax.Prefix, Type.BOOLEAN, arType);

      this.expectedClass = expectedClass;
    }

    @Override
    public Collection<Boolean> plan(IFunctionCall call, IExpressionPlanner planner)
        throws MdxException {

      ((IPlanContext)planner.getContext()).clearOptimizationExecutionFlags();
      typedPlan(planner, getFirstArg(call));

      // The argument is planned for its side effects only; the planned result is a null singleton.
      return FunctionUtil.getNullSingletonCollection();
    }

    /** Plans the argument with the right plan method. */
    protected abstract Collection<?> typedPlan(IExpressionPlanner planner, IExpression exp)
        throws MdxException;

    @Override
    public Boolean evaluate(IFunctionCall call, IExpressionEvaluator evaluator)
        throws MdxException {

      ((IEvaluationContext)evaluator.getContext()).clearOptimizationExecutionFlags();

      E test = typedEvaluate(evaluator, getFirstArg(call));

      if (test == null) {
        // A null argument is negated to true
        return Boolean.TRUE;
      }
      return apply(test);
    }

    /** Evaluates the argument with the right evaluation method. */
    protected abstract E typedEvaluate(IExpressionEvaluator evaluator, IExpression exp)
        throws MdxException;

    /** Defines whether the tested evaluation object returns true or false. */
    protected abstract Boolean apply(E value) throws MdxException;

    @Override
    public <R extends IExpressionDependency> R computeDependency(
        IFunctionCall call,
        IExpressionDependencyVisitor<R> visitor) throws MdxException {
      // Only one argument value
      R arg = visitor.visitNthArg(call, 0);
      // The result depends only on the argument's value.
      return visitor.evalAsValue(arg);
    }
  }

  /** Returns <code>true</code> if the input expression is 0d. */
  protected static boolean not(Number value) {
    // Compared as a double, so Long 0 and 0.0f give true, while 0.5 gives false.
    return value.doubleValue() == 0d;
  }

}
