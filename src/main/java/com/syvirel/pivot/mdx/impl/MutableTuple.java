package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.ATuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * An implementation of {@link ITuple} whose content can be modified: you
 * can change a member at one position, {@link #setMember(IMdxMember)}, or set all the tuple at once,
 * {@link #apply(ITuple)} and {@link #apply(IMdxMember[])}.
 */
public class MutableTuple extends ATuple {

    /** Content */
    protected final IMdxMember[] members;
    /** Protected counter for whether this is a range or not: isRange > 0 iff this is a range */
    protected int isRange = 0;

    /**
     * Constructs a {@link MutableTuple} of size {@code hierCount}.
     *
     * @param hierCount size of the tuple to be constructed.
     */
    public MutableTuple(int hierCount) {
        super();
        this.members = new IMdxMember[hierCount];
    }

    /**
     * Sets the member {@code member} at the corresponding position of its hierarchy.
     *
     * @param member the new member used as a value.
     *
     * @return the old member set at this position.
     */
    public IMdxMember setMember(IMdxMember member) {
        // The slot comes from the member's hierarchy ordinal, which must be below the tuple size.
        int ord = member.getHierarchy().getOrdinal();
        IMdxMember prev = members[ord];
        // Setting the same reference again is a no-op, which keeps the range counter exact.
        if(prev != member) {
            // update if necessary the range flag
            if(null != prev && prev.isRange()) {
                isRange--;
            }
            if(member.isRange()) {
                isRange++;
            }
            members[ord] = member;
        }


        return prev;
    }

    /**
     * Apply this tuple to the content of the given tuple.
     *
     * @param tuple Tuple the content to apply.
     */
    public void apply(ITuple tuple) {
        // Each member goes to its own hierarchy's slot, not to position i.
        for(int i = 0; i < tuple.getHierarchyCount(); i++) {
            setMember(tuple.getMember(i));
        }
    }

    /**
     * Apply this tuple to the content of the given members.
     *
     * @param members The members to apply. The array length must match that of
     *            this tuple, and the order of the members the order of the
     *            hierarchies in this tuple.
     */
    public void apply(IMdxMember[] members) {
        // Placement again follows each member's hierarchy ordinal, not the array index.
        for(int i = 0; i < members.length; i++) {
            setMember(members[i]);
        }
    }

    @Override
    public int getHierarchyCount() {
        return members.length;
    }

    @Override
    public IMdxMember getMember(int index) {
        return members[index];
    }

    @Override
    public boolean isRange() {
        return isRange > 0;
    }

}
