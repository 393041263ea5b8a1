/*
 * Receives the parser's calls and assembles matchers bottom-up. Leaf calls create their matcher at
 * once, while each startFunction/endFunction pair gathers the matchers created between them as the
 * arguments of one function matcher. Calls must nest, because endFunction pops the most recently
 * started holder. A second top-level matcher makes addArg throw, and build returns null until one
 * has been completed.
 */
package com.selsaren.pivot.mdx.compil.impl;

import com.selsaren.pivot.mdx.compil.ICompilationArguments;
import com.selsaren.pivot.mdx.compil.ICompilationMatcher;
import com.selsaren.pivot.mdx.compil.ICompilationVisitor;
import com.selsaren.pivot.mdx.compil.IMdxCompilationBuilder;
import com.syvirel.pivot.mdx.statement.IExpression;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * Matcher-compilation builder.
 * <p>
 * Functions being built are kept in a stack; each built matcher is added as an argument of the function on top of the
 * stack, or becomes the result when the stack is empty.
 */
public class MdxCompilationMatcherBuilder implements IMdxCompilationBuilder<ICompilationMatcher<IExpression, IExpression>> {

	protected static class FunctionHolder {
		final String name;
		final List<ICompilationVisitor<ICompilationArguments<IExpression>, ?>> args;

		public FunctionHolder(String name) {
			super();
			this.name = name;
			this.args = new ArrayList<>();
		}

		/**
		 * Arguments come out in the order they were added, which is their order in the pattern.
		 * toArray stores them in an AMatcher array, so each one must be an AMatcher at run time.
		 */
		@SuppressWarnings("rawtypes")
		public MdxRewriters.AMatcher<IExpression>[] getArgs() {
			return this.args.toArray(new MdxRewriters.AMatcher[this.args.size()]);
		}

		public void addArg(ICompilationVisitor<ICompilationArguments<IExpression>, ?> arg) {
			this.args.add(arg);
		}

		public String getName() {
			return this.name;
		}

	}

	protected final Stack<FunctionHolder> functions = new Stack<FunctionHolder>();
	/**
	 * The single top-level matcher, set once and only when the function stack is empty.
	 */
	protected ICompilationMatcher<IExpression, IExpression> last = null;

	/**
	 * Called only from endFunction; with no open function, Stack.pop throws EmptyStackException.
	 * The name "()" is the parser's marker for a nameless '(' and selects the parenthesis matcher.
	 */
	protected MdxRewriters.FunctionMatcher buildCurrent() {
		FunctionHolder function = functions.pop();
		final MdxRewriters.FunctionMatcher fm;
		if (function.getName().equals("()")) {
			fm = new MdxRewriters.ParenFunctionMatcher(function.getArgs());
		} else {
			fm = new MdxRewriters.FunctionMatcher(function.getName(), function.getArgs());
		}

		return fm;
	}

	protected void addArg(ICompilationMatcher<IExpression, IExpression> arg) {
		if (functions.size() > 0) {
			functions.peek().addArg(arg);
		} else if (last != null) {
			// A completed top-level matcher already exists, so another one means the calls were
			// unbalanced or the pattern held two top-level items.
			throw new IllegalStateException("Invalid call to the builder: too many calls to endFunction(): " + last);
		} else {
			last = arg;
		}
	}

	@Override
	public ICompilationMatcher<IExpression, IExpression> build() {
		return last;
	}

	@Override
	public MdxCompilationMatcherBuilder startFunction(String functionName) {
		FunctionHolder arg = new FunctionHolder(functionName);
		functions.push(arg);
		return this;
	}

	@Override
	public MdxCompilationMatcherBuilder endFunction() {
		addArg(buildCurrent());
		return this;
	}

	@Override
	public MdxCompilationMatcherBuilder anyMeasure(String argId) {
		MdxRewriters.AMatcher<IExpression> arg = new MdxRewriters.AnyMeasure<IExpression>();
		// A non-null id wraps the matcher in an ExpressionSelector carrying that id; the other
		// any* methods follow the same rule.
		if (argId != null) {
			arg = new MdxRewriters.ExpressionSelector(argId, arg);
		}
		addArg(arg);
		return this;
	}

	@Override
	public MdxCompilationMatcherBuilder anyMember(String argId) {
		MdxRewriters.AMatcher<IExpression> arg = new MdxRewriters.AnyMember();
		if (argId != null) {
			arg = new MdxRewriters.ExpressionSelector(argId, arg);
		}
		addArg(arg);
		return this;
	}

	@Override
	public MdxCompilationMatcherBuilder anyHierarchy(String argId) {
		MdxRewriters.AMatcher<IExpression> arg = new MdxRewriters.AnyHierarchy();
		if (argId != null) {
			arg = new MdxRewriters.ExpressionSelector(argId, arg);
		}
		addArg(arg);
		return this;
	}

	@Override
	public MdxCompilationMatcherBuilder anyLevel(String argId) {
		MdxRewriters.AMatcher<IExpression> arg = new MdxRewriters.AnyLevel();
		if (argId != null) {
			arg = new MdxRewriters.ExpressionSelector(argId, arg);
		}
		addArg(arg);
		return this;
	}

	@Override
	public MdxCompilationMatcherBuilder anyLiteral(String argId) {
		MdxRewriters.AMatcher<IExpression> arg = new MdxRewriters.AnyLiteral();
		if (argId != null) {
			arg = new MdxRewriters.ExpressionSelector(argId, arg);
		}
		addArg(arg);
		return this;
	}

	@Override
	public MdxCompilationMatcherBuilder anyExpression(String argId) {
		MdxRewriters.AMatcher<IExpression> arg = new MdxRewriters.AnyExpression();
		if (argId != null) {
			arg = new MdxRewriters.ExpressionSelector(argId, arg);
		}
		addArg(arg);
		return this;
	}

	@Override
	public MdxCompilationMatcherBuilder expectNull() {
		// Takes no id: a NULL argument always becomes a literal matcher for null.
		addArg(new MdxRewriters.LiteralMatcher(null));
		return this;
	}


}
