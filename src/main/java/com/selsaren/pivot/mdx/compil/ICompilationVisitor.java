package com.selsaren.pivot.mdx.compil;

import com.syvirel.pivot.mdx.IExpressionVisitor;

/**
 * Visitor used to compile MDX formulas: it visits an expression, and may delegate to child
 * visitors the visit of the sub-expressions.
 *
 * @param <R> type of the result of a visit
 * @param <C> type of the results of the child visitors
 */
public interface ICompilationVisitor<R, C> extends IExpressionVisitor<R> {

}
