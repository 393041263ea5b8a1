/*
 * Walks an MDX expression tree and computes, for each node, a context dependency made of two
 * sorted arrays of hierarchy ordinals: the hierarchies the node produces and the hierarchies whose
 * context it ignores. Leaf visits build dependencies directly from members, levels, hierarchies,
 * dimensions and literal tuples or sets. The combining methods hand the merging of child results
 * to the static set algebra of ContextExpressionDependency. A null unused array stands for every
 * hierarchy being unused, so intersecting with it leaves the other operand unchanged. Calculated
 * members are resolved by visiting their formula, and isBeingVisited stops recursive formulas from
 * being visited again.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IContextExpressionDependency;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.meta.IHasDimensionality;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.IUnknownMemberExpression;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * A dependency analyzer (implemented with using the visitor pattern) to
 * determine whether a context dependency ({@link IContextExpressionDependency}) can be extracted
 * per axis.</br>
 */
public class ContextExpressionDependencyVisitor extends
		AExpressionDependencyVisitor<IContextExpressionDependency> {
	
	/**
	 * Create a context dependency visitor.
	 * @param hierarchyCount total hierarchy count.
	 */
	public ContextExpressionDependencyVisitor(int hierarchyCount) {
		super(hierarchyCount);
	}

	@Override
	public IContextExpressionDependency getEmptyDependency() {
		return ContextExpressionDependency.EMPTY_DEPENDENCY;
	}

	@Override
	public <T> IContextExpressionDependency visit(ILiteral<T> literal) throws MdxException {
		// A tuple literal produces its own hierarchies and ignores only what all of its calculated
		// members' formulas ignore. Set literals fold the same rule over every tuple, and any
		// other literal type depends on nothing.
		switch(literal.getType()) {
		case TUPLE : {
			ITuple t = (ITuple) literal.getValue();
			// Starting from null means a tuple without calculated members keeps every hierarchy
			// unused.
			final int[] unusedHierarchies = unusedHierarchies(t, null);
					
			return ContextExpressionDependency.createDependency(
					producedHierarchies(t),
					unusedHierarchies
					);
		}
		case SET : {
			// Construct unused hierarchies by collecting tuples.
			final ISet set = (ISet)literal.getValue(); 
			final UnusedHierarchiesProcedure proc = new UnusedHierarchiesProcedure();
			
			try {
				set.forEachTuple(proc, false); // Do not skip null
			}
			catch(MdxRuntimeException e) {
				// The procedure can only throw unchecked exceptions, so it wraps a checked
				// MdxException in an MdxRuntimeException tagged "it_fail". This unwraps it so
				// callers see the original checked exception; any other runtime exception
				// propagates as is.
				if("it_fail".equals(e.getMessage()) && e.getCause() instanceof MdxException) {
					throw (MdxException)e.getCause();
				}
				
				throw e;
			}
			
			// A null result from the procedure means no calculated member was met, so all
			// hierarchies stay unused.
			return ContextExpressionDependency.createDependency(
					producedHierarchies(set),
					proc.getResult()
					);
		}
		default : {
			return ContextExpressionDependency.EMPTY_DEPENDENCY;
		}
		}
	}


	/**
	 * compute the list of unused hierarchies of a tuple.
	 * @param tuple
	 * @param unusedHierarchies a sorted ref to a list of unused hierarchies. can be null.
	 * @return
	 * @throws MdxException 
	 */
	protected int[] unusedHierarchies(ITuple tuple, int[] unusedHierarchies) throws MdxException {
		// Accumulates by intersection: each calculated member narrows the unused set to what its
		// formula also ignores, while fixed members leave it untouched. For example, an incoming
		// null with formulas ignoring [0,2,3] and [2,3,5] yields [2,3]. The incoming array must be
		// sorted, since the intersection is a merge walk.
		final int hierCount = tuple.getHierarchyCount();
		for (int i = 0; i < hierCount; i++) {

			final IMdxMember m = tuple.getMember(i);

			if (m.isCalculated()) {
				final IMdxFormulaMember f = (IMdxFormulaMember) m;

				int[] unusedH;
				if(!isBeingVisited(f)) {
					final IContextExpressionDependency dep = visitFormulaExpression(f);
					unusedH = dep.getUnusedHierarchies();
				} else {
					// on recursion, only the formula's own hierarchy is considered unused
					unusedH = new int[]{f.getHierarchy().getOrdinal()};
				}
				unusedHierarchies = ContextExpressionDependency.safeIntersectUnusedHierarchySets(
						unusedHierarchies, 
						unusedH
						);
			}
		}

		return unusedHierarchies;
	}
	
	@Override
	public IContextExpressionDependency visit(IMemberExpression member)
	throws MdxException {
		// Every member expression produces exactly the one hierarchy it belongs to. Only a
		// calculated member can narrow the unused set, because its value depends on whatever
		// context its formula reads.
		if(member instanceof IUnknownMemberExpression) {
			IUnknownMemberExpression m = (IUnknownMemberExpression)member; 
			return ContextExpressionDependency.createDependency(
					new int[] {m.getLevel().getHierarchy().getOrdinal()},
					null
					);
		} else {
			final IMdxFixedMember m = (IMdxFixedMember)member.getOlapElement();
			if(m.isCalculated()) {
				final IMdxFormulaMember f = (IMdxFormulaMember) m;
				final int ordinal = f.getHierarchy().getOrdinal();
				if(!isBeingVisited(f)) {
					final IContextExpressionDependency dep = visitFormulaExpression(f);
					return ContextExpressionDependency.createDependency(
							new int[]{ordinal},
							dep.getUnusedHierarchies()
							);
				} else {
					// Recursion: assume worst case, ignored = current hierarchy
					return ContextExpressionDependency.createDependency(
							new int[]{ordinal},
							new int[]{ordinal}
							);
				}
			} else {
				// A stored member reads no context, so its unused set is left null, meaning every
				// hierarchy is unused.
				return ContextExpressionDependency.createDependency(
						new int[]{m.getHierarchy().getOrdinal()},
						null
						);
			}
		}
	}
	
	@Override
	public IContextExpressionDependency visit(ILevelExpression level) throws MdxException {
		// Levels, hierarchies and dimensions each produce one hierarchy and read no context; a
		// dimension maps to its default hierarchy.
		return ContextExpressionDependency.createDependency(
				new int[]{((IMdxLevel)level.getOlapElement()).getHierarchy().getOrdinal()},
				null
				);
	}

	@Override
	public IContextExpressionDependency visit(IHierarchyExpression hier) throws MdxException {
		return ContextExpressionDependency.createDependency(
				new int[]{((IMdxHierarchy)hier.getOlapElement()).getOrdinal()},
				null
				);
	}

	@Override
	public IContextExpressionDependency visit(IDimensionExpression dimension)
	throws MdxException {
		return ContextExpressionDependency.createDependency(
				new int[]{((IMdxDimension)dimension.getOlapElement()).getDefaultHierarchy().getOrdinal()},
				null
				);
	}

	@Override
	public IContextExpressionDependency visit(IFunctionKeyword keyword)
	throws MdxException {
		// Function keywords neither produce hierarchies nor read context.
		return ContextExpressionDependency.EMPTY_DEPENDENCY;
	}

	@Override
	public IContextExpressionDependency visit(INamedSetReference namedSet)
	throws MdxException {
		// A named set reference is analysed by visiting the named set's defining expression with
		// this same visitor, so its dependency matches that expression's.
		return (IContextExpressionDependency) namedSet.getNamedSet().getExpression().accept(this);
	}

	/**
	 * Sorted ordinals of the hierarchies of the given object.
	 */
	protected static int[] producedHierarchies(IHasDimensionality o) {
		// The ordinals are sorted because createDependency rejects unsorted arrays with
		// IllegalArgumentException; duplicate ordinals survive the sort and are accepted as equal
		// neighbours.
		final int[] producedHierarchies = new int[o.getHierarchyCount()];
		for(int i=0;i<producedHierarchies.length;i++) {
			producedHierarchies[i] = o.getHierarchy(i).getOrdinal();
		}
		Arrays.sort(producedHierarchies);
		return producedHierarchies;
	}


	/*
	 * Dependence management cf. AExpressionDependencyVisitor documentation
	 */
	
	@Override
	public IContextExpressionDependency union(
			IContextExpressionDependency dep1,
			IContextExpressionDependency dep2) {
		
		return ContextExpressionDependency.union(dep1, dep2);
	}
	
	@Override
	public IContextExpressionDependency union(List<IContextExpressionDependency> deps) {
		// Folds left to right; because the pairwise union keeps only the left operand's produced
		// hierarchies, the result produces what the first dependency produces, while unused
		// hierarchies are intersected across all of them. An empty list yields the empty
		// dependency.
		if(deps.isEmpty()) {
			return getEmptyDependency();
		}
		else {
			final Iterator<IContextExpressionDependency> it = deps.iterator();
			IContextExpressionDependency result = it.next();
			while(it.hasNext()) {
				result = ContextExpressionDependency.union(result,it.next());
			}
			return result;
		}
	}
	
	
	@Override
	public IContextExpressionDependency crossJoin(
			IContextExpressionDependency dep1,
			IContextExpressionDependency dep2) {
		
		return ContextExpressionDependency.crossjoin(dep1, dep2);
	}
	
	@Override
	public IContextExpressionDependency crossJoin(List<IContextExpressionDependency> deps) {
		// Folds left to right, so produced hierarchies accumulate as a sorted union and unused
		// ones shrink to the common intersection. For example, produced [1] and [3] with unused
		// [0,1,2] and [1,2] give produced [1,3] and unused [1,2].
		if(deps.isEmpty()) {
			return getEmptyDependency();
		}
		else {
			final Iterator<IContextExpressionDependency> it = deps.iterator();
			IContextExpressionDependency result = it.next();
			while(it.hasNext()){ 
				result =ContextExpressionDependency.crossjoin(result, it.next());
			}
			return result;
		}
	}
	
	@Override
	public IContextExpressionDependency generateSet(
			IContextExpressionDependency set1,
			IContextExpressionDependency set2) {
		
		return ContextExpressionDependency.generateSet(set1, set2); 
	}
	
	@Override
	public IContextExpressionDependency joinedEvalAsValue(
			IContextExpressionDependency dep,
			IContextExpressionDependency other) {
		return ContextExpressionDependency.joinedEval(dep, other);
	}
	
	@Override
	public IContextExpressionDependency contextLookup(IContextExpressionDependency dep) {
		// hierCount, the inherited total hierarchy count, bounds the complement that contextLookup
		// takes of the produced hierarchies before intersecting it with the unused set.
		return ContextExpressionDependency.contextLookup(dep, hierCount);
	}

	@Override
	public IContextExpressionDependency evalAsValue(IContextExpressionDependency dep) {
		return ContextExpressionDependency.asValue(dep);
	}
	
	@Override
	public IContextExpressionDependency expandProducedHierarchies(IContextExpressionDependency dep) {
		// Context dependencies do not expand produced hierarchies, so both expansion variants
		// return the input unchanged.
		return dep;
	}
	
	@Override
	public IContextExpressionDependency unsafeExpandProducedHierarchies(IContextExpressionDependency dep) {
		return expandProducedHierarchies(dep);
	}

	@Override
	public IContextExpressionDependency cannotBeEvaluatedAsValue(IContextExpressionDependency dep) {
		return dep;
	}
	
	@Override
	public IContextExpressionDependency toValue(IContextExpressionDependency dep) {
		// Unlike evalAsValue, which also intersects the unused set with the produced hierarchies,
		// this only drops the produced hierarchies. For produced [1] and unused null, evalAsValue
		// gives unused [1] while toValue keeps unused null.
		return removeProducedHierarchies(cannotBeEvaluatedAsValue(dep));
	}
	
	@Override
	protected IContextExpressionDependency setProducedHierarchies(
			IContextExpressionDependency dep, 
			int[] producedHierarchies) {
		
		// The caller must pass sorted ordinals, or createDependency throws
		// IllegalArgumentException; the unused set is carried over from the input.
		return ContextExpressionDependency.createDependency(
				producedHierarchies,
				dep.getUnusedHierarchies());
	}
	
	protected IContextExpressionDependency removeProducedHierarchies(IContextExpressionDependency dep) {
		return ContextExpressionDependency.removeProducedHierarchies(dep);
	}

	@Override
	public IContextExpressionDependency withAdditionalDependencies(IContextExpressionDependency dep, Set<String> additionalDependencies) {
		// Additional dependencies play no part in context dependencies and are ignored.
		return dep;
	}

	/**
	 * A procedure to compute the list of unused hierarchies for each encounterd tuple.
	 */
	public class UnusedHierarchiesProcedure extends AllowRecyclingProcedure<ITuple> {
		
		/** The unused hierarchies */
		int[] contextUnusedHierarchies;

		/**
		 * Create a procedure to update the list of hierarchies to ignore by interpreting new tuples.
		 */
		public UnusedHierarchiesProcedure() {
			// A null start means every hierarchy is unused until a tuple with calculated members
			// narrows it.
			contextUnusedHierarchies = null;
		}
		
		/**
		 * Create a procedure to update the hierarchy to ignore by interpreting tuples.
		 * @param contextUnusedHierarchies initial set of unused hierarchies
		 */
		public UnusedHierarchiesProcedure(int[] contextUnusedHierarchies) {
			// A non-null seed is intersected with each tuple's result, so the outcome can only
			// shrink from it.
			this.contextUnusedHierarchies = contextUnusedHierarchies;
		}
		
		@Override
		public boolean execute(ITuple element) {
			try {
				// Calls the enclosing visitor's unusedHierarchies with the running result, so the
				// final value is the intersection over all tuples seen.
				contextUnusedHierarchies = 
					ContextExpressionDependencyVisitor.this.unusedHierarchies(element, contextUnusedHierarchies);
			}
			catch(MdxException e) {
				// execute cannot throw checked exceptions, so the failure is wrapped with the
				// "it_fail" message that the SET case of visit looks for to unwrap it.
				throw new MdxRuntimeException("it_fail", e);
			}
			return true;
			
		}
		
		public int[] getResult() {
			return contextUnusedHierarchies;
		}
	}

}
