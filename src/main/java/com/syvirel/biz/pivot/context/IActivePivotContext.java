package com.syvirel.biz.pivot.context;

/**
 * The {@link IContext} of a cube: the values (sub cube, branch, MDX context, query cache, ...) that the queries of
 * the current thread run with.
 */
public interface IActivePivotContext extends IContext {

}
