package com.syvirel.pivot.mdx.meta;

/**
 * A member standing for a range of members of its level; its discriminator may be a collection of
 * discriminators.
 */
public interface IMdxRangeMember extends IMdxMember {

}
