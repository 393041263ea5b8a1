package com.syvirel.pivot.mdx;

/**
 * A flag held by the state of an MDX context ({@link IContextBase}): either an
 * {@link ExecutionFlag} that tells how an expression must be executed, or a
 * {@link ResultFlag} that an execution sets to describe its result.
 */
public interface IFlag {

}
