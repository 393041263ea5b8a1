package com.syvirel.pivot.mdx.func.custom.impl;

import com.selsaren.pivot.mdx.compil.ICompilationArguments;
import com.selsaren.pivot.mdx.compil.ICompilationMatcher;
import com.selsaren.pivot.mdx.compil.ICompilationVisitor;
import com.selsaren.pivot.mdx.compil.impl.MdxCompilationPatternParser;
import com.selsaren.pivot.mdx.compil.impl.MdxCompilers;
import com.selsaren.pivot.mdx.compil.impl.MdxRewriters;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * <p>A custom function returning the measures in use in a cell.<br>
 * For a calculated measure, the measures referenced by its formula are returned.</p>
 */
public class CurrentMeasureFunction extends AFixedFunction {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 8720617218643727637L;
	
	/**
	 * This is the key under which every matcher stores its list of measure names; all matchers and
	 * callers must use it.
	 */
	protected final static String SELECTED_MEASURES = "selectedMeasures";
	
	/**
	 * Pattern that extracts the measure of a percent of the parent calculation.
	 */
	protected final static ICompilationMatcher<List<String>, IExpression> PERCENT_OF_PARENT = new MdxRewriters.AAdvancedMatcher<List<String>, IExpression>(
		new MdxCompilationPatternParser().parse(MdxCompilers.PERCENT_OF_PARENT)
		) {
	
		@Override
		public ICompilationArguments<List<String>> doVisit(IExpression exp) throws MdxException {
			// children[0] is the parsed pattern. Its "measure" capture must be a member expression
			// on a fixed member, or the casts below fail.
			ICompilationArguments<IExpression> underlyingRes = exp.accept(children[0]);
			
			if(underlyingRes.matches()) {
				// The result is the single measure the percent-of-parent calculation is based on.
				return MdxRewriters.CompilationArguments.True(SELECTED_MEASURES, Collections.singletonList(((IMdxFixedMember)((IMemberExpression) underlyingRes.getArg("measure")).getOlapElement()).getName()));
			}
			return MdxRewriters.CompilationArguments.False();
		}
	};
	
	/**
	 * Pattern that extracts the measure of a percent of total calculation.
	 */
	protected final static ICompilationMatcher<List<String>, IExpression> PERCENT_OF_TOTAL = new MdxRewriters.AAdvancedMatcher<List<String>, IExpression>(
		new MdxCompilationPatternParser().parse(MdxCompilers.PERCENT_OF_MEMBER)
	) {
	
		@Override
		public ICompilationArguments<List<String>> doVisit(IExpression exp) throws MdxException {
			ICompilationArguments<IExpression> underlyingRes = exp.accept(children[0]);
			
			if(underlyingRes.matches()) {
				// The result is the single measure the percent-of-member calculation is based on.
				return MdxRewriters.CompilationArguments.True(SELECTED_MEASURES, Collections.singletonList(((IMdxFixedMember)((IMemberExpression) underlyingRes.getArg("measure")).getOlapElement()).getName()));
			}
			return MdxRewriters.CompilationArguments.False();
		}
	};
	
	/**
	 * Extract the relevant measures from {@link ILiteral}.
	 */
	protected final static ICompilationMatcher<List<String>, List<String>> LITERAL = new MdxRewriters.AMatcher<List<String>>() {

		/**
		 * @see com.selsaren.pivot.mdx.compil.impl.MdxRewriters.AMatcher#visit(com.syvirel.pivot.mdx.statement.ILiteral)
		 */
		@SuppressWarnings({"rawtypes", "unchecked"})
		@Override
		public <T> ICompilationArguments<List<String>> visit(ILiteral<T> literal)
				throws MdxException {
			// Scalar literals match without any measure, so constants such as the 2 in [m] * 2 do
			// not fail the enclosing formula.
			switch (literal.getType()) {
			case BOOLEAN:
			case VALUE:
			case STRING:
			case NUMERIC:
				return MdxRewriters.CompilationArguments.True();
			case TUPLE:
				
				// This assumes a TUPLE literal always holds a Tuple.
				final String measure = extractFromTuple((Tuple) literal.getValue());
				// A tuple without a measure falls through to False, which makes the whole formula
				// unsupported.
				if (measure != null) {
					return MdxRewriters.CompilationArguments.True(SELECTED_MEASURES, Collections.singletonList(measure));
				}
				
				break;
			default:
				break;
			}
			return MdxRewriters.CompilationArguments.False();
		}
		
		
		/**
		 * Extracts the measure of the tuple.
		 * 
		 * @param tuple the tuple to inspect
		 * @return the name of the last measure member of the tuple, or null if there is none
		 * @throws MdxException if the tuple contains a range member
		 */
		protected String extractFromTuple(final Tuple tuple) throws MdxException {
			String measure = null;
			
			// A range tuple throws instead of returning False, which aborts the extraction
			// entirely.
			if (!tuple.isRange()) {
				for (int i = 0; i < tuple.getHierarchyCount(); i++) {
					IMdxMember member = tuple.getMember(i);
					
					if (MdxUtil.isMeasureHierarchy(member.getHierarchy())) {
						// If the tuple has several measures, the last one wins.
						measure = member.getName();
					}
				}
			} else {
				throw new MdxException(tuple.toString() + " should not contain range member.");
			}
			
			return measure;
		}
	};
		
	/**
	 * Pattern that extracts all the relevant measure of a simple <code>+, -, x, /</code> formula.
	 */
	protected final static ICompilationMatcher<List<String>, List<String>> FORMULA = new MdxRewriters.AMatcher<List<String>>() {
		
			/**
			 * @param functionCall the function call to inspect
			 * @return a match if all arguments of the function call match the pattern for measures extraction
			 * @throws MdxException if the extraction fails
			 */
			public ICompilationArguments<List<String>> visit(IFunctionCall functionCall) throws MdxException {
				// Only the four arithmetic operators are accepted; any other function fails the
				// match.
				switch (functionCall.getFunctionDefinition().getName()) {
				case "+":
				case "-":
				case "/":
				case "*":
					
					final List<IExpression> args = functionCall.getArgs();
					// The set removes duplicates across operands. [a] + [a] * [b] yields a and b
					// once each, in HashSet order rather than formula order.
					final Set<String> names = new HashSet<>();
					for(IExpression arg : args) {
						final ICompilationArguments<List<String>> res = arg.accept(MEASURES_EXTRACTOR);
						// One unsupported operand fails the whole operator.
						if(!res.matches()) {
							return MdxRewriters.CompilationArguments.False();
						}
						final List<String> m = res.getArg(SELECTED_MEASURES);
						// Scalar literal operands match without a list, hence the null check.
						if (m != null) {
							names.addAll(m);
						}
					}
					return MdxRewriters.CompilationArguments.True(SELECTED_MEASURES, new ArrayList<String>(names));
				default:
					return MdxRewriters.CompilationArguments.False();
					
				}
			};
	};
	
	/**
	 * Extracts the measure of a member expression on the measure hierarchy.
	 */
	protected final static ICompilationMatcher<List<String>, List<String>> MEASURES = new MdxRewriters.AMatcher<List<String>>() {
		
		@Override
		public ICompilationArguments<List<String>> visit(
				IMemberExpression member) throws MdxException {
			// This assumes the member expression holds a fixed member. Members outside the measure
			// hierarchy do not match.
			if (MdxUtil.isMeasureHierarchy(((IMdxFixedMember) member.getOlapElement()).getHierarchy())) {
				return MdxRewriters.CompilationArguments.True(SELECTED_MEASURES, Collections.<String> singletonList(((IMdxFixedMember) member.getOlapElement()).getName()));
			}
			return MdxRewriters.CompilationArguments.False();
		}
	};
	/**
	 * FORMULA calls back into this extractor for each operand, so nested arithmetic is handled at
	 * any depth. The children are tried in the order listed and the first match wins. FORMULA only
	 * reads this field during a visit, after class initialisation.
	 */
	protected final static ICompilationMatcher<List<String>, List<String>> MEASURES_EXTRACTOR = new MdxRewriters.AMatcher<List<String>>(MEASURES,
		FORMULA,
		LITERAL,
		PERCENT_OF_PARENT,
		PERCENT_OF_TOTAL
	) {
		
		/**
		 * @param exp the expression to inspect
		 * @return the result of the first of its children that matches.
		 * @throws MdxException if the extraction fails
		 */
		@Override
		public ICompilationArguments<List<String>> doVisit(IExpression exp) throws MdxException {
			for (ICompilationVisitor<ICompilationArguments<List<String>>, ?> child : children) {
				final ICompilationArguments<List<String>> result  = exp.accept(child);
				if (result.matches()) {
					return result;
				}
			}
			return MdxRewriters.CompilationArguments.False();
		}
	};
	
	
	/**
	 * Constructor.
	 */
	public CurrentMeasureFunction() {
		super("_CurrentMeasure", FunctionCategory.Hidden, Syntax.Function, Type.VALUE);
	}	
	
	/**
	 * A plain measure gives its own name, and a calculated one gives the measures its formula
	 * uses.
	 */
	protected Collection<String> extractFixedMeasure(final IMdxMember currentMeasure) throws MdxException {
		
		if(currentMeasure.isCalculated()) {
			final IFormulaSpecification spec = ((IMdxFormulaMember) currentMeasure).getFormulaSpecification();
			final ICompilationArguments<List<String>> arguments = spec.getExpression().accept(MEASURES_EXTRACTOR);
			
			if(!arguments.matches()) {
				// This throws when the formula is not built only from the shapes matched by
				// MEASURES_EXTRACTOR.
				throw new MdxException("activepivot-mdx", "UNSUPPORTED_CALCULATED_MEMBER", new Object[] { Members.uniqueName(currentMeasure), spec.getExpression() });
			}
			
			return arguments.getArg(SELECTED_MEASURES);
		}
		
		return Collections.singleton(currentMeasure.getName());
	}
	
	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		// The measures are only known per cell at evaluation, so planning yields the null
		// singleton.
		return FunctionUtil.NULL_SINGLETON_COLLEC;
	}

	@Override
	public Collection<String> evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		// Member 0 of the tuple is the measure.
		final IMdxMember currentMeasure = ((IEvaluationContext) evaluator.getContext()).getTuple().getMember(0);

		return extractFixedMeasure(currentMeasure);
	}
	
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		// No dependency
		return visitor.getEmptyDependency();
	}
}
