/*
 * Base for collectors that take tuple and number pairs one at a time and then hand back the kept
 * tuples as a list, using a shared comparator.
 */
package com.syvirel.pivot.mdx.utils.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.pivot.mdx.eval.ITuple;

import java.util.ArrayList;
import java.util.Comparator;

public abstract class TupleAccumulator {
    
    protected final Comparator<? super IPair<ITuple, Number>> comparator;

    public TupleAccumulator(final Comparator<? super IPair<ITuple, Number>> comparator) {
        this.comparator = comparator;
    }

    public abstract void add(final IPair<ITuple, Number> e);
    
    public abstract ArrayList<ITuple> createList();

    public abstract int size();

}
