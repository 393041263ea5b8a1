/*
 * Runs an MDX CREATE or UPDATE statement for a calculated member or set by turning the statement
 * into a description map and writing it to the session's context values for the target cube.
 * execute takes the pivot from the inherited parseAndGetPivot and builds the description with
 * createDescription. CREATE stores a fresh context that holds only the new element, under a key
 * made unique with a random UUID. UPDATE clones the session's existing context, finds the
 * element's key by type and name, and applies asMap's property map to the clone.
 * createKpiDescription builds a KPI description from the same statement shape and checks the
 * DURING property.
 */
package com.syvirel.pivot.mdx.impl;

import com.selsaren.pivot.util.impl.MdxNamingUtil;
import com.syvirel.biz.pivot.ICatalog;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContext;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.context.impl.StringMapRepositoryAdapter;
import com.syvirel.biz.pivot.definitions.ICalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.IKpiDescription;
import com.syvirel.biz.pivot.definitions.impl.CalculatedMemberDescription;
import com.syvirel.biz.pivot.definitions.impl.KpiDescription;
import com.syvirel.biz.pivot.security.IContextValueManager;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.func.vb.impl.ConversionFunctions;
import com.syvirel.pivot.mdx.meta.impl.MdxContextHelper;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.ICreateStatement;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IIdentifier;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

public class BasicCreateExecutor extends AExecutor<Void, ICreateStatement> {
	/** logger */
	protected static final Logger logger = Logger.getLogger("syvirel.activepivot.mdx", "activepivot-mdx"); 
	
	/** The session Id */
	protected final String sessionId;
	
	/**
	 * Session context store: UPDATE reads the current context from it, and both CREATE and UPDATE
	 * write their result back through it.
	 */
	protected final IContextValueManager contextValueManager;

	/**
	 * The statement may be null here; parse() only parses the mdx text when no statement was
	 * supplied.
	 */
	public BasicCreateExecutor(ICatalog catalog, ICreateStatement statement, String mdx, IContextValueManager cvm, String sessionId, Properties properties) {
		super(catalog, statement, mdx,properties);
		this.contextValueManager = cvm;
		this.sessionId = sessionId;
	}

	@Override
	public Void getResult() {
		// Always null; the only effect of this executor is the context write done in execute.
		return null;
	}

	public void execute() throws MdxException {
		// execute does not parse on its own, so a null statement is rejected here instead of being
		// parsed.
		if(statement == null) {
			throw new QuartetRuntimeException("Statement should not be null");
		}
		
		// The hidden flag is only logged; the element is stored the same way as a visible one.
		if(statement.isHidden()) {
			logger.log(Level.WARNING, "Not supported property hidden. Resolving as not hidden ");
		}
		
		IMultiVersionActivePivot pivot = parseAndGetPivot();	
		
		ICalculatedMemberDescription desc = createDescription(statement);
		final String name = desc.getUniqueName();
		// This word is both the repository prefix used by addElement on CREATE and the type passed
		// to getContextKey on UPDATE, so an element created as "member" is only found again by an
		// UPDATE of a member.
		final String type = statement.getDefinedType() == IFormulaSpecification.DefinedType.Member ?  "member" : "set";

		switch(statement.getType()) {
		case CREATE: {
			StringBuilder key = new StringBuilder(128); 
			// The key is "session_", a random UUID, "_", then the escaped unique name, so creating
			// the same name twice yields two distinct keys instead of overwriting.
			key.append("session_").append(UUID.randomUUID().toString()).append("_");
			key.append(MdxUtil.escapeDots(name));
			
			IMdxContext mdxContext = new MdxContext();
			addElement(mdxContext, type, key.toString(), CalculatedMemberDescription.asMap(desc));
			contextValueManager.setSessionContextValues(sessionId, pivot.getId(), mdxContext);
			break;
		}
		case UPDATE: {
			if(statement.getDefinedType() != IFormulaSpecification.DefinedType.Member) {
				throw new QuartetRuntimeException("UPDATE statements are only supported for calculated members: "+sessionId);
			}

			IMdxContext oldContext = contextValueManager.getContextValue(sessionId, pivot.getId(), IMdxContext.class);
			final String key;
			// Thanks to short-circuiting, getContextKey runs only when a context exists; a missing
			// context and a missing element both end in the same "does not exist" error.
			if (oldContext == null || (key = MdxContextUtil.getContextKey(oldContext, type, name)) == null) {
				throw new MdxRuntimeException("The " + type + " " + name + " does not exist!"); 
			}
			// The update is applied to a clone, and the clone is what gets stored back, rather
			// than editing the fetched context in place.
			final IMdxContext newContext = oldContext.clone();
			StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter(key, newContext);
			// asMap validates the new properties and keeps explicit nulls for properties written
			// as a NULL literal.
			adapter.update(asMap(statement));
			contextValueManager.setSessionContextValues(sessionId, pivot.getId(), newContext);
			break;
		}
		default: throw new QuartetRuntimeException("Unsupported type " + statement.getType());
		}
	}
	
	@Override
	protected String getCubeName() {
		// The cube comes from the statement itself, for example the cube named in its ON clause.
		return statement.getCubeName();
	}

	@Override
	public void parse() throws MdxException {
		// Parsing only runs when no statement was supplied; any parse failure is wrapped in an
		// MdxException carrying the MDX text.
		if(statement == null) {
			try {
				statement = MdxParsingUtils.parseCreateStatement(mdx);
			} catch(Exception e) {
				throw new MdxException(mdx, e);
			}
		}
	}

	/**
	 * The values are first stored through an adapter prefixed by type into a temporary map, and
	 * all resulting flat string entries are then copied into the context; the exact flattened key
	 * format is up to StringMapRepositoryAdapter.
	 */
	private static void addElement(IMdxContext ctx, String type, String key, Map<String, String> values) {
		Map<String, String> member = new HashMap<String, String>(values.size());
		StringMapRepositoryAdapter adapter = new StringMapRepositoryAdapter(type, member);
		adapter.putInRepository(key.toString(), values);
		ctx.putAll(member);
	}
	
	/**
	 * Returns a map storing the properties with which to update an existing calculated member 
	 * @param cs
	 * @return a Map<String, String> with MDX representation of properties.
	 */
	public static Map<String, String> asMap(final ICreateStatement cs) {
		// create a description with properties in map
		ICalculatedMemberDescription updateDesc =  createDescription(cs);
		// Validation runs before conversion, so an invalid update throws before anything is
		// written to the session.
		MdxUtil.validate(updateDesc);
		final Map<String, String> properties = CalculatedMemberDescription.asMap(updateDesc);
		// nulls should be sustained
		for(Map.Entry<String, IExpression> e :  cs.getPropertiesDefinition().entrySet()) {
			IExpression expr = e.getValue();
			String prop = e.getKey();
			// Only literal scalars are checked; a property written as NULL ends up mapped to null,
			// replacing whatever createDescription stored for it.
			if(!FunctionUtil.isLiteralScalar(expr)) {
				continue;
			}
			Object literal = FunctionUtil.asLiteralScalar(expr);
			if(literal == null) {
				// the expr represents null literal
				properties.put(prop , null);
			}
		}
		return properties;
	}

	/**
	 * Properties listed in MEMBER_STRING_PROPERTIES are stored as their literal string value, and
	 * all others as their MDX text.
	 */
	public static ICalculatedMemberDescription createDescription(ICreateStatement statement) {
		final Map<String, String> properties = new HashMap<String, String>();
		for(Map.Entry<String, IExpression> e :  statement.getPropertiesDefinition().entrySet()) {
			String key = e.getKey();
			IExpression expr = e.getValue();
			if(MdxContextHelper.MEMBER_STRING_PROPERTIES.contains(key)) {
				String value = FunctionUtil.asLiteralString(expr);
				properties.put(key, value);
			} else {
				properties.put(key, e.getValue().toMdx());
			}
		}
		
		// name and expression are written after the loop, so they override any user property that
		// has the same key.
		String uniqueName = MdxNamingUtil.quote(MdxUtil.transform(statement.getName()));
		properties.put("name", uniqueName);
		properties.put("expression", statement.getExpression().toMdx());

		return new CalculatedMemberDescription(properties);
	}
	
	/**
	 * Returns a KpiDescription based on the given ICreateStatement.
	 * 
	 * @param statement
	 * @return the KpiDesription corresponding to the given statement.
	 */
	public static IKpiDescription createKpiDescription(ICreateStatement statement) {
		// Only keys that match a KpiProperty name are read; other statement properties are
		// ignored.
		KpiDescription desc = new KpiDescription();
		
		Map<String, IExpression> propertiesDefinition = statement.getPropertiesDefinition();
		for(KpiDescription.KpiProperty property : KpiDescription.KpiProperty.values()) {
			String key = property.toString();
			
			IExpression expr = propertiesDefinition.get(key);
			if(expr != null) {
				if(MdxContextHelper.KPI_STRING_PROPERTIES.contains(key)) {
					String value = FunctionUtil.asLiteralString(expr);
					// first check the definition of during
					if(KpiDescription.KpiProperty.DURING.toString().equals(key)) {
						// DURING must match DURING_PATTERN as a whole, and its second group,
						// lower-cased, must be one of TIME_UNITS; otherwise MdxRuntimeException.
						Matcher matches = IKpiDescription.DURING_PATTERN.matcher(value);
						if(!matches.matches()) {
							throw new MdxRuntimeException("Invalid definition of during for KPI in statement " + statement);
						}
						String unit = matches.group(2);
						if(!ConversionFunctions.DateHelper.TIME_UNITS.contains(unit.toLowerCase())) {
							throw new MdxRuntimeException("Invalid time unit in During expression of statement " + statement);
						}
					}
					desc.set(property, value);
				}
				else {
					desc.set(property, expr.toMdx());
				}
			}
		}
		
		// The name check runs after the property loop, so property errors are reported first; a
		// multi-part name such as [a].[b] is rejected.
		if(statement.getName().size() != 1) {
			throw new IllegalArgumentException("Invalid kpi name " + statement.getName());
		}
		String name = ((IIdentifier) statement.getName().get(0)).getValue();
		
		desc.setUniqueName(name);
		// VALUE is set last, so the statement's expression overrides any VALUE property.
		desc.set(KpiDescription.KpiProperty.VALUE, statement.getExpression().toMdx());

		return desc;
	}
}
