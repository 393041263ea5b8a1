package com.syvirel.pivot.mdx.statement;

/**
 * A REFRESH statement.
 */
public interface IRefreshStatement extends IStatement {

}
