package com.syvirel.biz.pivot.definitions;

/**
 * The trend of a KPI: an MDX expression, usually between -1 and 1, and its graphic.
 */
public interface IKpiTrendDescription extends IKpiGraphicExpression, IDescription {
}
