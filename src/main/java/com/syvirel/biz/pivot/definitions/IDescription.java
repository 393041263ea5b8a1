package com.syvirel.biz.pivot.definitions;

import java.io.Serializable;

/**
 * A description of an element of a cube, as the cube configuration or a user session gives it.
 */
public interface IDescription extends Serializable {
}
