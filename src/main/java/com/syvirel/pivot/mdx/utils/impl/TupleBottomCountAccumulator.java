/*
 * Keeps the maxCount smallest pairs by the comparator, held in ascending order in a linked list,
 * and returns their tuples in that order.
 */
package com.syvirel.pivot.mdx.utils.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.eval.ITuple;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.ListIterator;

public class TupleBottomCountAccumulator extends TupleAccumulator {

    protected final int maxCount;

    protected final LinkedList<IPair<ITuple, Number>> l = new LinkedList<>();

    public TupleBottomCountAccumulator(final int maxCount,
            final Comparator<? super IPair<ITuple, Number>> comparator) {
        super(comparator);
        this.maxCount = maxCount;
    }

    @Override
    public void add(final IPair<ITuple, Number> e) {
        // When full, a new pair replaces the current largest only if it compares strictly smaller,
        // and a maxCount of zero or less keeps nothing; with maxCount 3 and [1, 3, 5], adding 2
        // drops 5.
        if (size() >= maxCount) {
            if (size() == 0) {
                return;
            } else if (this.comparator.compare(this.l.getLast(), e) > 0) {
                this.l.removeLast();
            } else {
                return;
            }
        }
        if (size() > 0) {
            // Scans backward for the last pair not greater than e and inserts after it, so equal
            // pairs keep arrival order and e goes first if none qualifies; [1, 3] plus 2 gives [1,
            // 2, 3].
            final ListIterator<IPair<ITuple, Number>> it = this.l.listIterator(size());
            while (it.hasPrevious()) {
                final IPair<ITuple, Number> v = it.previous();
                if (this.comparator.compare(v, e) <= 0) {
                    it.next();
                    break;
                }
            }
            it.add(e);
        } else {
            l.add(e);
        }
    }

    public void clear() {
        l.clear();
    }

    @Override
    public int size() {
        return l.size();
    }

    @Override
    public ArrayList<ITuple> createList() {
        final ArrayList<ITuple> al = new ArrayList<>(size());
        for (final IPair<ITuple, Number> e : this.l) {
            al.add(e.getLeft());
        }
        return al;
    }

    @Override
    public String toString() {
        final StringBuilder builder = new StringBuilder();
        builder.append('[').append(maxCount);
        builder.append(", ").append(comparator);
        builder.append(", ").append(l.toString());
        builder.append(']');
        return builder.toString();
    }

}
