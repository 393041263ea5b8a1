package com.syvirel.pivot.mdx.func.custom.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.func.base.impl.MatchResult;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.meta.impl.Dimensionality;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Implements the base of members taxonomy search functions used to search the
 * cube based on a pattern. The results of those functions are interpreted on a
 * single dimension hierarchy.(It is not possible to search one hierarchy
 * pattern in another hierarchy).
 * 
 * A search pattern is a word, a regular expression, or a word with wild
 * characters. The search fields can be a set of hierarchies.
 * 
 */
public abstract class AMembersSearchFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = -4573821448009065855L;

	/** The class logger. */
	private static Logger logger = Logger.getLogger("syvirel.activepivot.mdx", "activepivot-mdx");

	/** The cache name for call attributes required by search functions. */
	protected static final String cacheName = AMembersSearchFunction.class.getName() + "Cache";


	/**
	 * @param name Function name.
	 */
	public AMembersSearchFunction(String name) {
		super(name);
	}


	/**
	 * Base definition of a members search function taking a hierarchy, a
	 * pattern and the optional PageSize and CaseSensitive arguments.
	 */
	protected static abstract class AMembersSearchFunctionDefinition extends AFunctionDefinition {

		/** Default limit of results */
		private static final Number DEFAULT_LIMIT = -1;

		/** Case sensitivity default: false (means case insensitive). */
		private static final Boolean DEFAULT_CASE_SENSITIVITY = Boolean.FALSE;

		/** Function Arguments Types */
		protected final Type[] argTypes = { Type.HIERARCHY, Type.STRING, Type.NUMERIC, Type.BOOLEAN };


		/**
		 * Constructor
		 * 
		 * @param name Function name
		 */
		protected AMembersSearchFunctionDefinition(String name) {
			super(name, FunctionCategory.Hidden, Syntax.Function, Type.SET);
		}

		@Override
		public Collection<? extends ISet> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			// Cache filled by plan and read by evaluate, keyed hierarchy ordinal, then pattern,
			// then limit as int, then case flag. Evaluate must build its keys the same way, or
			// every lookup misses and it returns an empty set.
			Map<Integer, Map<String, Map<Integer, Map<Boolean, List<IMdxPivotMember>>>>> hierarchyLevelMap = new HashMap<Integer, Map<String, Map<Integer, Map<Boolean, List<IMdxPivotMember>>>>>();
			// Evaluate the array of possible hierarchies to search
			Collection<IMdxHierarchy> hierarchies = planner.planHierarchy(getFirstArg(call));
			// Evaluate the array of possible regex patterns.
			Collection<String> patterns = planner.planString(getSecondArg(call));

			// Null means the argument was not given. Both collections are replaced by single
			// default values below, so the loops always run at least once per hierarchy and
			// pattern.
			Collection<Number> limits = null;
			Collection<Boolean> caseSensitiveCol = null;

			// Check position of third and fourth parameters : two optional
			// params could be defined
			if (call.getArgs().size() >= 3) {
				// The meaning of the third argument depends on its type: NUMERIC is PageSize and
				// BOOLEAN is CaseSensitive. A fourth argument is read only after a numeric third
				// one, matching the order match() accepts.
				IExpression expr = getThirdArg(call);
				Type exprType = expr.getType();
				// If the third argument is numeric, it matches the PageSize
				// argument.
				if (exprType == Type.NUMERIC) {
					// PageSize evaluation
					limits = planner.planNumeric(expr);
					// If there is a fourth argument, it is the CaseSensitive
					// condition
					if (call.getArgs().size() == 4) {
						// CaseSensitive evaluation
						caseSensitiveCol = planner.planBoolean(getFourthArg(call));
					}
				}
				// If the third argument is Boolean, it is the CaseSensitive
				// condition
				else if (exprType == Type.BOOLEAN) {
					// There is no pageSize parameters
					caseSensitiveCol = planner.planBoolean(expr);
				}
			}

			// If no limits given, -1 is used
			if (null == limits) {
				limits = Collections.singletonList(DEFAULT_LIMIT);
			}
			// If no caseSensitivity given, false is used
			if (null == caseSensitiveCol) {
				caseSensitiveCol = Collections.singletonList(DEFAULT_CASE_SENSITIVITY);
			}
			// Warn if if clause is used
			if (hierarchies.size() > 1 || patterns.size() > 1 || (limits != null && limits.size() > 1)) {
				// Every combination of hierarchy, pattern, limit and case flag runs its own
				// search. For example, 2 hierarchies, 3 patterns and 2 limits give 12 searches.
				logger.log(Level.WARNING,
						"You use an if clause in the search arguments. Multiple searches will be performed for the various" +
								"dimensions/patterns/limits mentioned. This may slow down your query.");
			}

			// If limit is clearly 0, return empty set
			if (limits != null && limits.size() == 1 && limits.toArray()[0].equals(0)) {
				// Just put the cache to avoid NPE
				call.setCallAttribute(cacheName, new HashMap<Integer, Map<String, Map<Integer, Map<Boolean, List<IMdxPivotMember>>>>>());
				// Planning stops here when the only limit is 0. The empty cache map makes every
				// lookup in evaluate miss, so evaluate also returns an empty set.
				return Collections.singletonList(Sets.emptySet());
			}

			// Prepare a SetBuilder to add tuples after each search
			SetBuilder builder = null;
			// One set per hierarchy
			List<ISet> result = new LinkedList<ISet>();

			// For all hierarchies available
			for (IMdxHierarchy hierarchy : hierarchies) {
				// Init builder
				builder = Sets.createBuilder(HaveDimensionality.fromHierarchies(hierarchy)).dontClone();
				// Init patternsLevel map
				Map<String, Map<Integer, Map<Boolean, List<IMdxPivotMember>>>> patternLevelMap = new HashMap<String, Map<Integer, Map<Boolean, List<IMdxPivotMember>>>>(patterns.size());
				// For each pattern
				for (String pattern : patterns) {
					// Init limit level map
					Map<Integer, Map<Boolean, List<IMdxPivotMember>>> limitLevelMap = new HashMap<Integer, Map<Boolean, List<IMdxPivotMember>>>(limits.size());
					// For each limit
					for (Number limit : limits) {
						// PageSize evaluation
						if (null == limit) {
							// A null limit falls back to -1, so it is cached under the same key as
							// a call without PageSize.
							limit = DEFAULT_LIMIT;
						}
						// Init caseSensitive level map
						Map<Boolean, List<IMdxPivotMember>> caseLevelMap = new HashMap<Boolean, List<IMdxPivotMember>>(caseSensitiveCol.size());
						// For each caseSensitive boolean
						for (Boolean caseInsensitiveFlag : caseSensitiveCol) {
							// CaseSensitive evaluation
							if (null == caseInsensitiveFlag) {
								caseInsensitiveFlag = DEFAULT_CASE_SENSITIVITY;
							}
							// Search the hierarchy resolved by the pattern; the flag is the user's
							// CaseSensitive argument, and search takes whether case is ignored
							List<IMdxPivotMember> members = search(hierarchy, pattern, limit.intValue(), !caseInsensitiveFlag);
							// Put the members in the cache map
							caseLevelMap.put(caseInsensitiveFlag, members);
							// Add the found members to the results
							for (IMdxPivotMember m : members) {
								// Members from every pattern, limit and case combination go into
								// the same builder for this hierarchy.
								builder.add(Tuples.singleHierarchyTuple(m));
							}
						}
						// Put the cases in the limit level map
						limitLevelMap.put(limit.intValue(), caseLevelMap);
					}
					// Put the limits in the pattern level map
					patternLevelMap.put(pattern, limitLevelMap);
				}
				// Put the patterns in the hierarchy level map
				hierarchyLevelMap.put(hierarchy.getOrdinal(), patternLevelMap);
				// Set result to the builder
				result.add(builder.finish());
			}

			// Specify in the context that the result is exact
			((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, true);

			// Caches the result for evaluation phase
			// We have to put the hierarchies too, in case we have several
			// hierarchies for one call. According to the hierarchies order, we
			// choose the good hierarchy in evaluation phase.
			call.setCallAttribute(cacheName, hierarchyLevelMap);

			return result;
		}

		@Override
		public ISet evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			// Get the compile-time hierarchies
			IMdxHierarchy hierarchy = evaluator.evaluateHierarchy(getFirstArg(call));
			String pattern = evaluator.evaluateString(getSecondArg(call));
			// These defaults must stay equal to the ones used in plan, or calls without optional
			// arguments look up keys that were never stored.
			Number limit = DEFAULT_LIMIT;
			Boolean caseInsensitive = DEFAULT_CASE_SENSITIVITY;
			// Determine which argument is the PageSize and which is the CaseSensitive
			if (call.getArgs().size() >= 3) {
				IExpression expr = getThirdArg(call);
				Type exprType = expr.getType();
				// If the third argument is numeric, it matches the PageSize
				// argument.
				if (exprType == Type.NUMERIC) {
					// PageSize evaluation
					limit = evaluator.evaluateNumeric(expr);
					// If there is a fourth argument, it is the CaseSensitive
					// condition
					if (call.getArgs().size() == 4) {
						caseInsensitive = evaluator.evaluateBoolean(getFourthArg(call));
					}
				}
				// If the third argument is Boolean, it is the CaseSensitive
				// condition
				else if (exprType == Type.BOOLEAN) {
					// There is no pageSize parameters
					caseInsensitive = evaluator.evaluateBoolean(expr);
				}
			}
			// Retrieve cache containing cached search result (filled during the
			// planning phase).
			Map<Integer, Map<String, Map<Integer, Map<Boolean, List<IMdxPivotMember>>>>> hierarchyLevelMap = call.getCallAttribute(cacheName, Map.class);

			List<IMdxPivotMember> members = null;

			// There is no cache when plan did not run for this call; the result is then an empty
			// set on the hierarchy.
			if (hierarchyLevelMap != null) {
				// Get the list of Members corresponding to the Hierarchy/Pattern/Limit/CaseSensitive
				// combination
				Map<String, Map<Integer, Map<Boolean, List<IMdxPivotMember>>>> patternLevelMap = hierarchyLevelMap.get(hierarchy.getOrdinal());

				// A null pattern or an unplanned hierarchy ordinal also gives an empty set, not an
				// exception.
				if (pattern != null && patternLevelMap != null) {
					Map<Integer, Map<Boolean, List<IMdxPivotMember>>> limitLevelMap = patternLevelMap.get(pattern);

					if (limitLevelMap != null) {
						Map<Boolean, List<IMdxPivotMember>> caseLevelMap = limitLevelMap.get(limit.intValue());

						if (caseLevelMap != null) {
							// The key is unboxed and autoboxed back to Boolean, so it matches keys
							// stored as Boolean.TRUE or Boolean.FALSE.
							members = caseLevelMap.get(caseInsensitive.booleanValue());
						}
					}
				}
			}

			// Create a buidler to add tuples to the set to return
			SetBuilder builder = Sets.createBuilder(new Dimensionality(hierarchy)).dontClone();

			if (null != members) {
				// Add the found hierarchies to the results
				for (IMdxPivotMember m : members) {
					builder.add(Tuples.singleHierarchyTuple(m));
				}
			}

			return builder.finish();
		}

		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// Visit dimension
			R dimDep = visitor.visitNthArg(call, 0);
			// Visit search string (does not impact the dependency, but parsed
			// anyway)
			R result = visitor.sideEval(dimDep, visitor.visitNthArg(call, 1));
			// If there are optional parameters, visit them too 
			if (call.getArgs().size() > 2) {
				// Optional arguments are visited only when present and are folded in as side
				// evaluations after the hierarchy dependency.
				result = visitor.sideEval(result, visitor.visitNthArg(call, 2));
				if (call.getArgs().size() > 3) {
					result = visitor.sideEval(result, visitor.visitNthArg(call, 3));
				}
			}
			return result;
		}

		@Override
		public String getParametersSignature() {
			boolean firstArgIsObject = syntax == Syntax.Method || syntax == Syntax.Property;
			// With Method or Property syntax, the hierarchy is the target object and is left out
			// of the parameter list.
			int start = firstArgIsObject ? 1 : 0;
			if (start >= this.argTypes.length) {
				return "(none)";
			}
			StringBuilder sb = new StringBuilder();
			for (int i = start; i < this.argTypes.length; i++) {
				// Each of the last two parameter types is wrapped in brackets with its separator
				// inside. With Function syntax this gives the form "hierarchy, string[, numeric][,
				// boolean]".
				if (i == this.argTypes.length - 1 || i == this.argTypes.length - 2) {
					sb.append('[');
				}
				if (i > start) {
					sb.append(", ");
				}
				sb.append(FunctionUtil.getSignatureName(this.argTypes[i]));
				if (i == this.argTypes.length - 1 || i == this.argTypes.length - 2) {
					sb.append(']');
				}
			}
			return sb.toString();
		}

		public String getObjectSignature() {
			boolean firstArgIsObject = syntax == Syntax.Method || syntax == Syntax.Property;
			// The constructor uses Function syntax, so the hierarchy is not an object and this
			// returns null.
			if (!firstArgIsObject) {
				return null;
			} else {
				return FunctionUtil.getSignatureName(this.argTypes[0]);
			}
		}

		@Override
		public IMatchResult match(Type[] types) {
			// If signature has 2, 3 or 4 arguments
			// the last argument can be CaseSensitive (boolean) or PageSize (numeric)
			// If signature has 4 arguments the last one should be CaseSensitive (boolean)
			if (types.length < 2 || types.length > 4) {
				return MatchResult.FAILED_MATCH;
			}

			int totConv = 0;
			int conv = -1;
			Type[] t = null;

			// test hierarchy and pattern
			for (int i = 0; i < 2; i++) {
				conv = FunctionUtil.conversionCost(types[i], this.argTypes[i]);
				// if the argument no conversion to the parameter type can be found
				// we return a failed match.
				if (conv < 0) {
					return MatchResult.FAILED_MATCH;
				}
				totConv += conv;
			}

			// If little signature, we return the match
			if (types.length == 2) {
				// The matched types are the declared parameter types, not the argument types;
				// conversion to them is what the cost measures.
				t = new Type[types.length];
				System.arraycopy(argTypes, 0, t, 0, types.length);
				return new MatchResult(t, totConv);
			}

			// cost of the third argument: PageSize or CaseSensitive
			else if (types.length == 3) {
				// Numeric is tried first, so a third argument that converts to both types is taken
				// as PageSize.
				conv = FunctionUtil.conversionCost(types[2], this.argTypes[2]);
				if (conv < 0) {
					// if an error occurs at the second check, the
					// match fails anyway.
					conv = FunctionUtil.conversionCost(types[2], this.argTypes[3]);
					if (conv < 0) {
						return MatchResult.FAILED_MATCH;
					}
					totConv += conv;
					t = new Type[types.length];
					System.arraycopy(argTypes, 0, t, 0, 2);
					// The matched signature records BOOLEAN in the third position, so a
					// three-argument call is typed as PageSize or as CaseSensitive, never both.
					t[2] = this.argTypes[3];
					return new MatchResult(t, totConv);
				}
				t = new Type[types.length];
				System.arraycopy(argTypes, 0, t, 0, types.length);
				return new MatchResult(t, totConv);
			}
			// Else (signature with 4 arguments), the last argument (CaseSensitive)
			// must be Boolean
			else {
				// With four arguments all types are checked in declared order, so PageSize must
				// come before CaseSensitive.
				for (int i = 0; i < types.length; i++) {
					conv = FunctionUtil.conversionCost(types[i], this.argTypes[i]);
					// if the argument no conversion to the parameter type can be found
					// we return a failed match.
					if (conv < 0) {
						return MatchResult.FAILED_MATCH;
					}
					totConv += conv;
				}
				return new MatchResult(this.argTypes, totConv);
			}

		}


		/**
		 * Search for a given pattern in a given hierarchy. This is where the search
		 * algorithm is implemented.
		 * 
		 * @param hierarchy The cube hierarchy to search the pattern in.
		 * @param pattern The regex pattern to use in the search.
		 * @param limit The max number of results.
		 * @param caseInsensitive Specifies whether the pattern detection has to be case sensitive (true means case insensitive)
		 * 
		 * @return The list of members found in the search
		 */
		public abstract List<IMdxPivotMember> search(IMdxHierarchy hierarchy, String pattern, int limit, boolean caseInsensitive);

		/**
		 * Convenience function which extract fourth argument from the {@link IFunctionCall}
		 * 
		 * @param call Function call
		 * @return the fourth expression of the function call.
		 */
		protected static IExpression getFourthArg(IFunctionCall call) {
			// Callers read index 3 only after checking that the call has exactly four arguments.
			return (IExpression) call.getArgs().get(3);
		}
	}
}
