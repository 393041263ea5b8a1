package com.syvirel.pivot.mdx.meta;

/**
 * A range member whose members are computed from the current state of the cube, and may change with it.
 */
public interface IMdxDynamicRangeMember extends IMdxRangeMember {

}
