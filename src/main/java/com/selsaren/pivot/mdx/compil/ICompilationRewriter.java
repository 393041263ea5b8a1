package com.selsaren.pivot.mdx.compil;

import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Visitor that rewrites an expression with its child transformers; it returns the rewritten
 * expression, or <code>null</code> when nothing was rewritten.
 */
public interface ICompilationRewriter extends ICompilationVisitor<IExpression, IExpression> {

}
