package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.ICaseExpression;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.IUnresolvedFunctionCall;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * <p>
 * Abstract class implementing {@link IExpressionVisitor} for expression handled after conversion by the
 * {@link ExpressionResolverVisitor}
 * </p>
 * 
 * @param <R> The type of intermediate results the concrete visitor is expected to produce.
 * 
 */
public abstract class AResolvedExpressionVisitor<R> implements IExpressionVisitor<R> {

	/** Crossjoin functions */
	protected static final Set<String> CROSSJOINS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList("CrossJoin", "()")));

	/**
	 * These node kinds are not expected once expressions are resolved. Meeting one means the
	 * expression was not resolved, so it fails with IllegalStateException rather than
	 * MdxException. CROSSJOINS matches function names exactly and case-sensitively.
	 */
	public R visit(final ICompoundIdentifier compoundIdentifier) throws MdxException, IllegalStateException {
		throw new IllegalStateException("Cannot handle ICompoundIdentifier: " + compoundIdentifier);
	}

	public R visit(final IUnresolvedFunctionCall functionCall) throws MdxException, IllegalStateException {
		throw new IllegalStateException("Cannot handle IUnresolvedFunctionCall: " + functionCall);
	}

	/*
	 * No need to handle Case expressions for now
	 */
	public R visit(final ICaseExpression caseExp) throws MdxException, IllegalStateException {
		throw new IllegalStateException("Cannot handle ICaseExpression: " + caseExp);
	}

	public R visit(final IIdentifier identifier) throws MdxException, IllegalStateException {
		throw new IllegalStateException("Cannot handle IIdentifier: " + identifier);
	}

}
