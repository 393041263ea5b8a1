package com.syvirel.biz.pivot.context.drillthrough;

/**
 * A drillthrough column computed by a plugin of the extended plugin of this interface (for example the name, the
 * caption or the value of a member), created with its id, the name of its underlying field and its properties.
 */
public interface ICalculatedDrillthroughColumn extends IDrillthroughColumn {

}
