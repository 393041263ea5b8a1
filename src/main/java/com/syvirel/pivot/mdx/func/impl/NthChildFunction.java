package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxRangeMember;
import com.syvirel.pivot.mdx.meta.impl.MdxRangeMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Function returning the n<sup>th</sup> child of the specified member of an MDX hierarchy.
 * 
 * 
 */
public abstract class NthChildFunction extends AFixedFunction {

  /**
   * UID
   */
  private static final long serialVersionUID = -5869049186504064124L;

  /**
   * Child index
   */
  protected final int n;

  /**
   * Constructor
   * 
   * @param name the function name
   * @param index the child index
   */
  protected NthChildFunction(String name, int index) {
    this(name, Syntax.Property, index);
  }

  /**
   * Constructor
   * 
   * @param name the function name
   * @param syntax the obligatory function calling syntax
   * @param index the child index
   */
  protected NthChildFunction(String name, Syntax syntax, int index) {
    super(name, FunctionCategory.Navigation, syntax, Type.MEMBER, Type.MEMBER);
    // The index is fixed per instance, so each index needs its own function instance.
    n = index;
  }

  /**
   * @param m a fixed member
   * @param index the child index
   * @return the n<sup>th</sup> child of the member m
   */
  protected IMdxMember getMember(IMdxFixedMember m, int index) {
    IMdxCube cube = m.getHierarchy().getCube();
    // The child is looked up one level below m, at position index.
    return cube.lookupDescendant(m, 1, index);
  }

  /**
   * @param m a range member
   * @param index the child index
   * @return a range member one level below the member m, or <code>null</code> on the leaf level
   */
  protected IMdxMember getMemberRange(IMdxRangeMember m, int index) {
    // A range already at the leaf depth has no child; plan() drops the null.
    if (m.getDepth() >= m.getHierarchy().getLevelCount()) {
      // The range coordinate is already on the leaf level, there is no child
      return null;
    }

    // index is ignored for ranges: the child is a range one level down.
    return new MdxRangeMember(m, null);
  }

  /** {@inheritDoc} */
  @Override
  public Collection<? extends IMdxMember> plan(IFunctionCall call, IExpressionPlanner planner)
      throws MdxException {
    Collection<IMdxMember> parents = planner.planMember(getFirstArg(call));
    // A HashSet, so children shared by several parents appear only once.
    Set<IMdxMember> children = new HashSet<IMdxMember>(parents.size());
    for (IMdxMember parent : parents) {

      // A null parent keeps a null entry in the planned result.
      if (null == parent) {
        children.add(null);
        continue;
      }

      IMdxMember child;
      if (parent.isRange()) {
        child = getMemberRange((IMdxRangeMember)parent, n);

        // Return exact match to false because we are returning range member and these members, when evaluated
        // IEvaluationContext.setMember, can match more than a member in stores (invalid plan).
        ((IPlanContext)planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
      } else {
        // Usual case
        child = getMember((IMdxFixedMember)parent, n);
      }

      // A null returned by the lookup is dropped, unlike a null parent.
      if (child != null) {
        children.add(child);
      }
    }
    // An empty result is replaced by a null singleton, so plan() never returns an empty
    // collection.
    if (children.isEmpty()) {
      return FunctionUtil.getNullSingletonCollection();
    }
    return children;
  }

  /** {@inheritDoc} */
  @Override
  public IMdxMember evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
    // Evaluation only receives fixed members, so getMemberRange() is used only when planning.
    IMdxFixedMember parent = evaluator.evaluateMember(getFirstArg(call));

    if (parent == null) {
      return null;
    }

    return getMember(parent, n);
  }
  
  @Override
  public <R extends IExpressionDependency> R computeDependency(
      IFunctionCall call,
      IExpressionDependencyVisitor<R> visitor) throws MdxException {   
    // The same hierarchization as the argument
    return visitor.unsafeExpandProducedHierarchies(visitor.visitNthArg(call, 0));
  }

}
