package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiMdxAdapter;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.OlapElementLookup;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;

import java.util.Collection;
import java.util.List;

/**
 * Abstraction of the ValueKpiName function : KPI property (KPI_VALUE, KPI_TREND,
 * GOAL, STATUS)
 * 
 */
public abstract class AKpiFunction extends AFixedFunction {

	private static final long serialVersionUID = 1L;

	public AKpiFunction(final String name) {
		// Takes a KPI name as a string and stands for a member.
		super(name, FunctionCategory.KPI, Syntax.Function, Type.MEMBER, Type.STRING);
	}

	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		// Resolution replaces the call with the identifier of the measure that the KPI points to.
		// The call survives only when getUniqueName gives null, and then plan and evaluate produce
		// null.
		IExpression exp = arguments.get(0);

		String expString = FunctionUtil.asLiteralString(exp);

		// A null literal is rejected before any KPI lookup.
		if (expString == null) {
			throw new MdxException("null string is not allowed");
		}

		final IMdxCube cube = resolver.getContext().getCube();
		IMdxMember member = getMember(cube, expString);

		if (member == null)
			return super.resolve(arguments, resolver);

		List<IIdentifier> identifiers = Members.identifierPath(member);
		CompoundIdentifier cid = new CompoundIdentifier(identifiers);
		return resolver.resolve(cid);

	}

	@Override
	public Collection<?> plan(final IFunctionCall call, final IExpressionPlanner planner) throws MdxException {
		return FunctionUtil.NULL_SINGLETON_COLLEC;
	}
	@Override
	public Object evaluate(final IFunctionCall call, final IExpressionEvaluator evaluator) throws MdxException {
		return null;
	}

	@Override
	public <R extends IExpressionDependency> R computeDependency(final IFunctionCall call,
			IExpressionDependencyVisitor<R> visitor) throws MdxException {

		// No dependency is reported, since a call that survives resolution always evaluates to
		// null.
		return visitor.getEmptyDependency();
	}

	/**
	 * @param mdxCube
	 *            IMdxCube
	 * @param kpi
	 *            The KPI name
	 * @return The KPI IMdxMember.
	 */
	protected IMdxMember getMember(final IMdxCube mdxCube, final String kpi) throws MdxException {
		IMdxContext context = mdxCube.getMdxContext();

		// An unknown KPI name always fails, whereas a missing unique name only makes resolution
		// fall back to the default.
		IKpiDescription kpiDesc = context.getKpi(kpi);

		if (kpiDesc == null) {
			throw new MdxException(
					"The " + kpi + " argument passed to the kpi function must be a Key Performance Indicator (KPI) name.");
		}

		KpiMdxAdapter adapter = new KpiMdxAdapter(kpiDesc);

		String uniqueName = getUniqueName(adapter);

		if (null != uniqueName) {
			ICompoundIdentifier id;
			try {
				id = MdxParsingUtils.parseUniqueName(uniqueName);
			} catch (MdxException e) {
				// A parse failure is rethrown with the unique name as the message argument,
				// keeping the cause.
				throw new MdxException(e, "activepivot-mdx", "ERR_STR_TO_MEMBER_UNSUPPORTED_ARG", new Object[]{uniqueName});
			}

			IMdxOlapElement olapElem = OlapElementLookup.get(mdxCube, id.getParts());

			// Only a known member that is a measure is accepted. A non-measure member or an
			// unresolved lookup with that name fails.
			if (olapElem != null && olapElem instanceof IMdxMember && !(olapElem instanceof OlapElementLookup.IUnknownMdxMember)
					&& Members.isMeasure((IMdxMember) olapElem)) {
				return (IMdxMember) olapElem;
			} else {
				throw new MdxException("The member " + uniqueName + " is unknown");
			}

		}

		// Reached only when the adapter gave no unique name.
		return null;
	}

	/**
	 * Use this method to return a member unique name from the given KPI adapter.
	 * Depending on the method called the resulting member will be associated with
	 * a different measure.
	 * 
	 * If the provided adapter has no information to get the requested name, null
	 * is expected.
	 * 
	 * @param kpi
	 * @return The member unique name corresponding to the given KPI or its
	 *         associated KPI measure or null
	 */
	public abstract String getUniqueName(final KpiMdxAdapter kpi);
}
