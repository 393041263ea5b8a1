package com.syvirel.biz.pivot.definitions;

/**
 * The definition of a KPI Expiry
 * 
 *
 */
public interface IKpiExpiryDescription extends IKpiExpression, IDescription {
}
