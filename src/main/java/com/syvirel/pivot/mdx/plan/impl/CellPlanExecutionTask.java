/*
 * Defines the units of work in a cell-evaluation plan: fetching an aggregate for a key, evaluating
 * an expression for one tuple, and evaluating a named set. Each concrete task's accept calls the
 * matching visit overload, so a visitor handles tasks by double dispatch instead of type checks.
 * All tasks share a scope and an optional list of tuple tasks recorded as unavailable. Each
 * subclass bases equals and hashCode on a few identifying fields only, so tasks can be
 * deduplicated in hash collections while their mutable flags and collected tuples change.
 */
package com.syvirel.pivot.mdx.plan.impl;

import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.epoch.IMdxVersionRestriction;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.IExpression;

import gnu.trove.map.TIntObjectMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A {@link TupleExecTask} is a request for the evaluation of an {@link IExpression} for one {@link ITuple}.
 */
public abstract class CellPlanExecutionTask implements PassDirectedExecutionGraph.ITask {

	/** Visitor */
	public static interface ICellPlanExecutionTaskVisitor<R> {
		/**
		 * There is one overload per concrete task type. The caller's arg is passed through
		 * unchanged and the visitor's result is returned by accept.
		 */
		public R visit(AggregateKeyTask task, R arg) throws MdxException;

		public R visit(TupleExecTask task, R arg) throws MdxException;

		public R visit(NamedSetExecTask task, R arg) throws MdxException;
	}

	/** Scope management */
	protected MultiScope scope;

	public MultiScope getScope() {
		return scope;
	}

	public void setScope(MultiScope scope) {
		this.scope = scope;
	}

	/**
	 * A task never records itself as unavailable. The list is created on the first call, and
	 * repeated calls with the same task add duplicate entries.
	 */
	public void addUnavailable(TupleExecTask task) {
		if (task == this) {
			return;
		}
		if (null == unavailable) {
			unavailable = new ArrayList<>();
		}
		unavailable.add(task);
	}

	/**
	 * Stays null until addUnavailable records a task, so getUnavailables returns null rather than
	 * an empty list when nothing was recorded.
	 */
	protected List<TupleExecTask> unavailable;

	/**
	 * Returns the field itself, not a copy, so callers share the same list that addUnavailable
	 * appends to.
	 */
	public List<TupleExecTask> getUnavailables() {
		return this.unavailable;
	}

	public abstract <R> R accept(ICellPlanExecutionTaskVisitor<R> visitor, R arg) throws MdxException;

	/**
	 * Request to retrieve the aggregated value for an aggregated key.
	 */
	public static class AggregateKeyTask extends CellPlanExecutionTask {

		protected final AggregateKey key;

		/**
		 * Filled through add. Being a HashSet, it drops a tuple already present, and it takes no
		 * part in equals or hashCode.
		 */
		protected final Set<ITuple> tuples;

		protected final IMdxVersionRestriction versionRestriction;

		/**
		 * Remains null until setPivotDependencies is called, so readers must handle the absent
		 * case.
		 */
		protected TIntObjectMap<IMdxMember[]> pivotDependencies = null;

		public AggregateKeyTask(final AggregateKey key, IMdxVersionRestriction versionRestriction) {
			super();
			this.tuples = new HashSet<ITuple>();
			this.key = key;
			this.versionRestriction = versionRestriction;
		}

		/**
		 * Sets {@link #pivotDependencies}
		 * 
		 * @param pivotDependencies the pivotDependencies to set
		 */
		public void setPivotDependencies(TIntObjectMap<IMdxMember[]> pivotDependencies) {
			this.pivotDependencies = pivotDependencies;
		}

		/**
		 * @return the pivotDependencies
		 */
		public TIntObjectMap<IMdxMember[]> getPivotDependencies() {
			return pivotDependencies;
		}

		public void add(ITuple tuple) {
			tuples.add(tuple);
		}

		public AggregateKey getKey() {
			return key;
		}

		/**
		 * Returns the version restriction passed to the constructor.
		 */
		public IMdxVersionRestriction getEpoch() {
			return this.versionRestriction;
		}

		public Set<ITuple> getTuples() {
			return tuples;
		}

		@Override
		public <R> R accept(final ICellPlanExecutionTaskVisitor<R> visitor, final R arg) throws MdxException {
			return visitor.visit(this, arg);
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Only key and version restriction feed the hash, matching equals. For example, two
			// tasks with the same key and restriction but different collected tuples are equal and
			// share a bucket.
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			result = prime * result + ((versionRestriction == null) ? 0 : versionRestriction.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			AggregateKeyTask other = (AggregateKeyTask) obj;
			if (key == null) {
				if (other.key != null) {
					return false;
				}
			} else if (!key.equals(other.key)) {
				return false;
			}
			if (versionRestriction == null) {
				if (other.versionRestriction != null) {
					return false;
				}
			} else if (!versionRestriction.equals(other.versionRestriction)) {
				return false;
			}
			return true;
		}

		@Override
		public String toString() {
			return "Agg - " + key + " - " + versionRestriction + " - " + tuples;
		}

	}

	/**
	 * Request for internal execution.
	 */
	public static class TupleExecTask extends CellPlanExecutionTask {

		protected final ITuple tuple;
		protected final IExpression expression;

		/**
		 * Set at construction; afterwards forceEvaluation can only switch it on, never back off.
		 */
		protected boolean eagerEvaluation;

		/**
		 * One-way flag: starts false and markCellPropertiesPlanned sets it to true permanently.
		 */
		protected boolean plannedCellProperties = false;

		/**
		 * Builds a task with a null expression, which equals and hashCode treat as a regular
		 * value.
		 */
		public TupleExecTask(final ITuple tuple, boolean eagerEvaluation) {
			this(tuple, null, eagerEvaluation);
		}

		public TupleExecTask(final ITuple tuple, final IExpression expression, boolean eagerEvaluation) {
			this.tuple = tuple;
			this.expression = expression;
			this.eagerEvaluation = eagerEvaluation;
		}

		public ITuple getTuple() {
			return tuple;
		}

		public IExpression getExpression() {
			return expression;
		}

		public boolean getCellPropertiesPlanned() {
			return plannedCellProperties;
		}

		public void markCellPropertiesPlanned() {
			this.plannedCellProperties = true;
		}

		public void forceEvaluation() {
			this.eagerEvaluation = true;
		}

		public boolean isEagerEvaluation() {
			return eagerEvaluation;
		}

		@Override
		public <R> R accept(final ICellPlanExecutionTaskVisitor<R> visitor, final R arg) throws MdxException {
			return visitor.visit(this, arg);
		}

		@Override
		public String toString() {
			return "For - " + tuple + " - " + expression;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// The flags are left out of the hash and of equals, so tasks that differ only in
			// eagerEvaluation or planned cell properties count as the same task.
			result = prime * result + ((expression == null) ? 0 : expression.hashCode());
			result = prime * result + ((tuple == null) ? 0 : tuple.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			TupleExecTask other = (TupleExecTask) obj;
			if (expression == null) {
				if (other.expression != null) {
					return false;
				}
			} else if (!expression.equals(other.expression)) {
				return false;
			}
			if (tuple == null) {
				if (other.tuple != null) {
					return false;
				}
			} else if (!tuple.equals(other.tuple)) {
				return false;
			}
			return true;
		}

	}

	public static class NamedSetExecTask extends CellPlanExecutionTask {

		protected final INamedSetReference namedSet;

		/**
		 * Defaults to false until setNonOptimizedEvaluation changes it. It does not affect
		 * equality.
		 */
		protected boolean nonOptimizedEval = false;

		public NamedSetExecTask(final INamedSetReference namedSet) {
			super();
			this.namedSet = namedSet;
		}

		public void setNonOptimizedEvaluation(boolean nonOptimizedEvaluation) {
			this.nonOptimizedEval = nonOptimizedEvaluation;
		}

		public boolean isNonOptimizedEvaluation() {
			return this.nonOptimizedEval;
		}

		public INamedSetReference getNamedSet() {
			return namedSet;
		}

		@Override
		public <R> R accept(final ICellPlanExecutionTaskVisitor<R> visitor, final R arg) throws MdxException {
			return visitor.visit(this, arg);
		}

		@Override
		public String toString() {
			// Reads the name through namedSet.getNamedSet(), so it requires a non-null reference.
			return this.getClass().getSimpleName() + '-' + namedSet.getNamedSet().getName();
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;

			// namedSet reference are built out of the context
			// But only the named set expression is relevant for it's evaluation
			IExpression expression = namedSet.getNamedSet().getExpression();

			// Only the named set's expression feeds the hash, so references built in different
			// contexts around the same expression fall into one bucket. equals then compares the
			// references themselves.
			result = prime * result + ((expression == null) ? 0 : expression.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			NamedSetExecTask other = (NamedSetExecTask) obj;
			if (namedSet == null) {
				if (other.namedSet != null) {
					return false;
				}
			} else if (!namedSet.equals(other.namedSet)) {
				return false;
			}
			return true;
		}
	}

}
