package com.syvirel.biz.pivot.context;

/**
 * Marks a context value that is computed while a query runs and is never stored with the session context values.
 */
public interface ITransientContextValue extends IContextValue {

}
