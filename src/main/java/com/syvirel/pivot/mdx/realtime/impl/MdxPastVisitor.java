package com.syvirel.pivot.mdx.realtime.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiExpression;
import com.syvirel.biz.pivot.definitions.IKpiFormula;
import com.syvirel.biz.pivot.definitions.IKpiGraphicExpression;
import com.syvirel.biz.pivot.definitions.impl.KpiMdxAdapter;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.ARecursiveSelectVisitor;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ICaseExpression;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.ISelectBase;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.ISubSelect;
import com.syvirel.pivot.mdx.statement.IUnresolvedFunctionCall;
import com.syvirel.pivot.mdx.statement.IWhenClause;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Special {@link IExpressionVisitor} which accumulates all calls
 * to PASTPERIODS that it encounters in the associated {@link IExpression}.
 * It is recursive on sub-selects so that the calls to PASTPERIODS in the
 * sub-selects will be encountered. WITH expressions are visited too. Measures
 * referred to by name or as part of KPIs are also followed.
 *
 */
public class MdxPastVisitor extends ARecursiveSelectVisitor<Void> implements IExpressionVisitor<Void> {

	/** Contains all calls to PASTPERIODS which have been encountered so far */
	protected final Set<Pair<Integer, String>> calls;

	/** Contains KPIs defined on the cube */
	protected final Map<String, KpiMdxAdapter> kpis = new HashMap<>();

	/** Contains the formulae defined on the cube */
	protected final Map<String, ICalculatedMemberDescription> formulae = new HashMap<>();

	/** Contains the formulae followed since the last reset, keyed as in formulae */
	private final Map<String, ICalculatedMemberDescription> followedFormulae = new HashMap<>();

	/** Constructor */
	public MdxPastVisitor() {
		// Without KPIs the formula map stays empty, so identifiers never lead to another
		// expression; only PASTPERIODS calls written directly in the query are collected.
		this.calls = new HashSet<>();
	}

	/** Constructor */
	public MdxPastVisitor(Collection<IKpiDescription> kpis) throws MdxException {
		this();

		// A null or empty collection is accepted and leaves both maps empty.
		if (kpis != null && !kpis.isEmpty()) {
			for (IKpiDescription kpi : kpis) {
				final KpiMdxAdapter adapter = new KpiMdxAdapter(kpi, true);
				// KPIs are keyed by their exact unique name, so KPI function lookups are
				// case-sensitive; a later KPI with the same name replaces the earlier one.
				this.kpis.put(kpi.getUniqueName(), adapter);

				for (IKpiFormula formula : adapter.getFormulae()) {
					// Keys are lower-cased here and lower-cased again in parseFormula, so measure
					// references match regardless of case.
					this.formulae.put(formula.getMeasure().toLowerCase(), formula.asCalculatedMember());
				}
			}
		}
	}

	/**
	 * @return whether we detected PASTPERIODS occurrences.
	 */
	public boolean usePastFunction() {
		return !this.calls.isEmpty();
	}

	/**
	 * Defines the pair (depth, timeUnit) for each level referred to by a call to PASTPERIODS.
	 * 
	 * @return the pair (n, timeUnit) for each PASTPERIODS(n, timeUnit)
	 */
	public Set<Pair<Integer, String>> getPastUsages() {
		// This is the live set, not a copy; reset() empties it in place.
		return calls;
	}

	/**
	 * Resets this visitor. It is recommended to call this method after
	 * each expression.
	 */
	public void reset() {
		// The collected calls are cleared and the formulae followed so far are put back, so
		// later visits can follow them again.
		this.calls.clear();
		this.formulae.putAll(this.followedFormulae);
		this.followedFormulae.clear();
	}
	
	@Override
    public Void visit(IUnresolvedFunctionCall functionCall) throws MdxException {
		if (functionCall.getName().equalsIgnoreCase("PastPeriods")) {
			List<IExpression> args = functionCall.getArguments();
			// The second argument's text must parse as an integer; otherwise NumberFormatException
			// is thrown. A call with fewer than three arguments throws IndexOutOfBoundsException.
			Integer duration = Integer.valueOf(args.get(1).toString());
			if (duration == 0) {
				// if duration is 0, 0 past periods, nothing to react on
				return null;
			}
			String timeUnit = args.get(2).toString();
			// PASTPERIODS(3, X) records (3, text of X). Negative durations are kept; only 0 is
			// dropped.
			this.calls.add(new Pair<>(duration, timeUnit));
		} else if (functionCall.getName().equalsIgnoreCase("KPIValue")) {
			// An unknown KPI name makes getKpi throw, so one bad KPI reference fails the whole
			// visit.
			String kpiName = functionCall.getArguments().get(0).toString();
			KpiMdxAdapter kpi = getKpi(kpiName);
			parseKpiFormula(kpi.getValue());
		} else if (functionCall.getName().equalsIgnoreCase("KPIGoal")) {
			String kpiName = functionCall.getArguments().get(0).toString();
			KpiMdxAdapter kpi = getKpi(kpiName);
			parseKpiFormula(kpi.getGoal());
		} else if (functionCall.getName().equalsIgnoreCase("KPIStatus")) {
			String kpiName = functionCall.getArguments().get(0).toString();
			KpiMdxAdapter kpi = getKpi(kpiName);
			parseKpiFormula(kpi.getStatus());
		} else if (functionCall.getName().equalsIgnoreCase("KPITrend")) {
			String kpiName = functionCall.getArguments().get(0).toString();
			KpiMdxAdapter kpi = getKpi(kpiName);
			parseKpiFormula(kpi.getTrend());
		} else if (functionCall.getName().equalsIgnoreCase("KPIStart")) {
			String kpiName = functionCall.getArguments().get(0).toString();
			KpiMdxAdapter kpi = getKpi(kpiName);
			parseKpiFormula(kpi.getStart());
		} else if (functionCall.getName().equalsIgnoreCase("KPIExpiry")) {
			String kpiName = functionCall.getArguments().get(0).toString();
			KpiMdxAdapter kpi = getKpi(kpiName);
			parseKpiFormula(kpi.getExpiry());
		} else if (functionCall.getArguments() != null) {
			for (IExpression args : functionCall.getArguments()) {
				args.accept(this);
			}
		}
		
		return null;
    }

	@Override
	public Void visit(ICaseExpression caseExp) throws MdxException {
		if (caseExp.getElse() != null) {
			caseExp.getElse().accept(this);
		}

		if (caseExp.getMatch() != null) {
			caseExp.getMatch().accept(this);
		}

		if (caseExp.getWhens() != null) {
			for (IWhenClause when : caseExp.getWhens()) {
				when.getWhen().accept(this);
				when.getThen().accept(this);
			}
		}

		return null;
	}

	@Override
	public Void visit(ICompoundIdentifier compoundIdentifier) throws MdxException {
		// The whole identifier text is used as a formula key, such as a full measure name.
		parseFormula(compoundIdentifier.toString());
		return null;
	}
	
	@Override
	public Void visit(IIdentifier identifier) throws MdxException {
		// A bare identifier is looked up as a measure
		final String measureIdentifier = MdxNamingUtil.quote("Measures") + "." + identifier.toMdx();
		// Unquoted names only match if the stored measure name has the same form after
		// lower-casing.
		parseFormula(measureIdentifier);
		return null;
	}

	@Override
	public Void visit(IFunctionCall functionCall) throws MdxException {
		// Resolved function calls are not followed
		return null;
	}

	@Override
	public <T> Void visit(ILiteral<T> literal) throws MdxException {
		return null;
	}

	@Override
	public Void visit(IMemberExpression member) throws MdxException {
		return null;
	}

	@Override
	public Void visit(ILevelExpression level) throws MdxException {
		return null;
	}

	@Override
	public Void visit(IHierarchyExpression hier) throws MdxException {
		return null;
	}

	@Override
	public Void visit(IDimensionExpression dim) throws MdxException {
		return null;
	}

	@Override
	public Void visit(IFunctionKeyword keyword) throws MdxException {
		return null;
	}

	@Override
	public Void visit(INamedSetReference namedSet) throws MdxException {
		return null;
	}

	@Override
	public Void visit(IAliasedSet aliasedSet) throws MdxException {
		return null;
	}

	@Override
	protected void handleSubSelect(ISubSelect subSelect) throws MdxException {
		// A sub-select carries no WITH list, so only its axes and slicer are visited.
		handle(subSelect);
	}

	@Override
	protected Void handleSelect(ISelectStatement select) throws MdxException {
		// Visit the axes and the slicer.
		handle(select);

		// Visit the WITH expressions.
		final List<IFormulaSpecification> withMembers = select.getWithList();
		if (withMembers != null) {
			for (IFormulaSpecification withMember : withMembers) {
				withMember.getExpression().accept(this);
			}
		}

		return null;
	}

	protected void handle(ISelectBase selectBase) throws MdxException {
		// Visit all axes.
		for (IAxisSpecification axis : selectBase.getAxes()) {
			axis.getExpression().accept(this);
		}

		// Visit the slicer.
		IAxisSpecification slicer = selectBase.getSlicerAxis();
		if (slicer != null) {
			slicer.getExpression().accept(this);
		}
	}

	protected KpiMdxAdapter getKpi(String name) throws MdxException {
		KpiMdxAdapter kpi = this.kpis.get(name);

		if (kpi != null) {
			return kpi;
		} else {
			throw new MdxException("Unknown KPI found: " + name);
		}
	}

	protected void parseKpiFormula(IKpiExpression expression) throws MdxException {
		if (null != expression) {
			this.parseFormula(expression.getExpression());
		}
	}

	protected void parseKpiFormula(IKpiGraphicExpression expression) throws MdxException {
		if (null != expression) {
			this.parseFormula(expression.getExpression());
		}
	}

	protected void parseFormula(String formulaName) throws MdxException {
		// The formula is removed before being followed, so self-referencing or mutually
		// referencing formulae cannot recurse without end. Each formula is followed at most once
		// until the next reset().
		ICalculatedMemberDescription formula = this.formulae.remove(formulaName.toLowerCase());
		if (formula != null) {
			this.followedFormulae.put(formulaName.toLowerCase(), formula);
			IExpression valueExpr = MdxParsingUtils.parseExpression(formula.getExpression());
			valueExpr.accept(this);
		}
	}

}
