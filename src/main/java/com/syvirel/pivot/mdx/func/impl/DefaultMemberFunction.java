/*
 * Implements DefaultMember, which returns the default member of a hierarchy. The function
 * registers one inner definition, and both its planning and its evaluation go through
 * defaultMember. That method reads the member at the hierarchy's ordinal from the execution
 * context's default context. Planning collects the default member of every planned hierarchy into
 * a hash set, so hierarchies that share a default member yield one entry.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExecutionContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * The <code>DefaultMember</code> function returns the default member of a hierarchy.
 * </p>
 * 
 * 
 */
public class DefaultMemberFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 8708592338262243678L;

	/**
	 * Constructor
	 */
	public DefaultMemberFunction() {
		super("DefaultMember");
		
		registerDefinition(new DefaultMemberDefinition());
	}
	
	/**
	 * Returns the default member of a hierarchy.
	 * 
	 * @param context the evaluation context
	 * @param hierarchy the hierarchy
	 * 
	 * @return the default member of a hierarchy
	 * 
	 */
	protected IMdxMember defaultMember(IExecutionContext context, IMdxHierarchy hierarchy) throws MdxException {
		// The hierarchy's ordinal is used as a position in the default context, so it must be in
		// range there.
		return context.getDefaultContext().getMember(hierarchy.getOrdinal());
	}
	
	/**
	 * As an inner class, the definition calls defaultMember on its enclosing instance, so a
	 * subclass that overrides that method changes planning and evaluation alike.
	 */
	protected class DefaultMemberDefinition extends AFixedFunctionDefinition {
		
		/** Constructor */
		public DefaultMemberDefinition() {
			super("DefaultMember", FunctionCategory.Navigation, Syntax.Property, Type.MEMBER, Type.HIERARCHY);
		}

		@Override
		public Collection<IMdxMember> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			Set<IMdxMember> result = new HashSet<IMdxMember>();
			for (IMdxHierarchy hier : planner.planHierarchy(call.getArgs().get(0))) {
				result.add(DefaultMemberFunction.this.defaultMember((IExecutionContext) planner.getContext(), hier));
			}
			return result;
		}

		@Override
		public IMdxMember evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			// Evaluation resolves one hierarchy and returns its default member directly, without
			// the de-duplication that planning performs.
			return DefaultMemberFunction.this.defaultMember((IExecutionContext) evaluator.getContext(),
					evaluator.evaluateHierarchy(call.getArgs().get(0)));
		}
		
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call,
				IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// The argument's dependency is wrapped by the visitor's
			// unsafeExpandProducedHierarchies rather than returned as is.
			return visitor.unsafeExpandProducedHierarchies(visitor.visitNthArg(call, 0));
		}
		
	}
}
