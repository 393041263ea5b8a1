package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.multiversion.impl.Epoch;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.cube.formatter.ICubeFormatter;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.IKpiFormula;
import com.syvirel.biz.pivot.definitions.INamedSetDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiMdxAdapter;
import com.syvirel.biz.pivot.definitions.impl.NamedSetDescription;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.format.IFormatter;
import com.syvirel.fwk.format.IPatternFormatter;
import com.syvirel.fwk.format.impl.AliasFormatter;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.ordering.IComparator;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.impl.FormatterPresentationExpression;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.impl.OlapElementLookup;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.FormulaSpecification;
import com.syvirel.pivot.mdx.statement.impl.Identifier;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helper class used to initialize the {@link IMdxCube MdxCube}
 * from the Java configuration declared in the context. 
 * 
 */
public class MdxContextHelper {

	/**
	 * 	Logger
	 */
	protected static final Logger logger = Logger.getLogger(
			"syvirel.activepivot.mdx",
			"activepivot-mdx");
	
	/** Name of the formula property containing the expression */
	public static final String STATEMENT = "qfs_statement";

	/** Property values of these properties should be set as literals */
	public static final Set<String> MEMBER_STRING_PROPERTIES = 
			Collections.unmodifiableSet(
			new HashSet<>(
					Arrays.asList(
							"CAPTION",
							"DESCRIPTION",
							"MEASURE_DISPLAY_FOLDER")));
	
	/** Property values of these properties should be set as literals */
	public static final Set<String> KPI_STRING_PROPERTIES = 
			Collections.unmodifiableSet(new HashSet<>(
					Arrays.asList(
							KpiDescription.KpiProperty.DESCRIPTION.toString(),
							KpiDescription.KpiProperty.CAPTION.toString(),
							KpiDescription.KpiProperty.DISPLAY_FOLDER.toString(),
							KpiDescription.KpiProperty.PARENT_KPI.toString(),
							KpiDescription.KpiProperty.TREND_GRAPHIC.toString(),
							KpiDescription.KpiProperty.STATUS_GRAPHIC.toString(),
							KpiDescription.KpiProperty.ASSOCIATED_MEASURE_GROUP.toString(),
							KpiDescription.KpiProperty.DURING.toString())));

	/** Properties of NamedSetDescription */
	protected static final Set<String> SET_EXPRESSION_PROPERTIES = 
	Collections.unmodifiableSet(
			new HashSet<>(Arrays.asList("name", "expression")));

	/** The associated {@link IMdxContext}, the main source of configuration data */
	protected final IMdxContext context;
	
	/** Map of hierarchy paths with the path(s) that serve(s) as default member(s) for that hierarchy */
	protected final Map<String, List<String>> allDefaultMembers;

	/**
	 * Constructor
	 * 
	 * @param context the context to use
	 */
	public MdxContextHelper(IMdxContext context) {
		// Keeps the context so the formula, KPI and named set methods can read its definitions
		// later.
		this.context = context;
		// Read once here; getDefaultMembers looks up hierarchies in this map on every call.
		this.allDefaultMembers = context.getDefaultMembers();
	}
	
	/**
	 * The explicit default members specified in the {@link IMdxContext} for the given hierarchy.
	 * <p>
	 * Each declared default member path is parsed as an MDX unique name.
	 * 
	 * @param hierarchy the key of the hierarchy in the default members map of the context
	 * 
	 * @return the parsed default member(s) of the given hierarchy, else null
	 * 
	 * @throws MdxRuntimeException if the default member expression(s) declared in the context are invalid
	 */
	public List<List<IIdentifier>> getDefaultMembers(String hierarchy) throws MdxRuntimeException {
		
		List<List<IIdentifier>> defaultMembers;
		
		// A hierarchy with no entry yields null, while an entry with no paths yields an empty
		// list.
		if (allDefaultMembers.containsKey(hierarchy)) {
			List<String> pathes = allDefaultMembers.get(hierarchy);
			
			defaultMembers = new LinkedList<>();
			for (String path : pathes) {
				try {
					// One unparsable path fails the whole hierarchy, so a partial list is never
					// returned.
					ICompoundIdentifier id = MdxParsingUtils.parseUniqueName(path);
					
					defaultMembers.add(id.getParts());
				} catch (MdxException | RuntimeException e) {
					// The default member cannot be parsed as MDX.
					throw new MdxRuntimeException(
							"Invalid Mdx expression for the default member of " + hierarchy + ": " + path,
							e);
				}
			}
		} else {
			defaultMembers = null;
		}
		
		return defaultMembers;
	}

	/**
	 * Return the list associating a {@link IMdxLevel level} with an {@link IFormatter}
	 * 
	 * @param cube the cube to get the formatters for
	 * 
	 * @return the list associating a level to its formatter or null if there is no formatter in the cube
	 */
	public List<IPair<IMdxLevel, IFormatter>> getFormatters(IMdxCube cube) {
		// Stays null unless a level formatter or a measure caption is found, so callers can tell
		// "nothing to format" from an empty list.
		List<IPair<IMdxLevel, IFormatter>> result = null;
		
		// Initialize custom formatters.
		Map<String, IFormatter> formatters = cube.getCubeFormatter().getFormatters();
		for (Map.Entry<String, IFormatter> formatter : formatters
				.entrySet()) {
			try {
				// Formatter keys are MDX unique names, resolved against this cube.
				ICompoundIdentifier exp = MdxParsingUtils.parseUniqueName(formatter.getKey());

				if (exp != null) {
					IMdxOlapElement element = OlapElementLookup.get(cube, exp.getParts());

					if (element instanceof IMdxLevel) {
						if(result == null) {
							result = new ArrayList<>();
						}
						result.add(new Pair<IMdxLevel, IFormatter>((IMdxLevel) element, formatter.getValue()));
						// Skips the FINE log below, which is reserved for keys that resolve to
						// neither a level nor a measure member.
						continue;
					} else if (element instanceof IMdxMember
							&& MdxUtil.isMeasureHierarchy(((IMdxMember) element)
									.getHierarchy())) {
						// Measure formatters are handled as cell properties
						continue;
					}
				}
			} catch (MdxException e) {
				// A key that fails to parse is logged and skipped, so one bad key does not stop
				// the other formatters.
				logger.log(Level.WARNING,
						MessageUtil.formMessage("activepivot-mdx",
								"ERR_CANNOT_INIT_FORMATTER",
								formatter.getKey(), cube.getName(), e
										.getMessage()), e);
				continue;
			}

			// Reached when the key parses to null or names an element that is neither a level nor
			// a measure member.
			logger.log(Level.FINE,
					MessageUtil.formMessage("activepivot-mdx",
							"ERR_CANNOT_INIT_FORMATTER",
							formatter.getKey(), cube.getName()));
		}
		
		// Initialize custom captions.
		Map<String, String> measureAliases = cube.getCubeFormatter().getMeasureCaptions();
		if(!measureAliases.isEmpty()) {
			if(result == null) {
				result = new ArrayList<>(measureAliases.size());
			}
			// All measure captions go into one AliasFormatter attached to level 0 of hierarchy 0,
			// added after every level formatter.
			result.add(new Pair<IMdxLevel, IFormatter>(cube.getHierarchy(0).getLevel(0), new AliasFormatter(measureAliases)));
		}
		
		return result;
	}

	/**
	 * Add the formatter cell properties of the measures to the map of cell properties.
	 * 
	 * @param cube
	 *            the cube for which the properties are
	 * @param cellProperties
	 *            where all the declared properties are stored
	 *
	 */
	public void addCellProperties(IMdxCube cube, Map<String, MdxCube.ExpressionIndex> cellProperties) {
		
		ICubeFormatter cubeFormatter = cube.getCubeFormatter();
		Map<String, IFormatter> formatters = cubeFormatter.getFormatters();

		if (null != formatters) {
			for (Map.Entry<String, IFormatter> entry : formatters
					.entrySet()) {
				try {
					ICompoundIdentifier exp = MdxParsingUtils.parseUniqueName(entry.getKey());
					
					if (exp != null) {
						IMdxOlapElement element = OlapElementLookup.get(cube,
								exp.getParts());
						
						if (element instanceof IMdxMember
								&& MdxUtil.isMeasureHierarchy(((IMdxMember) element)
										.getHierarchy())) {
							IFormatter formatter = entry.getValue();
							IMdxMember member = (IMdxMember) element;

							// set the pattern related properties
							MdxCube.ExpressionIndex expressionIndex = cellProperties.get(member.getName());
							// Several keys resolving to the same measure share one
							// ExpressionIndex, so their properties accumulate.
							if (null == expressionIndex) {
								// Create a new entry into the properties.
								// Measure properties are considered unfiltered
								expressionIndex = new MdxCube.ExpressionIndex(false);
								cellProperties.put(member.getName(),
										expressionIndex);
							}

							if (formatter instanceof IPatternFormatter) {
								String pattern = ((IPatternFormatter) formatter).getPattern();
								
								if (pattern != null) {
									// The same pattern is published under both FORMAT_STRING and
									// FORMAT.
									expressionIndex.add(new Pair<String, IExpression>(MdxCellProperty.FORMAT_STRING.getName(),
											Literal.createString(pattern)));
									expressionIndex.add(new Pair<String, IExpression>(MdxCellProperty.FORMAT.getName(), 
											Literal.createString(pattern)));
								}
							}
							
							// The formatted value computed with the formatter
							expressionIndex.add(new Pair<String, IExpression>(MdxCellProperty.FORMATTED_VALUE.getName(),
									new FormatterPresentationExpression(formatter)));
							continue;
						} else if (element instanceof IMdxLevel) {
							// Level formatters are handled by getFormatters; continuing avoids the
							// FINE log.
							continue;
						}
					}
				} catch (MdxException e) {
					logger.log(Level.WARNING,
							MessageUtil.formMessage("activepivot-mdx",
									"ERR_CANNOT_INIT_FORMATTER",
									entry.getKey(), cube.getName(), e.getMessage()), e);
					continue;
				}
				logger.fine(MessageUtil.formMessage(
						"activepivot-mdx",
						"ERR_CANNOT_INIT_FORMATTER",
						entry.getKey(), cube.getName()));
			}
		}
	}

	/**
	 * Register the context formulas in the provided {@link IMdxCube}
	 * @param mdxCube the cube to pass the context formulas to
	 */
	public void registerFormulas(IMdxCube mdxCube) {
		// Order of the final list: calculated members, then named sets, then KPI formulas.
		List<IFormulaSpecification> formulaSpecifications = retrieveCalculatedMemberFormulas();
		formulaSpecifications.addAll(retrieveNamedSetFormulas());
		formulaSpecifications.addAll(retrieveKpiFormulas(mdxCube));
		mdxCube.registerFormulas(formulaSpecifications);
	}
	
	/**
	 * Extract the {@link IFormulaSpecification}s corresponding to the {@link ICalculatedMemberDescription}s
	 * of the context
	 * 
	 * @return the list of {@link IFormulaSpecification}s for each {@link ICalculatedMemberDescription} in the context
	 */
	public List<IFormulaSpecification> retrieveCalculatedMemberFormulas(){
		List<IFormulaSpecification> formulaSpecifications = new ArrayList<>();
		for (ICalculatedMemberDescription member : context.getCalculatedMembers()) {
			try {
				// An invalid member is logged at INFO and skipped; the others are still
				// registered.
				member.validate();

				IFormulaSpecification formSpec = createFormula(member);
				if(formSpec != null) {
					formulaSpecifications.add(formSpec);
				}
			} catch (RuntimeException | MdxException e) {
				logger.log(Level.INFO, member.toString(), e);
			}
		}
		
		return formulaSpecifications;
	}
	
	/**
	 * Extract the {@link IFormulaSpecification}s corresponding to the {@link INamedSetDescription}s
	 * of the context
	 * 
	 * @return the list of {@link IFormulaSpecification}s for each {@link INamedSetDescription} in the context
	 */
	public List<IFormulaSpecification> retrieveNamedSetFormulas(){
		List<IFormulaSpecification> formulaSpecifications = new ArrayList<>();
		for (INamedSetDescription set : context.getNamedSets()) {
			Map<String, IExpression> defExp;
			try {
				set.validate();
				Map<String, String> def = NamedSetDescription.asMap(set);
				defExp = new HashMap<>(def.size());
				for (Map.Entry<String, String> entry : def.entrySet()) {
					String pName = entry.getKey();
					IExpression expr;

					// Unlike calculated members, only name and expression are parsed as MDX here;
					// every other property becomes a string literal.
					if (SET_EXPRESSION_PROPERTIES.contains(pName)) {
						try {
							expr = MdxParsingUtils.parseExpression(entry
									.getValue());
						} catch (Exception e) {
							// Wraps any parse failure with the property name, so the log shows
							// which property was invalid.
							throw new MdxException("Invalid " + pName, e);
						}
					} else {
						expr = Literal.createString(entry.getValue());
					}
					defExp.put(pName, expr);
				}
				// The raw expression text is kept as a literal next to the parsed "expression",
				// and it replaces any property of the same name.
				defExp.put(STATEMENT,
						Literal.createString(set.getExpression()));
			} catch (RuntimeException | MdxException e) {
				logger.log(Level.INFO, set.toString(), e);
				continue;
			}

			// Outside the try: a definition without an expression or with an unusable name gives
			// null and is skipped.
			IFormulaSpecification formSpec = createFormula(
					set.getUniqueName(), defExp,
					IFormulaSpecification.DefinedType.Set);
			if (formSpec != null)
				formulaSpecifications.add(formSpec);
		}
		
		return formulaSpecifications;
	}

	/** Extracts the formula specifications of all KPIs defined in the context
	 * @param mdxCube The cube to extract formula specifications for
	 * @return the list of {@link IFormulaSpecification}s for each {@link IKpiDescription} in the context
	 */
	public List<IFormulaSpecification> retrieveKpiFormulas(IMdxCube mdxCube){
		List<IKpiDescription> rawKpis = context.getKpis();

		// A negative ordinal means the cube has no epoch hierarchy, so the order stays unknown.
		int epochOrd = mdxCube.getEpochHierarchyOrdinal();
		Boolean ascOrder;

		if (epochOrd >= 0) {
			// As there is no access to epoch comparator in the IMdxCube model,
			// we access it through the hierarchy
			// We need to determine the order by comparing Epochs in order to
			// generate the correct MDX expressions for KPIS
			IMdxHierarchy epochHierarchy = mdxCube.getHierarchy(epochOrd);
			IComparator<Object> epochComparator = epochHierarchy.getLevel(1).getComparator();
			// Infers the comparator's direction from two epochs with increasing ids: compare(1, 2)
			// < 0 gives ascending (TRUE), > 0 gives descending (FALSE), and 0 leaves it unknown
			// (null).
			int epochCompare = epochComparator.compare(new Epoch(1L, 1L), new Epoch(2L, 2L));
			if (epochCompare < 0)
				ascOrder = Boolean.TRUE;
			else if (epochCompare > 0)
				ascOrder = Boolean.FALSE;
			else
				ascOrder = null;
		} else {
			ascOrder = null;
		}

		// Only a starting capacity; each KPI can yield several formulas.
		List<IFormulaSpecification> formulaSpecifications = new ArrayList<>(rawKpis.size());
		for (IKpiDescription rawKpi : context.getKpis()) {
			try {
				// An MdxException drops the KPI from this cube with an INFO log; the loop goes on
				// with the next KPI.
				KpiMdxAdapter kpi = new KpiMdxAdapter(rawKpi, ascOrder);
				
				for (IKpiFormula formula : kpi.getFormulae()) {
					// Each KPI formula is registered through the same path as a calculated member.
					ICalculatedMemberDescription equivalentMember = formula.asCalculatedMember();
					IFormulaSpecification formulaSpec = createFormula(equivalentMember);

					if (formulaSpec != null)
						formulaSpecifications.add(formulaSpec);
				}
			} catch (MdxException ex) {
				logger.log(Level.INFO,
						"Kpi " + rawKpi.getUniqueName() + " has been " +
								"excluded from cube " + mdxCube.getName() + " as the MDX is " +
								"invalid. Please check your KPI definition.", ex);

			}
		}
		return formulaSpecifications;
	}

	/**
	 * Creates an {@link IFormulaSpecification} from an {@link ICalculatedMemberDescription} 
	 * 
	 * @param member the {@link ICalculatedMemberDescription} to create the formula from
	 * 
	 * @return the created {@link IFormulaSpecification}, or null if the properties are invalid
	 * 
	 * @throws MdxException if a property of the {@link ICalculatedMemberDescription} cannot be parsed
	 */
	protected IFormulaSpecification createFormula(ICalculatedMemberDescription member) throws MdxException {

		Map<String, String> def = CalculatedMemberDescription.asMap(member);

		HashMap<String, IExpression> defExp = new HashMap<>(def.size());
		for (Map.Entry<String, String> entry : def.entrySet()) {
			String pName = entry.getKey();
			IExpression expr;
			// Only CAPTION, DESCRIPTION and MEASURE_DISPLAY_FOLDER stay literal text; every other
			// property, name and expression included, must parse as MDX.
			if (MEMBER_STRING_PROPERTIES.contains(pName)) {
				expr = Literal.createString(entry.getValue());
			} else {
				try {
					expr = MdxParsingUtils.parseExpression(entry.getValue());
				} catch (Exception e) {
					throw new MdxException("Invalid " + pName, e);
				}
			}
			defExp.put(pName, expr);

		}
		
		// Put after the loop, so it replaces any property of the same name.
		defExp.put(STATEMENT, Literal.createString(member.getExpression()));

		return createFormula(
				member.getUniqueName(), defExp,
				IFormulaSpecification.DefinedType.Member);
	}
	
	/**
	 * Creates the {@link IFormulaSpecification} described in the properties of the formula
	 * 
	 * @param key the name used for the {@link IFormulaSpecification} when the properties define none
	 * @param def the definition of properties
	 * @param type the type of the {@link IFormulaSpecification}
	 * 
	 * @return the {@link IFormulaSpecification} or null if the properties are invalid
	 */
	protected IFormulaSpecification createFormula(String key, Map<String, IExpression> def, IFormulaSpecification.DefinedType type) {
		// A formula needs an "expression" property; without one the caller receives null.
		if (!def.containsKey("expression")) {
			logger.warning("Cannot initialize formula of type " + type
					+ " with key " + def + " (no expression available).");
			return null;
		}

		// Removing name and expression mutates the caller's map, so the map given to
		// setPropertyDefinitions holds only the remaining properties.
		IExpression nameExpr = def.remove("name");
		if (nameExpr == null) {
			// Without an explicit name, the key becomes a single quoted identifier.
			nameExpr = new Identifier(key, IIdentifier.Quoting.QUOTED);
		}
		// A plain identifier becomes a one-part compound name; any other expression kind is
		// rejected just below.
		if (nameExpr instanceof IIdentifier) {
			// Not a compound identifier, wrap it in a compound identifier
			nameExpr = new CompoundIdentifier(Arrays.asList((IIdentifier) nameExpr));
		}
		if (!(nameExpr instanceof ICompoundIdentifier)) {
			logger.warning("Cannot initialize set with name " + nameExpr);
			return null;
		}

		FormulaSpecification formSpec = new FormulaSpecification(
				type, (ICompoundIdentifier) nameExpr,
				def.remove("expression"));

		formSpec.setPropertyDefinitions(def);
		return formSpec;
	}
	
	/**
	 * Parses the subtotals to be hidden on the MDX cube
	 * 
	 * @param cube the cube
	 * 
	 * @return Map associating hierarchy ordinal and ordinals of the levels to hide in this hierarchy or 
	 * null if nothing to hide
	 * 
	 * @throws MdxRuntimeException if an error occur during the parsing of the hidden subtotal or if a level is invalid
	 */
	public TIntObjectMap<TIntSet> getHiddenSubtotals(IMdxCube cube) throws MdxRuntimeException {
		IMdxContext mdxContext = cube.getMdxContext();
		// Hidden subtotals are read only from the MdxContext implementation; any other context, or
		// none, hides nothing.
		if(null == mdxContext || !(mdxContext instanceof MdxContext)) {
			return null;
		}
		List<String> levels = ((MdxContext) mdxContext).getHiddenSubtotals();
		// Null, never an empty map, means nothing to hide.
		if(null == levels || levels.isEmpty()) {
			return null;
		}
		TIntObjectMap<TIntSet> hiddenSubtotals = new TIntObjectHashMap<>();
		for(String level : levels) {
			ICompoundIdentifier id;
			try {
				// Unlike formatters, an unparsable entry fails the whole call.
				id = MdxParsingUtils.parseUniqueName(level);
			} catch(Exception e) {
				throw new MdxRuntimeException(e, "activepivot-mdx", "ERR_HIDDEN_SUBTOTALS", level);
			}
			IMdxOlapElement olapElem = OlapElementLookup.get(cube, id.getParts());
			if(olapElem instanceof IMdxLevel) {
				IMdxLevel lvl = (IMdxLevel) olapElem;
				IMdxHierarchy h = lvl.getHierarchy();
				// Levels of the measure hierarchy are rejected.
				if(MdxUtil.isMeasureHierarchy(h)) {
					throw new MdxRuntimeException("activepivot-mdx", "ERR_HIDDEN_SUBTOTALS_MEASURES", level);
				}
				// Grouped by hierarchy ordinal, with duplicates collapsed; e.g. levels 1 and 3 of
				// hierarchy 2 give {2: {1, 3}}.
				TIntSet levelSet = hiddenSubtotals.get(h.getOrdinal());
				if(null == levelSet) {
					levelSet = new TIntHashSet();
					hiddenSubtotals.put(h.getOrdinal(), levelSet);
				}
				levelSet.add(lvl.getOrdinal());
			} else {
				// The name resolves to no element, or to something other than a level.
				throw new MdxRuntimeException("activepivot-mdx", "ERR_HIDDEN_SUBTOTALS", level);
			}
		}
		return hiddenSubtotals;
	}
}
