package com.syvirel.biz.pivot.definitions;

/**
 * The definition of a KPI start
 * 
 *
 */
public interface IKpiStartDescription extends IKpiExpression, IDescription {
}
