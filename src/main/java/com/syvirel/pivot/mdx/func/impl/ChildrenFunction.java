package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * <p>
 * Implementation of the member <code>Children</code> method.
 * </p>
 * <p>
 * Use the "[Geography].[Europe].Children" expression to access the children of
 * MdxMember [Europe] (ie. EU nations)
 * </p>
 * 
 */
public class ChildrenFunction extends AFamilyFunction {

    /**
     * Generated serialVersionuid
     */
    @SuppressWarnings("unused")
    private final static long serialVersionUID = -7493669318110082599L;
    
    /**
     * Default Constructor
     */
    public ChildrenFunction() {
        super("Children");
    }

    @Override
    protected IMdxMember familyCalculation(IMdxMember member) {
        // The family of a member is its drilldown.
        return Members.quickDrilldown(member);
    }

    /**
     * Whether the member is at the deepest level of its hierarchy
     */
    @Override
    protected boolean customCondition(IMdxMember member) {
        return member.getDepth() == member.getHierarchy().getLevelCount();
    }
}
