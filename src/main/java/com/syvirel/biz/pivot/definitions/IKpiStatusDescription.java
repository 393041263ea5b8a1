package com.syvirel.biz.pivot.definitions;

/**
 * The status of a KPI: an MDX expression, usually between -1 and 1, and its graphic.
 */
public interface IKpiStatusDescription extends IKpiGraphicExpression, IDescription {
}
