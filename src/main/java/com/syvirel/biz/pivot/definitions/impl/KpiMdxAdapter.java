package com.syvirel.biz.pivot.definitions.impl;

import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiExpiryDescription;
import com.syvirel.biz.pivot.definitions.IKpiFormula;
import com.syvirel.biz.pivot.definitions.IKpiGoalDescription;
import com.syvirel.biz.pivot.definitions.IKpiStartDescription;
import com.syvirel.biz.pivot.definitions.IKpiStatusDescription;
import com.syvirel.biz.pivot.definitions.IKpiTrendDescription;
import com.syvirel.biz.pivot.definitions.IKpiValueDescription;
import com.syvirel.biz.pivot.definitions.IUnresolvedImport;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IIdentifier;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * Simple adapter to augment a raw {@link IKpiDescription} with {@link IKpiFormula}. If a measure is provided instead of calculated expression,
 * the getters return the measure whereas {@link #getFormulae()} contains no formula for this property.
 * <p>
 * 
 *
 */
public class KpiMdxAdapter implements IKpiDescription {

	private static final long serialVersionUID = 201501231551L;

	/** Internal copy of KPI to manage the raw KPI without to pollute its state */
	protected final KpiDescription kpi;

	/** Do we need to sort the epoches when retrieving them ? */
	protected final Boolean epochAscSorted;

	/**
	 * Delegate database to manage all the underlying property formulae
	 */
	protected final Map<Object, IKpiFormula> formulae = new HashMap<Object, IKpiFormula>();

	/** Key for the timeframe start formula */
	protected static final String START_FORMULA = "Start";
	/** Key for the timeframe end formula */
	protected static final String EXPIRY_FORMULA = "Expiry";
	// NB: Other formulae use KpiProperty as key in this map

	/**
	 * Constructor
	 * 
	 * @param rawKpi the raw KPI
	 */
	public KpiMdxAdapter(IKpiDescription rawKpi) {
		this(rawKpi, null);
	}

	/**
	 * Constructor
	 * 
	 * @param rawKpi the raw KPI
	 * @param ascOrder whether the epochs are sorted in ascending order (may be null)
	 */
	public KpiMdxAdapter(IKpiDescription rawKpi, Boolean ascOrder) {
		// Trimming and set() calls below act on this KpiDescription built from rawKpi, never
		// through rawKpi itself.
		this.kpi = new KpiDescription(rawKpi);
		this.epochAscSorted = ascOrder;

		// Each property ends up either with a formula or with a trimmed measure name, never both.
		for (Map.Entry<KpiDescription.KpiProperty, String> p : kpi.getMeasureProperties()) {
			KpiDescription.KpiProperty measure = p.getKey();
			String expression = p.getValue();

			// With during, the status is handled by the time smoothing formulae below
			if (measure == KpiDescription.KpiProperty.STATUS && kpi.getDuring() != null) {
				continue;
			}

			if (!isMeasure(expression)) {
				IKpiFormula formula = new BasicKpiFormula(kpi, measure);
				formulae.put(measure, formula);
			} else {
				// Measure names are trimmed so the getters and the generated MDX use them without
				// surrounding whitespace.
				kpi.set(measure, kpi.get(measure).trim());
			}
		}

		// Time smoothing
		if (kpi.getDuring() != null) {

			// STATUS was skipped by the loop when during is set, so this value is still untrimmed.
			String rawStatus = kpi.get(KpiDescription.KpiProperty.STATUS);

			// STEP 1 : create instant status formula/measure

			IKpiFormula simpleStatus = new DuringStatusFormula.DuringInstantStatusFormula(kpi);
			// "__Status" is a String key, distinct from the STATUS enum key used below. The
			// instant formula therefore survives alongside the smoothed one.
			formulae.put("__Status", simpleStatus);

			// STEP 2 : statement to smooth the status over current epoch to the first one included in during

			// Auto determine whether to use BasicKpiFormula (when JSON provides an IKpiFormula 'expression') or measure (when MDX hierarchy provides a native measure)
			String instantStatus = isMeasure(rawStatus) ? rawStatus.trim() : simpleStatus.getMeasure();

			// Smooth the instant status
			IKpiFormula stdStatus = new DuringStatusFormula(kpi, instantStatus);
			formulae.put(KpiDescription.KpiProperty.STATUS, stdStatus);

			// Creation order matters: start needs the smoothed status measure, and expiry needs
			// the start measure.
			IKpiFormula start = new DuringStartFormula(kpi, instantStatus, stdStatus.getMeasure(), epochAscSorted);
			formulae.put(START_FORMULA, start);

			IKpiFormula expiry = new DuringExpiryFormula(kpi, start.getMeasure());
			formulae.put(EXPIRY_FORMULA, expiry);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public KpiMdxAdapter clone() {
		// Formulae are rebuilt from a clone of the internal KPI rather than shared. epochAscSorted
		// carries over.
		return new KpiMdxAdapter(kpi.clone(), epochAscSorted);
	}

	// ---------------------------------------------------
	// IKpiDescription implementation
	// ---------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public String getMeasureGroup() {
		return kpi.getMeasureGroup();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getUniqueName() {
		return kpi.getUniqueName();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getCaption() {
		return kpi.getCaption();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDescription() {
		return kpi.getDescription();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDisplayFolder() {
		return kpi.getDisplayFolder();
	}

	/**
	 * {@inheritDoc}
	 */
	public IKpiValueDescription getValue() {
		IKpiFormula formula = formulae.get(KpiDescription.KpiProperty.VALUE);
		// With a formula, expose its generated measure plus the format kept on the KPI. Otherwise
		// the raw value holds a plain measure name.
		return (formula != null) ? new KpiValueDescription(formula.getMeasure(), kpi.get(KpiDescription.KpiProperty.VALUE_FORMAT)) : kpi.getValue();
	}

	/**
	 * {@inheritDoc}
	 */
	public IKpiGoalDescription getGoal() {
		IKpiFormula formula = formulae.get(KpiDescription.KpiProperty.GOAL);
		return (formula != null) ? new KpiGoalDescription(formula.getMeasure(), kpi.get(KpiDescription.KpiProperty.GOAL_FORMAT)) : kpi.getGoal();
	}

	/**
	 * {@inheritDoc}
	 */
	public IKpiStatusDescription getStatus() {
		IKpiFormula formula = formulae.get(KpiDescription.KpiProperty.STATUS);
		return (formula != null) ? new KpiStatusDescription(formula.getMeasure(), kpi.get(KpiDescription.KpiProperty.STATUS_GRAPHIC)) : kpi.getStatus();
	}

	/**
	 * {@inheritDoc}
	 */
	public IKpiTrendDescription getTrend() {
		IKpiFormula formula = formulae.get(KpiDescription.KpiProperty.TREND);
		return (formula != null) ? new KpiTrendDescription(formula.getMeasure(), kpi.get(KpiDescription.KpiProperty.TREND_GRAPHIC)) : kpi.getTrend();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getWeight() {
		IKpiFormula formula = formulae.get(KpiDescription.KpiProperty.WEIGHT);
		return (formula != null) ? formula.getMeasure() : kpi.getWeight();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getParent() {
		return kpi.getParent();
	}

	/**
	 * {@inheritDoc}
	 */
	public String getDuring() {
		return kpi.getDuring();
	}

	/**
	 * {@inheritDoc}
	 */
	public IKpiStartDescription getStart() {
		IKpiFormula formula = formulae.get(START_FORMULA);
		// Start and expiry formulae exist only when during is set, so both getters return null
		// otherwise. The format is always null.
		return (formula != null) ? new KpiStartDescription(formula.getMeasure(), null) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public IKpiExpiryDescription getExpiry() {
		IKpiFormula formula = formulae.get(EXPIRY_FORMULA);
		return (formula != null) ? new KpiExpiryDescription(formula.getMeasure(), null) : null;
	}

	/**
	 * {@inheritDoc}
	 */
	public void validate(Object... parameters) throws QuartetRuntimeException {
		kpi.validate(parameters);
	}

	/**
	 * {@inheritDoc}
	 */
	public List<IUnresolvedImport> getUnresolvedImports() {
		return kpi.getUnresolvedImports();
	}

	// ---------------------------------------------------
	// Object overrides
	// ---------------------------------------------------

	/**
	 * {@inheritDoc}
	 */
	public int hashCode() {
		// Hash and equality depend only on kpi. Adapters differing only in epochAscSorted are
		// equal.
		return kpi.hashCode();
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof KpiMdxAdapter))
			return false;
		KpiMdxAdapter o = (KpiMdxAdapter) obj;
		return kpi.equals(o.kpi);
	}

	/**
	 * {@inheritDoc}
	 */
	public String toString() {
		return String.format("KPI {%s} with formulae %s", kpi, formulae);
	}

	// ---------------------------------------------------
	// HELPERS
	// ---------------------------------------------------

	/**
	 * @return the formulae managed by this KPI (if any) that it compiled to {@link CalculatedMemberDescription}
	 */
	public Collection<IKpiFormula> getFormulae() {
		// HashMap.values() is a live view in no particular order.
		return formulae.values();
	}

	/**
	 * Manual attempt to detect measures when the underlying cubes are dynamically provided by the user
	 * <p>
	 * <ul>
	 * <li>We arbitrarily assume that measure names do not contain dots, otherwise the logic is much more complicated and flakier</li>
	 * <li>Provides a relatively low-cost way of identifying measures when the sub-cube is dynamic and changeable at any time, meaning that a full MDX query
	 * parsing may return an unreliable result</li>
	 * </ul>
	 * 
	 * @param expression the value/goal/status/trend/weight expression as specified by the user
	 * @return <strong>true</strong> if the expression is a single name or has the form [Measures].[MeasureName]
	 */
	protected boolean isMeasure(String expression) {
		try {
			// An expression that fails to parse counts as not a measure, so the constructor turns
			// it into a formula.
			ICompoundIdentifier ci = MdxParsingUtils.parseUniqueName(expression);
			List<IIdentifier> identifiers = ci.getParts();
			int nbOfParts = identifiers.size();
			// One part is a bare name, e.g. "Sales" or "[Sales]".
			if (nbOfParts == 1) {
				return true;
			} else if (nbOfParts == 2) {
				// Assume that measure group cannot contain a dot ('.'), meaning measures must be after the first dot
				return "Measures".equals(identifiers.get(0).getValue());
			}
			// Two parts count only with "Measures" first: "[Measures].[Sales]" is a measure,
			// "[Geo].[Paris]" is not. Three or more parts are never measures.
			return false;
		} catch (MdxException e) {
			return false;
		}
	}
}
