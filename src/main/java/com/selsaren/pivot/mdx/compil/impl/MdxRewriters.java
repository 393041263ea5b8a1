/*
 * Matches and rewrites resolved MDX expression trees through a family of visitors. Matchers walk
 * an expression and return a CompilationArguments that either fails or carries named captured
 * sub-expressions: FunctionMatcher merges its child matchers' results argument by argument, and
 * ExpressionSelector binds a matched expression to a name. RecursiveRewriter tries each registered
 * transformer on a node and, for a function call nothing rewrote, recurses into the arguments and
 * rebuilds the call when any argument changed. The static transformer list and the enable flag are
 * shared by all callers, and the static initializer runs MdxCompilers.addCompilationPatterns
 * before getRewriter can be used.
 */
package com.selsaren.pivot.mdx.compil.impl;

import com.selsaren.pivot.mdx.compil.ICompilationArguments;
import com.selsaren.pivot.mdx.compil.ICompilationMatcher;
import com.selsaren.pivot.mdx.compil.ICompilationRewriter;
import com.selsaren.pivot.mdx.compil.ICompilationTransformer;
import com.selsaren.pivot.mdx.compil.ICompilationVisitor;
import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AOlapElementExpression;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Request compiling helper class that contains the basic elements of the compiling API
 */
public class MdxRewriters {

	/**
	 * Volatile so that a call to enableRewriting or disableRewriting on one thread is seen by
	 * getRewriter on other threads.
	 */
	protected static volatile boolean isRewritingEnabled = true;
	/**
	 * Order matters: RecursiveRewriter tries transformers in insertion order, and the first
	 * non-null result wins.
	 */
	protected final static List<ICompilationTransformer<?>> transformers = new ArrayList<>();

	/**
	 * List of function that we cannot compile and that have the property of ruining every compilation attempt.
	 */
    protected final static Set<String> NOT_PARTIALLY_COMPILABLE = new HashSet<>(Arrays.asList(
    		"IIf",
    		"CoalesceEmpty"));
	
	static {
		// The exception is printed and then rethrown so that class initialization fails; in Java,
		// later uses of the class then fail with NoClassDefFoundError instead of running with an
		// empty transformer list.
		try {
			MdxCompilers.addCompilationPatterns();
		} catch (final RuntimeException | Error e) {
			e.printStackTrace();
			throw e;
		}
	}

	protected static void addTransformer(ICompilationTransformer<?> transformer) {
		transformers.add(transformer);
	}

	/**
	 * Each rewriter gets an array copy of the list taken at call time, so transformers added later
	 * are not seen by rewriters that already exist.
	 */
	public static ARewriter getRewriter() {
		if (isRewritingEnabled) {
			return new RecursiveRewriter(transformers.toArray(new ICompilationTransformer[transformers.size()]));
		} else {
			// With no children and the default doVisit returning null, this rewriter reports every
			// node as unchanged.
			return new ARewriter() {
			};
		}
	}

	public static void enableRewriting() {
		isRewritingEnabled = true;
	}

	public static void disableRewriting() {
		isRewritingEnabled = false;
	}

	// *********************************************************************
	// Matchers
	// *********************************************************************

	public static class AnyMeasure<ARG> extends AMatcher<ARG> {

		@Override
		public ICompilationArguments<ARG> visit(IMemberExpression member) throws MdxException {
			// The cast assumes that every resolved member expression refers to a fixed member.
			final IMdxFixedMember olapEl = ((IMdxFixedMember) member.getOlapElement());
			if (olapEl == null) {
				return CompilationArguments.False();
			} else if (olapEl.isCalculated()) {
				// A calculated member is judged by its formula, visited with this same matcher.
				// Only a formula that is itself a member expression can match, for example one
				// that refers directly to a stored measure. A formula such as [Measures].[A] * 2
				// is a function call, which falls through to doVisit and yields False.
				return ((IMdxFormulaMember) olapEl).getExpression().accept(this);
			} else if (MdxUtil.isMeasureHierarchy(olapEl.getHierarchy())) {
				return CompilationArguments.True();
			} else {
				// This reaches AAdvancedMatcher.doVisit, which returns False.
				return super.visit(member);
			}
		}
	}
	
	/**
	 * Matches any member expression except calculated members
	 * 
	 */
	public static class AnyMember extends AMatcher<IExpression> {

		@Override
		public CompilationArguments<IExpression> visit(IMemberExpression member) throws MdxException {
			// Both an unresolved element (null) and a calculated member are rejected.
			if (member.getOlapElement() != null && !((IMdxFixedMember) member.getOlapElement()).isCalculated()) {
				return CompilationArguments.True();
			} else {
				return CompilationArguments.False();
			}
		}
	}

	/**
	 * Matches any hierarchy expression
	 * 
	 */
	public static class AnyHierarchy extends AMatcher<IExpression> {

		@Override
		public CompilationArguments<IExpression> visit(IHierarchyExpression hierarchy) throws MdxException {
			return CompilationArguments.True();
		}
	}

	/**
	 * Matches any level expression
	 * 
	 */
	public static class AnyLevel extends AMatcher<IExpression> {

		@Override
		public CompilationArguments<IExpression> visit(ILevelExpression level) throws MdxException {
			return CompilationArguments.True();
		}
	}

	/**
	 * Matches any literal
	 * 
	 */
	public static class AnyLiteral extends AMatcher<IExpression> {

		@Override
		public <T> CompilationArguments<IExpression> visit(ILiteral<T> literal) throws MdxException {
			return CompilationArguments.True();
		}
	}
	
	/**
	 * Overriding doVisit alone is enough, because every visit overload in ACompilationVisitor
	 * funnels into it. Each node kind therefore matches, and nothing is captured.
	 */
	public static class AnyExpression extends AMatcher<IExpression> {

		@Override
		public CompilationArguments<IExpression> doVisit(IExpression exp) {
			return CompilationArguments.True();
		}
		
	}
	
	public static class LiteralMatcher extends AMatcher<IExpression> {
		protected final Object value;

		public LiteralMatcher(final Object value) {
			super();
			this.value = value;
		}

		/**
		 * {@inheritDoc}
		 * 
		 * @see com.syvirel.pivot.mdx.impl.AResolvedExpressionVisitor#visit(com.syvirel.pivot.mdx.statement.ILiteral)
		 */
		@Override
		public <T> CompilationArguments<IExpression> visit(ILiteral<T> literal) throws MdxException {
			// Objects.equals lets a matcher built with null match a literal whose value is null.
			if (Objects.equals(literal.getValue(), this.value)) {
				return CompilationArguments.True();
			} else {
				return CompilationArguments.False();
			}
		}
		
		@Override
		public String toString() {
			return "Literal: " + value;
		}
		
	}
	
	public static class ExpressionSelector extends AMatcher<IExpression> {

		/**
		 * The single child decides whether the expression matches; this selector only adds the
		 * capture.
		 */
		public ExpressionSelector(final String expressionName, final AMatcher<IExpression> child) {
			super(child);
			this.expressionName = expressionName;
		}

		protected final String expressionName;

		@Override
		public ICompilationArguments<IExpression> doVisit(final IExpression exp) throws MdxException {
			final ICompilationArguments<IExpression> sa = exp.accept(this.children[0]);
			if (sa.matches()) {
				// putArg fails when the child's result already binds this name to a different
				// expression. For example, a nested selector that uses the same name and captured
				// an inner node leads to this failure, and the whole match is rejected.
				if (!sa.putArg(this.expressionName, exp)) {
					return CompilationArguments.False();
				}
			}
			// On a child mismatch the child's own failing result is returned unchanged.
			return sa;
		}
		
		@Override
		public String toString() {
			return this.expressionName + ": " + this.children[0];
		}
		
	}

	/**
	 * A matcher for the '()' function
	 */
	public static class ParenFunctionMatcher extends FunctionMatcher {

		public ParenFunctionMatcher(ICompilationVisitor<ICompilationArguments<IExpression>, ?>[] children) {
			super("()", children);
		}

		@Override
		public <T> ICompilationArguments<IExpression> visit(ILiteral<T> literal) throws MdxException {
			// A tuple can arrive already evaluated as a literal. Each of its members is turned
			// into a member expression so that the child matchers written for the arguments of a
			// "()" call can match it. The hierarchy count must equal the number of children, and
			// any calculated member rejects the match.
			if (literal.getType() == Type.TUPLE) {
				final Tuple tuple = (Tuple) literal.getValue();
				if (tuple.getHierarchyCount() != children.length) {
					return CompilationArguments.False();
				} else {
					final List<IExpression> exp = new ArrayList<>(tuple.getHierarchyCount());
					for (int i = 0; i < tuple.getHierarchyCount(); i++) {
						final IMdxFixedMember member = (IMdxFixedMember) tuple.getMember(i);
						if (member.isCalculated()) {
							return CompilationArguments.False();
						} else {
							exp.add(new AOlapElementExpression.MemberExpression(Members.compoundIdentifier(member), member));
						}
					}
					// Delegates to FunctionMatcher's list matching, exactly as if the tuple had
					// been written as a "()" call.
					return visit(exp);
				}
			} else {
				return CompilationArguments.False();
			}
		}

	}

	/**
	 * Function matcher for matching any expression having the input function name.
	 * 
	 * 
	 */
	public static class FunctionMatcher extends AMatcher<IExpression> {

		protected final String expectedName;

		@SafeVarargs
		public FunctionMatcher(String expectedName, ICompilationVisitor<ICompilationArguments<IExpression>, ?>... children) {
			super(children);
			this.expectedName = expectedName;
		}

		@Override
		public ICompilationArguments<IExpression> visit(IFunctionCall functionCall) throws MdxException {
			// The name comparison is exact and case-sensitive.
			if (functionCall.getFunctionDefinition().getName().equals(this.expectedName)) {
				final List<IExpression> functionsArgs = functionCall.getArgs();
				final ICompilationArguments<IExpression> sa = visit(functionsArgs);
				if (sa.matches()) {
					return sa;
				} else {
					return CompilationArguments.False();
				}
			} else {
				return CompilationArguments.False();
			}
		}

		/**
		 * Matches arguments to children by position. A fresh True result accumulates every capture
		 * in one map, because merge adds the entries to the receiver and returns it. If arg 0
		 * binds "x" to [A] and arg 1 binds "x" to [B], merge returns False.
		 */
		protected ICompilationArguments<IExpression> visit(final List<IExpression> functionsArgs) throws MdxException {
			// An arity mismatch fails at once; without this check, children[i] could go out of
			// bounds.
			if (functionsArgs.size() != children.length) {
				return CompilationArguments.False();
			}
			ICompilationArguments<IExpression> accept = CompilationArguments.True();
			int i = 0;
			for (final IExpression arg : functionsArgs) {
				accept = accept.merge(arg.accept(children[i]));
				if (accept.matches()) {
					i++;
				} else {
					// The loop must stop here: the next merge would be called on the shared False
					// instance, and that call throws IllegalStateException.
					break;
				}
			}
			return accept;
		}

		/**
		 * A node that is not a function call can never match a function matcher.
		 */
		@Override
		public ICompilationArguments<IExpression> doVisit(IExpression exp) throws MdxException {
			return CompilationArguments.False();
		}

		@Override
		public String toString() {
			return this.expectedName + "\n" + super.toString();
		}
	}

	/**
	 * Implementation of {@link ICompilationArguments}. The non-matching instance is shared and cannot be modified.
	 * 
	 * 
	 */
	public static class CompilationArguments<ARG> implements ICompilationArguments<ARG> {
		
		/**
		 * Shared by every failed match, with a null map. putArg and merge throw on it, which keeps
		 * this single instance from being mutated.
		 */
		protected static CompilationArguments<?> FALSE = new CompilationArguments<>(false, null);

		@SuppressWarnings("unchecked")
		public static <ARG> CompilationArguments<ARG> True() {
			// A new mutable instance with an empty map is created on each call, so captures never
			// leak between separate match attempts.
			return new CompilationArguments<>();
		}

		public static <ARG> CompilationArguments<ARG> True(final String argName, final ARG firstArg) {
			final CompilationArguments<ARG> res = True();
			if (!res.putArg(argName, firstArg)) {
				// A fresh map cannot already bind argName, so putArg can only return true here.
				throw new IllegalStateException("Contributing the first arg should never fail: (" + argName + ", " + firstArg + ")");
			}
			return res;
		}

		@SuppressWarnings("unchecked")
		public static <ARG> CompilationArguments<ARG> False() {
			return (CompilationArguments<ARG>) FALSE;
		}
		
		protected final boolean matches;
		protected final Map<String, ARG> args;

		protected CompilationArguments() {
			this(true, new HashMap<>());
		}

		protected CompilationArguments(final boolean matches, final Map<String, ARG> args) {
			super();
			this.matches = matches;
			this.args = args;
			// The invariant is that a match always has a map and a failure never has one; getArg
			// and getAllArgs rely on it to return null for failures.
			assert (!matches && args == null) || (matches && args != null) : "This should either have arg and match, or have not match and then have no arg (matches=" + matches + ", args" + args + ")";
		}

		@Override
		public boolean matches() {
			return matches;
		}

		@Override
		public ARG getArg(String arg) {
			if (!matches()) {
				return null;
			} else {
				return args.get(arg);
			}
		}

		@Override
		public Map<String, ARG> getAllArgs() {
			if (!matches()) {
				return null;
			} else {
				return Collections.unmodifiableMap(this.args);
			}
		}

		@Override
		public boolean putArg(String argName, ARG arg) {
			if (!matches()) {
				throw new IllegalStateException("This instance is immutable.");
			} else {
				// A name bound to null counts as unbound and can be bound again. Binding the same
				// value again returns true, and a different value returns false with the map left
				// unchanged.
				final ARG existing = this.args.get(argName);
				if (existing == null) {
					args.put(argName, arg);
					return true;
				} else {
					return existing.equals(arg);
				}
			}
		}

		@Override
		public ICompilationArguments<ARG> merge(ICompilationArguments<ARG> toMerge) {
			// Merging into a failed instance is a misuse and throws; a failed argument makes the
			// whole result fail.
			if (!matches()) {
				throw new IllegalStateException("This instance is immutable.");
			} else if (!toMerge.matches()) {
				return False();
			} else {
				// Entries are added one by one, so the entries copied before a conflicting name
				// stay in this map when False is returned.
				for (final Map.Entry<String, ARG> arg : toMerge.getAllArgs().entrySet()) {
					if (!putArg(arg.getKey(), arg.getValue())) {
						return False();
					}
				}
				return this;
			}
		}

		@Override
		public String toString() {
			return "CompilationArguments [matches=" + matches + ", args=" + args + "]";
		}

	}

	public static class RecursiveRewriter extends ARewriter {

		@SafeVarargs
		public RecursiveRewriter(ICompilationVisitor<IExpression, ?>... children) {
			super(children);
		}
		
		@Override
		public IExpression visit(final IFunctionCall functionCall) throws MdxException {
			// super.visit goes through doVisit, so the transformers are tried on the whole call
			// first. A rewrite of the entire call takes priority over rewriting its arguments.
			IExpression result = super.visit(functionCall);
			if (null != result) {
				return result;
			} else if (NOT_PARTIALLY_COMPILABLE.contains(functionCall.getFunctionDefinition().getName())) {
				return null;
			} else {
				final List<IExpression> functionArgs = functionCall.getArgs();
				final IExpression[] newArgs = new IExpression[functionArgs.size()];
				int i = 0;
				boolean nothingChanged = true;
				// Each argument is visited with this same rewriter, so the rewriting recurses
				// through nested calls. An argument that is not rewritten is kept in its position.
				for (final IExpression exp : functionArgs) {
					result = exp.accept(this);
					if (result != null) {
						newArgs[i++] = result;
						nothingChanged = false;
					} else {
						newArgs[i++] = exp;
					}
				}
				// Returning null when no argument changed lets callers keep the original node
				// without building a copy.
				if (nothingChanged) {
					return null;
				} else {
					// The call is rebuilt under the same function name and syntax, with the
					// arguments in their original order, as an unresolved call rather than a copy
					// of the resolved one.
					final IExpression newCall = new UnresolvedFunctionCall(functionCall.getFunctionDefinition().getName(), Arrays.asList(newArgs), functionCall.getFunctionDefinition().getSyntax());
					return newCall;
				}
			}
		}

		@Override
		public IExpression doVisit(IExpression exp) throws MdxException {
			// Transformers are tried in array order, and the first non-null rewrite is returned.
			// If none applies, null means the node is unchanged.
			for (ICompilationVisitor<IExpression, ?> child : children) {
				final IExpression result = exp.accept(child);
				if (result != null) {
					return result;
				}
			}
			return null;
		}

	}

	/**
	 * Partial abstract implementation of a rewriter
	 * 
	 * 
	 */
	public static abstract class ARewriter extends ACompilationVisitor<IExpression, IExpression> implements ICompilationRewriter {

		@SafeVarargs
		public ARewriter(ICompilationVisitor<IExpression, ?>... children) {
			super(children);
		}

	}

	/**
	 * Partial abstract implementation of a transformer
	 * 
	 * 
	 */
	public static abstract class ATransformer<ARG> extends ACompilationVisitor<IExpression, ICompilationArguments<ARG>> implements ICompilationTransformer<ARG> {

		public ATransformer(final ICompilationVisitor<ICompilationArguments<ARG>, ?> child) {
			super(child);
		}

	}

	/**
	 * Partial abstract implementation of a matcher
	 * 
	 * 
	 */
	public static abstract class AMatcher<ARG> extends AAdvancedMatcher<ARG, ARG> {

		@SafeVarargs
		public AMatcher(ICompilationVisitor<ICompilationArguments<ARG>, ?>... children) {
			super(children);
		}

	}

	public static abstract class AAdvancedMatcher<RETURNED_ARG, CHILDREN_ARG> extends ACompilationVisitor<ICompilationArguments<RETURNED_ARG>, ICompilationArguments<CHILDREN_ARG>> implements ICompilationMatcher<RETURNED_ARG, CHILDREN_ARG> {

		@SafeVarargs
		public AAdvancedMatcher(ICompilationVisitor<ICompilationArguments<CHILDREN_ARG>, ?>... children) {
			super(children);
		}

		@Override
		public ICompilationArguments<RETURNED_ARG> doVisit(IExpression exp) throws MdxException {
			return CompilationArguments.False();
		}

	}

	/**
	 * @param <R>
	 *            The type of the result
	 * @param <C>
	 *            The type of the results of the children visitors.
	 */
	public static abstract class ACompilationVisitor<R, C> extends AResolvedExpressionVisitor<R> implements ICompilationVisitor<R, C> {

		/**
		 * Holds the varargs array exactly as passed. Matchers index into it by position, as
		 * children[0] or children[i].
		 */
		protected final ICompilationVisitor<C, ?>[] children;

		@SafeVarargs
		public ACompilationVisitor(ICompilationVisitor<C, ?>... children) {
			this.children = children;
		}

		/**
		 * Does nothing. Override for custom behavior.
		 * 
		 * @param exp
		 *            the expression to visit
		 * 
		 * @return null
		 */
		public R doVisit(final IExpression exp) throws MdxException {
			// For rewriters, null means no change; matchers override this method so that unhandled
			// nodes return False instead.
			return null; // do nothing by default
		}

		/**
		 * Every visit overload delegates to doVisit. A subclass can override one overload for a
		 * specific node kind and leave the other kinds to doVisit.
		 */
		@Override
		public R visit(final IFunctionCall functionCall) throws MdxException {
			return doVisit(functionCall);
		}

		@Override
		public <T> R visit(final ILiteral<T> literal) throws MdxException {
			return doVisit(literal);
		}

		@Override
		public R visit(IMemberExpression member) throws MdxException {
			return doVisit(member);
		}

		@Override
		public R visit(final ILevelExpression level) throws MdxException {
			return doVisit(level);
		}

		@Override
		public R visit(final IHierarchyExpression hier) throws MdxException {
			return doVisit(hier);
		}

		@Override
		public R visit(final IDimensionExpression dim) throws MdxException {
			return doVisit(dim);
		}

		@Override
		public R visit(IFunctionKeyword keyword) throws MdxException {
			return doVisit(keyword);
		}

		@Override
		public R visit(INamedSetReference namedSet) throws MdxException {
			return doVisit(namedSet);
		}

		@Override
		public R visit(IAliasedSet aliasedSet) throws MdxException {
			return doVisit(aliasedSet);
		}

		public ICompilationVisitor<C, ?>[] getChildren() {
			return this.children;
		}

		@Override
		public String toString() {
			// Renders the class name alone when there are no children. With one child it renders
			// as in "ExpressionSelector: x: Literal: 1", and with several children it uses
			// Arrays.toString of the children.
			return getClass().getSimpleName() + ((getChildren() == null || getChildren().length == 0) ? "" : (": " + ((getChildren().length == 1) ? Objects.toString(getChildren()[0]) : Arrays.toString(getChildren()))));
		}
	}
}
