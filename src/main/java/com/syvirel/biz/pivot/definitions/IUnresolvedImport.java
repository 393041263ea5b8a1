package com.syvirel.biz.pivot.definitions;

/**
 * A reference of a description to another one that could not be found.
 */
public interface IUnresolvedImport {
}
