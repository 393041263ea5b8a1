package com.syvirel.pivot.mdx.plan.impl;

import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.impl.NonVisualSubCube;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IRTImpactCalculator;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.impl.ExpressionEvaluator;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.property.IMdxCellProperty;
import com.syvirel.pivot.mdx.realtime.impl.PassUpdater;
import com.syvirel.pivot.mdx.realtime.impl.RTUpdateResult;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.ISelectBase;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.ISubSelect;
import com.syvirel.pivot.mdx.utils.impl.ColoredDirectedAcyclicGraph;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * <p>
 * This class is the top-level "owner" of all passes corresponding to a 
 * query definition. It provides several management features, notably
 * interception and traversal capacities.
 * </p>
 * <p>
 * This class also acts as a factory for {@link Pass passes}. To allow
 * for optimizations (see for example the {@link CellPlanResultHeader}),
 * passes must be created via {@link #createNode(PassType, List, Object...)}
 * (instantiating them directly won't obviously provide access to the
 * cell plan result header).
 * </p>
 */
public class PassManager extends ColoredDirectedAcyclicGraph<Pass, PassManager.PassType> {
	
	/**
	 * <p>
	 * Pass types supported by query MDX evaluation.
	 * </p>
	 * <p>
	 * Passes of each type are created via {@link PassManager#createNode(PassType, List, Object...)}:
	 * use it to avoid creating passes on your own.
	 * </p>
	 */
	public static enum PassType {
		
		/**
		 * Default type for passes, when no additional processing is
		 * required.
		 */
		Regular,
		
		/**
		 * This type of pass is reserved for Visual Totals values
		 * computation.
		 */
		VisualTotals,
		
		/**
		 * Most-Inner-IF support (<code>iif(cond, exprIf, exprElse)</code>).
		 */
		IIf,
		
		/**
		 * Intermediate select that acts as the input of another pass (greedy flag
		 * reversed state)
		 */
		SubSelect,
		
		/**
		 * Final select pass, does not act as the input of another pass (not affected
		 * by intermediate select flags)
		 */
		TopSelect
		
	}
	
	/** Id tracker, for debug purposes and intra-passes registry */
	protected int idTracker = -1;
	
	/** Pass registry, for cell retrieval and intra-passes referencing */
	protected Pass[] passes = new Pass[4];
	
	/** Header, pushed to passes */
	protected final CellPlanResultHeader header;
	
	/**
	 * Constructor
	 * 
	 * @param cube initial context cube
	 * @param cellProperties initial context properties
	 */
	public PassManager(IMdxCube cube, IMdxCellProperty[] cellProperties) {
		// The factory must be in place before any createNode call. The header is shared by every
		// pass this manager creates.
		super();
		this.factory = new NodeFactory();
		this.header = new CellPlanResultHeader(cube, cellProperties);
	}
	
	/**
	 * Returns an unused index for a new pass.
	 * 
	 * @return an unused index
	 */
	protected int assignId() {
		// idTracker starts at -1, so indexes are 0, 1, 2 and so on, with no reuse.
		return ++idTracker;
	}
	
	/**
	 * Overriden to support passes index-based traversal & retrieval.
	 */
	@Override
	public Pass createNode(PassType type, List<Pass> children, Object... args) {
		Pass p = super.createNode(type, children, args);
		// Indexes are handed out one at a time, so growing by 4 always covers the new index. For
		// example, a length of 4 and index 4 grow the array to 8.
		if (passes.length <= p.getIndex()) {
			passes = Arrays.copyOf(passes, passes.length + 4);
		}
		
		// Each registry slot is filled once; a second pass with the same index throws.
		if (null != passes[p.getIndex()]) {
			throw new IllegalStateException();
		} else {
			passes[p.getIndex()] = p;
		}
		return p;
	}
	
	/**
	 * Returns the pass at the specified index, null if unknown.
	 * 
	 * @param index index to retrieve
	 * @return the pass at the specified index
	 */
	public Pass getPass(int index) {
		// Negative or out-of-range indexes return null instead of throwing. Unfilled slots inside
		// the array are null too.
		return (index >= 0 && index < passes.length) ? passes[index] : null;
	}
	
	/**
	 * Returns the unique root node.
	 * 
	 * @return the unique root node
	 * @throws IllegalStateException if there is not ONE root node
	 */
	public Pass getRoot() throws IllegalStateException {
		// A graph with zero or several roots cannot be executed.
		if (roots.size() != 1) {
			throw new IllegalStateException("There are " + roots.size() + " roots (!=1):" + roots.toString());
		}
		return roots.iterator().next().getContent();
	}
	
	/**
	 * <p>
	 * Evaluates the passes.
	 * </p>
	 * 
	 * @param evaluator current evaluator
	 * @param passExecutor pass executor to use
	 * @return the resulting cell set
	 * @throws MdxException if an MDX exception occurs
	 */
	public MdxCellSet execute(IExpressionEvaluator evaluator, PassExecutor passExecutor) throws MdxException {
		// The discarded-epoch check runs after the whole traversal. A result computed on a
		// discarded version is therefore never returned.
		accept(passExecutor, getRoot());
		assertNotDiscarded(evaluator);
		return passExecutor.getCellSet();
	}
	
	/**
	 * <p>
	 * Updates the passes.
	 * </p>
	 * 
	 * @param evaluator current evaluator
	 * @param rtImpactCalculator real time impact calculator to use
	 * @return the real time update result (empty or not)
	 * @throws MdxException if an MDX exception occurs
	 */
	public RTUpdateResult update(final ExpressionEvaluator evaluator, final IRTImpactCalculator rtImpactCalculator) throws MdxException {
		// The updater is given the index of the evaluator's cell pass.
		final PassUpdater passUpdater = new PassUpdater(evaluator, rtImpactCalculator, evaluator.getCellPass().getIndex());
		accept(passUpdater, getRoot());
		assertNotDiscarded(evaluator);
		return passUpdater.getResult();
	}
	
	/**
	 * Checks if the epochs on which the query is evaluated has not been discarded,
	 * throws a dedicated exception if so.
	 * 
	 * @param evaluator current evaluator
	 */
	protected void assertNotDiscarded(IExpressionEvaluator evaluator) {
		// Only ActivePivotVersion instances can be detected as discarded. Epochs with no version
		// in the cube are removed from the dependency set itself, so the dependencies shrink as a
		// side effect.
		IMdxCube cube = ((IEvaluationContext) evaluator.getContext()).getCube();
		for (Iterator<IEpoch> iterator = getPivotDependency().getEpochsDependencies().iterator(); iterator.hasNext();) {
			final IEpoch epoch = iterator.next();
			final IActivePivotVersion v = cube.getVersion(epoch);
			if (v != null) {
				if (v instanceof ActivePivotVersion && ((ActivePivotVersion) v).isDiscarded()) {
					throw new DiscardedEpochException("This version has been discarded " + v.getEpochId());
				}
			} else {
				// Epochs without a version in the cube are dropped from the dependencies
				iterator.remove();
			}
		}
	}
	
	/**
	 * Returns the pivot dependency for this execution.
	 * 
	 * @return the pivot dependency for this execution
	 */
	public CellPlanPivotDependency getPivotDependency() {
		return header.getPivotDependency();
	}
	
	/**
	 * <p>
	 * Node factory for the MDX pass graph (singly-linked or duplicated
	 * lineages).
	 * </p>
	 */
	protected class NodeFactory implements ColoredDirectedAcyclicGraph.ICDAGNodeFactory<Pass, PassType> {
		
		@Override
		public Pass create(PassType type, List<Pass> children, Object... args) {
			// The index is taken before argument checking. A creation that throws still uses up an
			// index, and getPass returns null for it.
			int index = assignId();
			switch (type) {
				case Regular:
					return new RegularPass(index, header);
				case VisualTotals:
					final IExpression vtExpression;
					// VisualTotals, IIf and SubSelect each take exactly one argument. TopSelect
					// takes two, the statement followed by the default tuple.
					checkTypes(args, IExpression.class);
					vtExpression = (IExpression)args[0];
					return new VTPass(index, header, vtExpression);
				case IIf:
					final IFunctionCall call;
					checkTypes(args, IFunctionCall.class);
					call = (IFunctionCall)args[0];
					return new IIfPass(index, header, call);
				case SubSelect:
					final ISubSelect subSelect;
					checkTypes(args, ISubSelect.class);
					subSelect = (ISubSelect)args[0];
					return new SubSelectPass(index, header, subSelect);
				case TopSelect:
					final ISelectStatement statement;
					final ITuple defaultTuple;
					checkTypes(args, ISelectStatement.class, ITuple.class);
					statement = (ISelectStatement)args[0];
					defaultTuple = (ITuple)args[1];
					return new TopSelectPass(index, header, statement, defaultTuple);
				default:
					throw new IllegalArgumentException(type.toString());
			}
		}
		
		/**
		 * Checks that the specified args have valid types compared to the corresponding expected
		 * types.
		 * 
		 * @param args args to check
		 * @param types expected types
		 * @throws IllegalArgumentException iff the parameters are inconsistent
		 */
		protected void checkTypes(Object[] args, Class<?>... types) throws IllegalArgumentException {
			// The argument count must match exactly. A null argument passes the type check,
			// whatever type is expected.
			if (args.length != types.length) {
				throw new IllegalArgumentException("Wrong number of arguments: " + Arrays.toString(args) + " and " + Arrays.toString(types));
			}
			for (int i = 0; i < args.length; ++i) {
				if (args[i] != null && !types[i].isInstance(args[i])) {
					throw new IllegalArgumentException("Wrong type for " + i + "th argument. Expected " + types[i].getName() + ", actual " + args[i].getClass().getSimpleName());
				}
			}
		}
		
	}
	
	/**
	 * <p>
	 * Regular, minimally-supported pass.
	 * </p>
	 */
	public static class RegularPass extends Pass {
		
		/**
		 * Constructor
		 * 
		 * @param index pass index
		 * @param header header (shared by all passes of the graph)
		 */
		public RegularPass(int index, CellPlanResultHeader header) {
			super(PassType.Regular, index, header);
		}
		
	}
	
	/**
	 * <p>
	 * Sub-select pass : uses additional properties to store select-related
	 * information (mosly result axes).
	 * </p>
	 */
	public static class SubSelectPass extends SelectPass<ISubSelect> {
		
		/** Actual computed sets, given the query's definition */
		protected ISet[] computedAxes;
		
		/**
		 * Visual subcube
		 */
		protected ISubCubeProperties visualSubcube;
		
		/**
		 * Non Visual subcube
		 */
		protected NonVisualSubCube nonVisualSubcube;
		
		/**
		 * Constructor.
		 * 
		 * @param index pass index
		 * @param header pass header
		 * @param select the sub-select expression
		 */
		public SubSelectPass(int index, CellPlanResultHeader header, ISubSelect select) {
			super(PassType.SubSelect, index, header, select);
		}
		
		/**
		 * @return the computedAxes
		 */
		public ISet[] getComputedAxes() {
			return computedAxes;
		}
		
		/**
		 * @param computedAxes the computedAxes to set
		 */
		public void setComputedAxes(ISet[] computedAxes) {
			this.computedAxes = computedAxes;
		}
		
		/**
		 * Gets the visual subcube.
		 * 
		 * @return the visual subcube
		 */
		public ISubCubeProperties getVisualSubcube() {
			// These asserts only fire with assertions enabled. Visual accessors are meant for
			// visual sub-selects only, and the non-visual ones below for non-visual sub-selects.
			assert (!select.getIsNonVisual()) : "This subselect is non visual, and this operation is reserved to visual selects" ;
			return visualSubcube;
		}
		
		/**
		 * Sets the visual subcube appropriately
		 * 
		 * @param subCube subcube to set
		 */
		public void setVisualSubcube(ISubCubeProperties subCube) {
			assert (!select.getIsNonVisual()) : "This subselect is non visual, and this operation is reserved to visual selects" ;
			this.visualSubcube = subCube;
		}
		
		/**
		 * Gets the Non visual subcube.
		 * 
		 * @return the Non visual subcube
		 */
		public NonVisualSubCube getNonVisualSubcube() {
			assert (select.getIsNonVisual()) : "This subselect is visual, and this operation is reserved to non visual selects" ;
			return nonVisualSubcube;
		}
		
		/**
		 * Sets the non visual subcube appropriately
		 * 
		 * @param subCube subcube to set
		 */
		public void setNonVisualSubcube(NonVisualSubCube subCube) {
			assert (select.getIsNonVisual()) : "This subselect is visual, and this operation is reserved to non visual selects" ;
			this.nonVisualSubcube = subCube;
		}
		
	}
	
	/**
	 * <p>
	 * Top-select pass : stores the default tuple of the final select.
	 * </p>
	 */
	public static class TopSelectPass extends SelectPass<ISelectStatement> {
		
		/**
		 * Default tuple, must be computed prior to pass generation,
		 * given the global query context and the available epochs.
		 */
		protected final ITuple defaultTuple;
		
		/**
		 * Constructor.
		 * 
		 * @param index pass index
		 * @param header pass header
		 * @param select the top select expression
		 * @param defaultTuple computed default tuple
		 */
		public TopSelectPass(int index, CellPlanResultHeader header, ISelectStatement select, ITuple defaultTuple) {
			super(PassType.TopSelect, index, header, select);
			
			// The default tuple is fixed at construction and never recomputed by this pass.
			this.defaultTuple = defaultTuple;
		}
		
		/**
		 * @return the default tuple
		 */
		public ITuple getDefaultTuple() {
			return defaultTuple;
		}
		
	}
	
	/**
	 * <p>
	 * Select-related pass. Provides information about the
	 * AST node the pass handles.
	 * </p>
	 */
	protected static abstract class SelectPass<T extends ISelectBase> extends Pass {
		
		/** Original MDX select expression */
		protected final T select;
		
		/**
		 * Constructor.
		 * 
		 * @param type pass's type
		 * @param index index
		 * @param header header
		 * @param select associated select
		 */
		protected SelectPass(PassType type, int index, CellPlanResultHeader header, T select) {
			super(type, index, header);
			this.select = select;
		}
		
		/**
		 * @return the select expression
		 */
		public T getSelect() {
			return select;
		}
		
	}
	
	/**
	 * <p>
	 * Visual totals pass. Will process VTs expressions.
	 * </p>
	 */
	public static class VTPass extends Pass {
		
		/** Visual Totals expressions to evaluate */
		protected final List<IExpression> visualTotalExpressions = new LinkedList<>();
		
		/**
		 * Constructor.
		 * 
		 * @param index Pass index
		 * @param header Pass header
		 * @param vtExpression Visual totals expression to evaluate
		 */
		public VTPass(int index, CellPlanResultHeader header, IExpression vtExpression) {
			super(PassType.VisualTotals, index, header);
			// The list starts with the constructor's expression. The getter returns this same
			// list, so expressions added through it are evaluated too.
			this.visualTotalExpressions.add(vtExpression);
		}
		
		/**
		 * @return the visual totals expressions to evaluate
		 */
		public List<IExpression> getVisualTotalExpressions() {
			return visualTotalExpressions;
		}
		
	}
	
	/**
	 * Stores the Most-Inner-IF specific function call to be
	 * processed as a low-level pass feature
	 */
	public static class IIfPass extends Pass {
		
		protected final IFunctionCall iifCall;
		
		/**
		 * The executor reads the condition from argument 0 of this call.
		 */
		public IIfPass(int index, CellPlanResultHeader header, IFunctionCall call) {
			super(PassType.IIf, index, header);
			
			this.iifCall = call;
		}
		
		public IFunctionCall getCall() {
			return iifCall;
		}

	}
	
	/**
	 * Prints the pass hierarchy of the given manager to the standard output.
	 */
	public static void dump(PassManager manager) {
		try {
			// Failures while printing are reported to standard error and not propagated.
			manager.accept(new PassManagerPrinter());
		} catch (MdxException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Print out the pass hierarchy.
	 *
	 */
	protected static class PassManagerPrinter extends APassVisitor {

		protected PassManagerPrinter() {
			// No evaluator is given; printing never evaluates anything.
			super(null);
		}
		
		protected String passName(Pass pass) {
			return pass.getClass().getSimpleName() + pass.getIndex();
		}

		@Override
		public void visit(ColoredDirectedAcyclicGraph<Pass, ?> graph, Pass pass) throws MdxException {
			final List<? extends Pass> children = graph.getChildren(pass);
			// Children are listed by name first, then visited depth-first. A parent is marked
			// visited only after all its children.
			if (null == children || children.isEmpty()) {
				System.out.println(passName(pass) + " (leaf)");
			} else {
				System.out.println(passName(pass) + ":");
				// Print children
				for (Pass child : children) {
					System.out.println("\t" + passName(child));
				}
				// Children are visitable before the parent
				for (Pass child : children) {
					if (!isVisited(child)) {
						graph.accept(this, child);
					}
				}
				setVisited(pass);
			}
		}

		@Override
		protected void visitRegular(ColoredDirectedAcyclicGraph<Pass, ?> graph, RegularPass pass) throws MdxException {
			// visit above handles every pass itself and never dispatches by type, so reaching any
			// of these methods is an error.
			throw new IllegalStateException();
		}

		@Override
		protected void visitSubSelect(ColoredDirectedAcyclicGraph<Pass, ?> graph, SubSelectPass pass) throws MdxException {
			throw new IllegalStateException();
		}

		@Override
		protected void visitVisualTotals(ColoredDirectedAcyclicGraph<Pass, ?> graph, VTPass pass) throws MdxException {
			throw new IllegalStateException();
		}

		@Override
		protected void visitIif(ColoredDirectedAcyclicGraph<Pass, ?> graph, IIfPass pass) throws MdxException {
			throw new IllegalStateException();
		}

		@Override
		protected void visitTopSelect(ColoredDirectedAcyclicGraph<Pass, ?> graph, TopSelectPass pass) throws MdxException {
			throw new IllegalStateException();
		}
		
	}
	
}
