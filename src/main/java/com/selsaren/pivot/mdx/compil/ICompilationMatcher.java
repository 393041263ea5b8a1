package com.selsaren.pivot.mdx.compil;

/**
 * Visitor that matches an expression against a pattern and returns the bound arguments.
 *
 * @param <RETURNED_ARG> type of the arguments this matcher binds
 * @param <CHILDREN_ARG> type of the arguments bound by its child matchers
 */
public interface ICompilationMatcher<RETURNED_ARG, CHILDREN_ARG>
		extends ICompilationVisitor<ICompilationArguments<RETURNED_ARG>, ICompilationArguments<CHILDREN_ARG>> {

}
