/*
 * Orders tuples for an MDX sort by the value of an expression, evaluated in a snapshot of the
 * context taken at construction. Callers bracket comparisons with beginSort, which pushes that
 * snapshot and turns on value execution, and endSort, which pops it. compare chooses between two
 * orderings. ASC and DESC keep the hierarchy: members rank under their ancestors, and ties fall to
 * the level discriminator. BASC and BDESC give a flat order: whole tuples are placed in the
 * context and evaluated. Every comparison moves members in and out of the shared evaluation
 * context.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.ordering.impl.NaturalOrderComparator;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IContextBase;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.IOrder;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.IExpression;

public class ValueOrder implements IOrder{

	public enum ValueOrderOption {ASC,DESC,BASC,BDESC};
	
	private static final IComparator<Object> comparator = (IComparator) new NaturalOrderComparator();
	
	protected final IContextBase.IContextState context;
	protected final IExpressionEvaluator evaluator;
	protected final IExpression expression;
	protected final boolean preserveHier;
	protected final boolean asc;
	
	protected IMdxMember[] snap = null;


	/**
	 * Constructor
	 * 
	 * We will evaluate in a temporary snapshot of the context at the sorting time, 
	 * and then reset the context to its original state, so that the sorting will not 
	 * altered any state of the context.
	 * @param e
	 * @param expression
	 * @param o
	 */
	public ValueOrder(IExpressionEvaluator e, IExpression expression, ValueOrderOption o){
		super();
		this.evaluator = e;
		// The snapshot is taken once here, so each later sort runs against the context as it stood
		// when this order was built.
		this.context = ((IEvaluationContext)this.evaluator.getContext()).snapshot();
		this.expression = expression;
		// ASC and DESC keep the hierarchy, while BASC and BDESC break it; for BDESC both flags are
		// false, so values are compared flat and reversed.
		this.preserveHier = o == ValueOrderOption.ASC || o == ValueOrderOption.DESC;
		this.asc = o == ValueOrderOption.ASC || o == ValueOrderOption.BASC;
	}

	@Override
	public void beginSort() {
		IEvaluationContext evalContext = (IEvaluationContext)evaluator.getContext();
		evalContext.push(context);
		// Optimization flags are cleared before VALUE_EXECUTION is set, so evaluation during the
		// sort computes actual values.
		evalContext.clearOptimizationExecutionFlags();
		evalContext.set(ExecutionFlag.VALUE_EXECUTION, true);
	}
	
	@Override
	public void endSort() {
		IEvaluationContext evalContext = (IEvaluationContext)evaluator.getContext();
		evalContext.pop();
	}

	@Override
	public int compare(ITuple t1, ITuple t2) {
		// On the first comparison, the members the context holds for each of t1's hierarchies are
		// recorded in snap, and compareHier restores them after every comparison. This relies on
		// every tuple having t1's hierarchies.
		if(this.snap==null) {
			IMdxMember[] snap = new IMdxMember[t1.getHierarchyCount()];
			for(int i =0; i < t1.getHierarchyCount(); ++i) {
				snap[i] = ((IEvaluationContext)this.evaluator.getContext()).getTuple().getMember(t1.getHierarchy(i).getOrdinal());
			}
			this.snap = snap;
		}
		
		if(t1.isRange() || t2.isRange()){
			throw new IllegalArgumentException("Order cannot operat on range tuples");
		}
		
		if(this.preserveHier)
			return compareHier(t1, t2);
		else 
			return compareBreakHier(t1, t2);
	}
	
	public int compareHier(ITuple t1, ITuple t2) {
		int hierarchyCount = t1.getHierarchyCount();
		for(int i = 0 ; i < hierarchyCount ; ++i) {
			IMdxMember m1 = t1.getMember(i);
			IMdxMember m2 = t2.getMember(i);
			
			// An equal member at position i is written into the context, so the values at the next
			// position are evaluated with the earlier members fixed.
			int local = compare(m1,m2,false);
			if (local != 0) {
				((IEvaluationContext)evaluator.getContext()).setMembersQuick(this.snap);
				return local;
			} else {
				((IEvaluationContext)evaluator.getContext()).setMember(m1);
			}
		}
		((IEvaluationContext)evaluator.getContext()).setMembersQuick(this.snap);
		return 0;
	}
	
	public int compareBreakHier(ITuple t1, ITuple t2) {
		Object val1;
		((IEvaluationContext)evaluator.getContext()).setMembersQuick(t1);
		try {
			val1 = evaluator.evaluateValue(expression);
		} catch (MdxException e1) {
			throw new MdxRuntimeException(e1);
		}
		((IEvaluationContext)evaluator.getContext()).setMembersQuick(t2);
		Object val2;
		try {
			val2 = evaluator.evaluateValue(expression);
		} catch (MdxException e1) {
			throw new MdxRuntimeException(e1);
		}
		return compareValues(val1, val2);
	}
	
	public int compare(IMdxMember m1, IMdxMember m2, boolean pureHier) {
		if(m1==m2)
			return 0;
		
		int d1 = m1.getDepth();
		int d2 = m2.getDepth();
		// A deeper member is compared through its ancestor at the other member's depth, and it
		// sorts after that ancestor when they match. Example: m1 at depth 3, whose parent is m2 at
		// depth 2, gives p = 0, so 1 is returned.
		if(d1 > d2) {
			IMdxMember sameLevelParent = Members.getParent(m1, d1 - d2);
			int p = compare(sameLevelParent, m2,pureHier);
			if(p==0)
				return 1;
			else
				return p;
		}
		if(d2 > d1) {
			IMdxMember sameLevelParent = Members.getParent(m2, d2 - d1);
			int p = compare(m1, sameLevelParent,pureHier);
			if(p==0)
				return -1;
			else
				return p;
		}
		
		int p = 0;
		// Note: the hierarchy of members is not checked.
		
		//
		// Compare against the parents
		//
		if(d1 > 1) {
			p = compare(m1.getParent(),m2.getParent(),pureHier);
		}
		if(p!=0)
			return p;
		
		//
		// Compare based on value
		//
		if(!pureHier) {
			Object val1;
			Object val2;
			try {
				// The previous member is put back after both evaluations, so the context holds
				// what it held before this step.
				IMdxMember old = ((IEvaluationContext)evaluator.getContext()).setMember(m1);
				val1 = evaluator.evaluateValue(expression);
				((IEvaluationContext)evaluator.getContext()).setMember(m2);
				val2 = evaluator.evaluateValue(expression);
				((IEvaluationContext)evaluator.getContext()).setMember(old);
				
				p = compareValues(val1, val2);
			} catch (MdxException e1) {
				throw new MdxRuntimeException(e1);
			}
		}
		
		if(p!=0)
			return p;
		
		//
		// Tie break to the discriminator
		//
		return m1.getLevel().getComparator().compare(m1.getDiscriminator(), m2.getDiscriminator());
     }
	
	protected int compareValues(Object v1, Object v2){
		// The natural-order result is negated for descending orders, so a result of 1 under BDESC
		// becomes -1.
		int v = comparator.compare(v1, v2);
		return asc ? v : -1 * v;
	}
}
