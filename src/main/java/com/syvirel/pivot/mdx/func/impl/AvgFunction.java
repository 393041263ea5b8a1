/*
 * Averages the non-null numbers fed to its procedure by keeping a running total and count.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Implements the MDX function Avg()
 *
 */
public class AvgFunction extends ABasicMathFunction {

  /** serialVersionUID */
  private static final long serialVersionUID = -5764155728844997287L;

 
  public AvgFunction() {
    super("Avg");
  }

  @Override
  protected BasicMathProcedure createProcedure(IExpressionEvaluator evaluator, IExpression expression) throws MdxException {   
    // Each call builds a new procedure, so total and count start at zero for every evaluation.
    return new BasicMathProcedure(evaluator, expression) {
      
      protected double total = 0.0D;
      protected int count = 0;
      
      @Override
      public void contributeNonNullNumber(Number n) {
        total += n.doubleValue();
        count++;
      }
      
      @Override
      public Double getValue() {
        // With no contributions the result is null rather than 0/0; contributions 2 and 4 give 6/2
        // = 3.0.
        return count == 0 ? null : Double.valueOf(total / count);
      }
    };
  }

}
