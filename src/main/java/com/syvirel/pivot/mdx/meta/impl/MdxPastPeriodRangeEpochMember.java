/*
 * A range member whose value is the list of epochs covering a period of time before a branch
 * member, taken from the cube's pastPeriods. The list is computed lazily on the first
 * getDiscriminator call and cached in a volatile field. The member registers itself as a cube
 * listener when constructed, and each version release clears the cache so the next call recomputes
 * the list.
 */
package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.pivot.mdx.meta.IMdxCubeNotifier;
import com.syvirel.pivot.mdx.meta.IMdxDynamicRangeMember;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;

import java.util.ArrayList;
import java.util.List;

/**
 * Epochs enclosed between a source member (which must be a branch member) and its past at a given time.
 * 
 */
public class MdxPastPeriodRangeEpochMember extends AMdxMember<IMdxFixedMember> implements IMdxDynamicRangeMember, IMdxCubeNotifier.IMdxCubeListener {

    /** Member to consider */
    protected final IMdxFixedMember branchMember;
    /** Amount of time */
    protected final int time;
    /** Time unit */
    protected final String unit;
    /** Lock for initialization */
    protected final Object lock = new Object();
    /** Epochs list corresponding to a branch */
    protected volatile List<IEpoch> discriminator;

    public MdxPastPeriodRangeEpochMember(IMdxFixedMember branchMember, int time, String unit) {
        super(branchMember);
        assert MdxCubeUtil.isBranchMember(branchMember) : branchMember;
        this.branchMember = branchMember;
        this.time = time;
        this.unit = unit;
        this.discriminator = null;
        // Registering in the constructor means every instance is notified of version releases from
        // the moment it is created.
        branchMember.getHierarchy().getCube().getCubeNotifier().addListener(this);
    }

    @Override
    public boolean isRange() {
        return true;
    }

    @Override
    public Object getDiscriminator() {
        // This check runs on every call, even when a list is already cached, so calls fail with
        // IllegalStateException whenever the cube has no version.
        if (hierarchy.getCube().getVersion() == null) {
            throw new IllegalStateException("No ActivePivot version to work on in MDX cube");
        }
        // This is double-checked locking: the volatile read skips the lock once a list is cached,
        // and the second read under the lock stops two threads from both computing the list.
        List<IEpoch> result = discriminator;
        if (result == null) {
            synchronized (lock) {
                result = discriminator;
                if (result == null) {
                    List<? extends IMdxFixedMember> members = hierarchy.getCube().pastPeriods(branchMember, time, unit);
                    List<IEpoch> epochs = new ArrayList<IEpoch>();
                    for (IMdxFixedMember member : members) {
                        // Each past-period member's discriminator is cast to IEpoch, so
                        // pastPeriods must return members whose discriminators are epochs.
                        epochs.add((IEpoch) member.getDiscriminator());
                    }
                    this.discriminator = epochs;
                    result = epochs;
                }
            }
        }
        return result;
    }

    @Override
    public boolean isCalculated() {
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        MdxPastPeriodRangeEpochMember that = (MdxPastPeriodRangeEpochMember) o;

        // Equality and hashCode use only branch, time and unit and leave out the cached list, so
        // clearing the cache never changes equality.
        if (time != that.time) {
            return false;
        }
        if (!branchMember.equals(that.branchMember)) {
            return false;
        }
        return unit.equals(that.unit);
    }

    @Override
    public int hashCode() {
        int result = 1;
        result = 31 * result + branchMember.hashCode();
        result = 31 * result + time;
        result = 31 * result + unit.hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "MdxDynamicRangeEpochMember{" + "branch=" + branchMember + ", time=" + time + ", unit='" + unit + '\'' + '}';
    }

    @Override
    public void onVersionRelease(IEpoch releasedEpoch) {
        // Dropping the cache instead of recomputing here leaves the work to the next
        // getDiscriminator call, which reads the cube's state at that time.
        this.discriminator = null;
    }

}
