/*
 * Rewrites parsed MDX expressions into calls to a single ActiveMeasure function that names a
 * post-processor and carries its arguments as string literals. Pattern strings are parsed into
 * matchers and registered with the static MdxRewriters.addTransformer. GenericTransformer turns a
 * matched pattern's captures into '@'-joined path strings. FormulaTransformer, with
 * FormulaMatcher, flattens arithmetic over stored members and numbers into one postfix formula
 * string. canCompile and compile resolve an expression against a cube built from the pivot through
 * SelectStatementResolver.resolveAndCompileFormula, which reports through a one-element boolean
 * array whether compilation happened.
 */
package com.selsaren.pivot.mdx.compil.impl;

import com.selsaren.pivot.mdx.compil.ICompilationArguments;
import com.selsaren.pivot.mdx.compil.ICompilationMatcher;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.QfsStrings;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.impl.SelectStatementResolver;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.impl.MdxCube;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class MdxCompilers {

	// ---------- UTILITIES ---------- \\

	/**
	 * Attempts resolving and compiling a MDX expression.
	 */
	public static boolean canCompile(String mdxSnippet, IMultiVersionActivePivot mvPivot)
			throws MdxException {

		// The snippet is parsed into an expression tree first; everything after that works on the
		// tree.
		return canCompile(MdxParsingUtils.parseExpression(mdxSnippet), mvPivot);
	}

	protected static boolean canCompile(IExpression expression, IMultiVersionActivePivot mvPivot)
			throws MdxException {

		// A fresh resolver and cube view are built on every call, so no resolution state is
		// carried between calls.
		SelectStatementResolver ssr = new SelectStatementResolver(new MdxCube(mvPivot), null);

		// The one-element array acts as an out-parameter that resolveAndCompileFormula can set;
		// starting at false means a run that never sets it reads as not compiled.
		boolean[] didCompile = new boolean[]{false};

		SelectStatementResolver.resolveAndCompileFormula(
				expression,
				ssr,
				didCompile);

		// The rewritten expression is dropped here; only the flag decides the answer.
		return didCompile[0];
	}

	/**
	 * Resolves and compiles a MDX expression.
	 */
	public static String compile(String mdxSnippet, IMultiVersionActivePivot mvPivot)
			throws MdxException {

		// The compilation flag is not consulted, so the caller gets MDX text back whether or not
		// any transformer rewrote the expression.
		return compile(MdxParsingUtils.parseExpression(mdxSnippet), mvPivot).toMdx();
	}

	protected static IExpression compile(IExpression expression, IMultiVersionActivePivot mvPivot)
			throws MdxException {

		SelectStatementResolver ssr = new SelectStatementResolver(new MdxCube(mvPivot), null);

		boolean[] didCompile = new boolean[]{false};

		// Same set-up as canCompile, but the expression is returned and the flag is ignored.
		return SelectStatementResolver.resolveAndCompileFormula(
				expression,
				ssr,
				didCompile);
	}

	// ---------- COMPILERS ---------- \\

	/**
	 * Example of the "PERCENT_OF_PARENT" measure processor in MDX.
	 *
	 * <pre>
	 * IIf(
	 * 	IsEmpty(
	 * 		(
	 * 			Parent(CurrentMember(#AnyHierarchy#%{hierarchy})),
	 * 			#AnyMeasure#%{measure}
	 * 		)
	 * 	),
	 * 	#NULL,
	 * 	/(
	 * 		#AnyMeasure#%{measure},
	 * 		(
	 * 			Parent(CurrentMember(#AnyHierarchy#%{hierarchy})),
	 * 			#AnyMeasure#%{measure}
	 * 		)
	 * 	)
	 * )
	 * </pre>
	 */
	public static final String PERCENT_OF_PARENT = QfsStrings.format(
			"IIf("
			+ "	IsEmpty("
			+ "		("
			+ "			Parent(CurrentMember(#AnyHierarchy#%{hierarchy})),"
			+ "			#AnyMeasure#%{measure}"
			+ "		)"
			+ "	),"
			+ "	#NULL,"
			+ "	/("
			+ "		#AnyMeasure#%{measure},"
			+ "		("
			+ "			Parent(CurrentMember(#AnyHierarchy#%{hierarchy})),"
			+ "			#AnyMeasure#%{measure}"
			+ "		)"
			+ "	))",
			QfsArrays.mutableMap(
					"measure", "measure",
					"hierarchy", "hierarchy"));

	/**
	 * Example of the "PERCENT_OF_PARENT" measure processor in MDX.
	 *
	 * <pre>
	 * Divide(
	 * 	#AnyMeasure#%{measure},
	 * 	(
	 * 		Parent(CurrentMember(#AnyHierarchy#%{hierarchy})),
	 * 		#AnyMeasure#%{measure}
	 * 	),
	 * 	#NULL
	 * )
	 * </pre>
	 */
	protected static final String PERCENT_OF_PARENT_2 = QfsStrings.format(
			"Divide("
			+ "	#AnyMeasure#%{measure},"
			+ "	("
			+ "		Parent(CurrentMember(#AnyHierarchy#%{hierarchy})),"
			+ "		#AnyMeasure#%{measure}"
			+ "	),"
			+ "	#NULL)",
			QfsArrays.mutableMap(
					"measure", "measure",
					"hierarchy", "hierarchy"));

	/**
	 * Example of the "PERCENT_OF_MEMBER" measure processor in MDX.
	 *
	 * <pre>
	 * IIf(
	 * 	IsEmpty(
	 * 		(
	 * 			#AnyMember#%{member},
	 * 			#AnyMeasure#%{measure}
	 * 		)
	 * 	),
	 * 	#NULL,
	 * 	/(
	 * 		#AnyMeasure#%{measure},
	 * 		(
	 * 			#AnyMember#%{member},
	 * 			#AnyMeasure#%{measure}
	 * 		)
	 * 	)
	 * )
	 * </pre>
	 */
	public static final String PERCENT_OF_MEMBER = QfsStrings.format(
			"IIf("
			+ "	IsEmpty("
			+ "		("
			+ "			#AnyMember#%{member},"
			+ "			#AnyMeasure#%{measure}"
			+ "		)"
			+ "	),"
			+ "	#NULL,"
			+ "	/("
			+ "		#AnyMeasure#%{measure},"
			+ "		("
			+ "			#AnyMember#%{member},"
			+ "			#AnyMeasure#%{measure}"
			+ "		)"
			+ "	))",
			QfsArrays.mutableMap(
					"measure", "measure",
					"member", "member"));

	/**
	 * Example of the "LEAF_COUNT" measure processor in MDX.
	 *
	 * <pre>
	 * Count(
	 * 	NonEmpty(
	 * 		Descendants(
	 * 			CurrentMember(
	 * 				#AnyHierarchy#hierarchy
	 * 			),
	 * 			#AnyLevel#%{level}
	 * 		)
	 * 	)
	 * )
	 * </pre>
	 */
	protected static final String DISTINCT_COUNT = QfsStrings.format(
			"Count("
			+ "	NonEmpty("
			+ "		Descendants("
			+ "			CurrentMember("
			+ "				#AnyHierarchy#hierarchy"
			+ "			), "
			+ "			#AnyLevel#%{level}"
			+ "		)"
			+ "	))",
			QfsArrays.mutableMap("level", "leafLevels"));

	/**
	 * Registers four transformers in a fixed order. Two patterns share the PERCENT_OF_PARENT key,
	 * so both the IIf/IsEmpty form and the Divide form yield the same post-processor call.
	 * LEAF_COUNT needs an extra check, so it is registered inline rather than through
	 * addCompilationPattern. The arithmetic formula transformer is registered last.
	 */
	protected static void addCompilationPatterns() {
		addCompilationPattern("PERCENT_OF_PARENT", PERCENT_OF_PARENT);
		addCompilationPattern("PERCENT_OF_PARENT", PERCENT_OF_PARENT_2);
		addCompilationPattern("PERCENT_OF_MEMBER", PERCENT_OF_MEMBER);

		MdxCompilationPatternParser parser = new MdxCompilationPatternParser();
		// An anonymous subclass is used so the LEAF_COUNT rewrite can veto a structural match and
		// prepend extra post-processor arguments.
		MdxRewriters.addTransformer(
				new GenericTransformer("LEAF_COUNT", parser.parse(DISTINCT_COUNT)) {
				    @Override
					public List<IExpression> getPostProArgs(ICompilationArguments<IExpression> sa,
                                                            List<IExpression> stringArgs) throws MdxException {
							// The casts assume the pattern captured "hierarchy" as a hierarchy
							// expression and "leafLevels" as a level expression; leafLevels is the
							// name the pattern's %{level} placeholder is mapped to in
							// DISTINCT_COUNT.
							IMdxHierarchy hier = (IMdxHierarchy) ((IHierarchyExpression)sa.getArg("hierarchy")).getOlapElement();
							ILevelExpression level = (ILevelExpression) sa.getArg("leafLevels");

							// Rewrites only when the captured level belongs to the current-member
							// hierarchy; for example, a level of a Geography hierarchy under
							// CurrentMember of a Time hierarchy returns null, and no rewrite is
							// made.
							if(hier != null &&
									level.getOlapElement() != null &&
									((IMdxLevel)level.getOlapElement()).getHierarchy().equals(hier)) {
								// This pair lands right after the key, so the list becomes
								// [LEAF_COUNT, skipDataMembers, true, then the generic name/value
								// pairs].
								stringArgs.add(toExp("skipDataMembers"));
								stringArgs.add(toExp("true"));
								return super.getPostProArgs(sa, stringArgs);
							}
							else
								return null;
					}
				}
		);

		MdxRewriters.addTransformer(
				new FormulaTransformer(new FormulaMatcher())
		);
	}

	/**
	 * Each pattern gets its own parser and GenericTransformer under the given post-processor key.
	 */
	protected static void addCompilationPattern(String postProcessorKey, String pattern) {
		MdxCompilationPatternParser parser = new MdxCompilationPatternParser();

		MdxRewriters.ATransformer<IExpression> rewriter =
				new GenericTransformer(postProcessorKey, parser.parse(pattern));

		MdxRewriters.addTransformer(rewriter);
	}

	/** Generic Transformer */
	public static class GenericTransformer extends MdxRewriters.ATransformer<IExpression> {

		/** Post-processor key for this rewriter.*/
		protected final String postProcessorKey;

		/**
		 * The superclass keeps the matcher, which visit later reaches as children[0].
		 */
		public GenericTransformer(String postProcessorKey, ICompilationMatcher<IExpression, IExpression> child) {
			super(child);
			this.postProcessorKey = postProcessorKey;
		}

		@Override
		public IExpression visit(IFunctionCall functionCall) throws MdxException {
			// Runs the pattern matcher over the call; the result says whether it matched and holds
			// the captured arguments by name.
			@SuppressWarnings("unchecked")
			ICompilationArguments<IExpression> sa = (ICompilationArguments<IExpression>) children[0].visit(functionCall);

			if(sa.matches()) {
				Map<String, IExpression> args = sa.getAllArgs();
				List<IExpression> stringArgs = new ArrayList<>(args.size() + 1);
				// The post-processor key is always the first argument, ahead of the name/value
				// pairs.
				stringArgs.add(Literal.createString(postProcessorKey));

				// Subclasses can veto the rewrite by returning null, as the LEAF_COUNT transformer
				// does.
				List<IExpression> ppArgs = getPostProArgs(sa, stringArgs);

				if(ppArgs == null)
					return null;

				// For example, a PERCENT_OF_MEMBER match becomes
				// ActiveMeasure("PERCENT_OF_MEMBER", "measure", measurePath, "member",
				// memberPath), with the pairs in the order the arguments' key set yields them.
				return new UnresolvedFunctionCall("ActiveMeasure", ppArgs, Syntax.Function);
			}

			// null tells the caller that this transformer made no rewrite.
			return null;
		}
		/**
		 * Decorator method to modify the arguments of the post processor.
		 *
		 * @param sa Arguments matched by the children compilation pattern,
		 * @param stringArgs Current list of post-processor arguments
		 * @return The list of post-processor arguments (within post-processor keyword itself => [PostProcessor, arg_key_1, arg_value_1, ...]
		 */
		public List<IExpression> getPostProArgs(ICompilationArguments<IExpression> sa, List<IExpression> stringArgs) throws MdxException {
			// Each capture adds its name and then its converted value. One value that cannot be
			// converted aborts the whole rewrite with null, although stringArgs may already hold
			// the earlier pairs.
			for (String argName : sa.getAllArgs().keySet()) {
				IExpression ppArg = toPostProArg(sa, argName);
				if(ppArg == null)
					return null;

				stringArgs.add(Literal.createString(argName));
				stringArgs.add(ppArg);
			}
			return stringArgs;
		}

		public ILiteral<String> toPostProArg(ICompilationArguments<IExpression> sa, String argName) throws MdxException {
			IExpression value = sa.getArg(argName);
			// Hierarchy, level and member captures become path strings and give null when their
			// OLAP element is unresolved; literals and keywords become plain strings.
			switch(value.getType()) {
			case DIMENSION:
				return toExpIfNotNull(toExpression((IMdxDimension)((IDimensionExpression)value).getOlapElement()));
			case HIERARCHY:
				return toExpIfNotNull(toExpression((IMdxHierarchy)((IHierarchyExpression)value).getOlapElement()));
			case LEVEL:
				return toExpIfNotNull(toExpression((IMdxLevel)((ILevelExpression)value).getOlapElement()));
			case MEMBER:
				return toExpIfNotNull(toExpression((IMdxMember)((IMemberExpression)value).getOlapElement()));
			case BOOLEAN:
			case STRING:
			case NUMERIC:
			case VALUE:
				// String.valueOf makes a null literal value the text "null", and a Double 2.0
				// becomes "2.0".
				return toExp(String.valueOf(((ILiteral<?>)value).getValue()));
			case KEYWORD:
				return toExp(((IFunctionKeyword)value).getKeyword());
			default:
				// Any other expression type fails the compilation with an MdxException that names
				// the offending expression.
				throw new MdxException("The generic rewriter does not support expression of type "
						+ value.getType() + ", the only supported types are "
						+ Type.DIMENSION + ", "
						+ Type.HIERARCHY + ", "
						+ Type.LEVEL + ", "
						+ Type.MEMBER + ", "
						+ Type.NUMERIC + ", "
						+ Type.STRING + ", "
						+ Type.BOOLEAN + ", "
						+ Type.VALUE + ", "
						+ Type.KEYWORD
						+ " (was " + value + ")");
			}
		}

		protected ILiteral<String> toExp(String exp) {
			return Literal.createString(exp);
		}

		protected ILiteral<String> toExpIfNotNull(String exp) {
			return (exp != null) ? toExp(exp) : null;
		}

		protected String toExpression(IMdxDimension dim) {
			return dim.getName();
		}

		/**
		 * Produces Hierarchy@Dimension, joined with '@' and with '/' passed as the escape
		 * character.
		 */
		protected String toExpression(IMdxHierarchy hier) {
			return hier == null ? null :
				QfsStrings.joinAndEscape('@', '/',
						hier.getName(),
						hier.getDimension().getName());
		}

		/**
		 * Produces Level@Hierarchy@Dimension, the same path as a hierarchy with the level name in
		 * front.
		 */
		protected String toExpression(IMdxLevel level) {
			return level == null ? null :
				QfsStrings.joinAndEscape('@', '/',
						level.getName(),
						level.getHierarchy().getName(),
						level.getHierarchy().getDimension().getName());
		}

		/** <code>Member@Parent@...@Hierarchy@Dimension</code> */
		protected String toExpression(IMdxMember member) {
			if (member == null) {
				return null;
			}

			// The depth is the number of member names put on the path; the array adds two slots
			// for the hierarchy and the dimension.
			int depth = member.getDepth();

			String [] memberPath = new String[depth + 2];

			// The hierarchy is read before the loop because the member variable is reassigned to
			// its parents as the loop runs.
			IMdxHierarchy hierarchy = member.getLevel().getHierarchy();

			int i = 0;
			// A member of depth 2 contributes itself and its parent: "Paris" under "France" in
			// hierarchy "Geo" of dimension "Location" gives Paris@France@Geo@Location.
			for(; i < depth; ++i) {
				memberPath[i] = member.getName();
				member = member.getParent();
			}
			// After the loop i equals the depth, so the hierarchy and the dimension fill the last
			// two slots.
			memberPath[i++] = hierarchy.getName();
			memberPath[i++] = hierarchy.getDimension().getName();
			return QfsStrings.joinAndEscape('@', '/', memberPath);
		}
	}

	/** Formula Transformer */
	protected static class FormulaTransformer extends MdxRewriters.ATransformer<String> {

		public FormulaTransformer(FormulaMatcher child) {
			super(child);
		}

		@Override
		public IExpression visit(IFunctionCall functionCall) throws MdxException {
			@SuppressWarnings("unchecked")
			ICompilationArguments<String> sa = (ICompilationArguments<String>)children[0].visit(functionCall);

			// A match becomes ActiveMeasure("ARITHMETIC_FORMULA", "formula", text); for example, a
			// + 2 gives the text "(aggregatedValue[a], int[2], +)".
			if(sa.matches()) {
				return new UnresolvedFunctionCall("ActiveMeasure",
						Arrays.asList(
								Literal.createString("ARITHMETIC_FORMULA"),
								Literal.createString("formula"),
								Literal.createString(sa.getArg("formula"))),
						Syntax.Function);
			}

			return null;
		}
	}

	/** Formula Matcher */
	public static class FormulaMatcher extends MdxRewriters.AMatcher<String> {

		/**
		 * Every visit stores its fragment of formula text under this argument name.
		 */
		public static final String FORMULA_ARG = "formula";

		/**
		 * Maps MDX function names to formula operator tokens; both "/" and Divide become div. A
		 * function missing from the map makes the match fail.
		 */
		final Map<String, String> methodNamesToOperator = QfsArrays.mutableMap(
				"+", "+",
				"-", "-",
				"/", "div",
				"Divide", "div",
				"*", "*");

		public FormulaMatcher() {
		}

		@Override
		public <T> ICompilationArguments<String> visit(ILiteral<T> literal) throws MdxException {
			// Numeric literals are encoded as type[value]: Integer 3 gives int[3] and Double 0.5
			// gives double[0.5]. Other Number classes fall back to double, and a null numeric
			// value gives null[].
			if(literal.getType() == Type.NUMERIC) {
				Number value = (Number)literal.getValue();
				String arg;
				if(value instanceof Double)
					arg = "double[" + value.doubleValue() + "]";
				else if(value instanceof Float)
					arg = "float[" + value.floatValue() + "]";
				else if(value instanceof Long)
					arg = "long[" + value.longValue() + "]";
				else if(value instanceof Integer)
					arg = "int[" + value.intValue() + "]";
				else {
					if(value == null)
						arg = "null[]";
					else
						arg = "double[" + value.doubleValue() + "]";
				}
				return MdxRewriters.CompilationArguments.True(FORMULA_ARG, arg);
			}

			else if(literal.getValue() == null)
				return MdxRewriters.CompilationArguments.True(FORMULA_ARG, "null[]");

			else
				return super.visit(literal);
		}

		/**
		 * A non-numeric literal with a null value also gives null[]; any other literal is left to
		 * the superclass.
		 */
		@Override
		public ICompilationArguments<String> visit(IMemberExpression member) throws MdxException {
			IMdxFixedMember mdxMember = (IMdxFixedMember)member.getOlapElement();

			// An unresolved member fails the match.
			if(mdxMember == null)
				return MdxRewriters.CompilationArguments.False();

			// A non-calculated member of the hierarchy with ordinal 0 becomes
			// aggregatedValue[name].
			if(mdxMember.getHierarchy().getOrdinal() == 0 && !mdxMember.isCalculated()) {
				String mdxMemberName = mdxMember.getName();

				// Names containing square brackets are rejected, since they would break the
				// bracketed token.
				if(mdxMemberName.contains("[") || mdxMemberName.contains("]"))
					return MdxRewriters.CompilationArguments.False();
				else
					return MdxRewriters.CompilationArguments.True(FORMULA_ARG, "aggregatedValue[" + mdxMemberName + "]");
			}
			else if(mdxMember.isCalculated()){
				// A calculated member is inlined by matching its own formula expression
				// recursively; the cast assumes every calculated member here is a formula member.
				IMdxFormulaMember formulaMember = (IMdxFormulaMember) mdxMember;
				return formulaMember.getExpression().accept(this);
			}
			else
				return super.visit(member);
		}

		@Override
		public ICompilationArguments<String> visit(IFunctionCall functionCall) throws MdxException {
			// The lookup uses the resolved function definition's name, not the text as written.
			String functionName = functionCall.getFunctionDefinition().getName();

			String operatorName = methodNamesToOperator.get(functionName);

			if(operatorName == null)
				return MdxRewriters.CompilationArguments.False();

			List<IExpression> functionArgs = functionCall.getArgs();

			ICompilationArguments<String> sa = new MdxRewriters.CompilationArguments<>();

			StringBuilder builder = new StringBuilder();

			// Builds postfix text: the operands, each followed by ", ", and then the operator, all
			// inside parentheses.
			builder.append('(');

			// A one-argument call is only allowed for minus. Any other unary operator throws an
			// exception instead of just failing to match.
			if(functionArgs.size() == 1) {

				if(!functionName.equals("-"))
				throw new MdxException("Only the minus (-) operator can be unary. " + functionName);

				// Unary minus becomes a binary subtraction from zero: -x gives (int[0], x, -).
				builder.append("int[0], "); // Unary minus => add zero before minus operand
			}

			// Each operand is matched recursively, and a single operand that fails makes the whole
			// call fail. For example, Divide(a, 2) gives (aggregatedValue[a], int[2], div).
			for(IExpression exp : functionArgs) {
				ICompilationArguments<String> newSa = exp.accept(this);
				if(!newSa.matches())
					return MdxRewriters.CompilationArguments.False();
				builder.append(newSa.getArg(FORMULA_ARG)).append(", ");
			}

			builder.append(operatorName).append(')');

			sa.putArg(FORMULA_ARG, builder.toString());

			return sa;

		}

	}

	/** Main */
	public static void main(String[] args) {

		// Prints the PERCENT_OF_PARENT matcher built step by step with the builder, and then the
		// matcher parsed from the pattern string, which both describe the same shape.
		MdxCompilationMatcherBuilder matcherBuilder = new MdxCompilationMatcherBuilder();
		System.out.println(
				matcherBuilder
						.startFunction("IIf")
							.startFunction("IsEmpty")
								.startFunction("()")
									.startFunction("Parent")
										.startFunction("CurrentMember")
											.anyHierarchy("hierarchy")
										.endFunction()
									.endFunction()
									.anyMeasure("measure")
								.endFunction()
							.endFunction()
							.expectNull()
							.startFunction("/")
								.anyMeasure("measure")
								.startFunction("()")
									.startFunction("Parent")
										.startFunction("CurrentMember")
											.anyHierarchy("hierarchy")
										.endFunction()
									.endFunction()
									.anyMeasure("measure")
								.endFunction()
							.endFunction()
						.endFunction().build());

		MdxCompilationPatternParser parser = new MdxCompilationPatternParser();
		System.out.println(parser.parse(PERCENT_OF_PARENT));
	}
}
