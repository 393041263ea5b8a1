package com.selsaren.pivot.mdx.compil;

import com.syvirel.pivot.mdx.statement.IExpression;

/**
 * Visitor that turns the expressions matched by its child matcher into compiled expressions;
 * it returns <code>null</code> for an expression it does not transform.
 *
 * @param <ARG> type of the arguments bound by the child matcher
 */
public interface ICompilationTransformer<ARG> extends ICompilationVisitor<IExpression, ICompilationArguments<ARG>> {

}
