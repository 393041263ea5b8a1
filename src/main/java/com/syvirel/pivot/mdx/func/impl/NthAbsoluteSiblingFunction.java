package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxRangeMember;
import com.syvirel.pivot.mdx.statement.Syntax;

/**
 * Function returning the n<sup>th</sup> sibling with a given absolute index of the specified member
 * of an MDX hierarchy.
 * 
 * 
 */
public abstract class NthAbsoluteSiblingFunction extends NthChildFunction {

  /**
   * UID
   */
  private static final long serialVersionUID = 1618950467965028624L;

  /**
   * Constructor
   * 
   * @param name the function name
   * @param index the child index
   */
  protected NthAbsoluteSiblingFunction(String name, int index) {
    // Property is the default calling syntax.
    this(name, Syntax.Property, index);
  }

  /**
   * Constructor
   * 
   * @param name the function name
   * @param syntax the obligatory function calling syntax
   * @param index the child index
   */
  protected NthAbsoluteSiblingFunction(String name, Syntax syntax, int index) {
    super(name, syntax, index);
  }

  /** {@inheritDoc} */
  @Override
  protected IMdxMember getMember(IMdxFixedMember m, int index) {
    IMdxCube cube = m.getHierarchy().getCube();
    // index counts among all siblings of m, not relative to m's own position.
    return cube.lookupAbsoluteSibling(m, index);
  }

  /** {@inheritDoc} */
  @Override
  protected IMdxMember getMemberRange(IMdxRangeMember m, int index) {
    // For a range member the index is ignored and the range covering all siblings is returned.
    return Members.rangeSiblings(m);
  }

}
