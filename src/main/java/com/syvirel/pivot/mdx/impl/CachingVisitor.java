/*
 * Wraps an expression visitor and caches each result by node identity, so one node instance goes
 * to the wrapped visitor only once, while equal but distinct nodes are each visited. Every visit
 * method runs preVisit, calls the wrapped visitor on a miss, records the result with
 * successfulVisit, and runs postVisit in a finally block. When checkCycles is set, a bag of the
 * nodes being visited throws IllegalStateException if a node is reached again before its own visit
 * ends. IFunctionCall nodes skip both caching and cycle checks unless cacheFunCallResults is set.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.statement.ICaseExpression;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.IUnresolvedFunctionCall;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A wrapper class that gets a delegate {@link IExpressionVisitor} implementation. An easy to use cache that avoids to evaluate the same expression more than once.
 * 
 * @param <R> is the result type.
 * 
 *
 */
public class CachingVisitor<R> implements IExpressionVisitor<R> {
	protected final IExpressionVisitor<R> wrapped;
	/**
	 * Keyed by reference; getCache returns this very map, so callers see later additions.
	 */
	protected IdentityHashMap<IExpression, R> visited = new IdentityHashMap<IExpression, R>();
	/**
	 * Holds only the nodes whose visit is in progress; it is used only when checkCycles is set.
	 */
	protected IdentityHashMap<IExpression, IExpression> bag = new IdentityHashMap<IExpression, IExpression>();
	protected final boolean cacheFunCallResults;
	protected final boolean checkCycles;
	/**
	 * Ctor.
	 * 
	 * @param toWrap
	 */
	public CachingVisitor(IExpressionVisitor<R> toWrap, boolean cacheFunCallResults, boolean checkCycles) {
		this.wrapped = toWrap;
		this.checkCycles = checkCycles;
		this.cacheFunCallResults = cacheFunCallResults;
	}

	public Map<IExpression, R> getCache() {
		return visited;
	}
	
	/**
	 * The cycle check comes before the cache lookup. If A's visit reaches A again, the second
	 * preVisit finds A in the bag and throws, even though A has not been cached yet.
	 */
	protected R preVisit(IExpression expr) {
		if (checkCycles) {
			if (bag.containsKey(expr)) {
				throw new IllegalStateException("cyclic reference");
			}
			bag.put(expr, expr);
		}
		return visited.get(expr);
	}
	
	/**
	 * Only reached when the wrapped visit returns normally, so a visit that throws leaves no cache
	 * entry and is retried next time.
	 */
	protected void successfulVisit(IExpression expr, R visitResult) {
		this.visited.put(expr, visitResult);
	}	
	
	/**
	 * Runs in finally so the bag is emptied even on exceptions; otherwise a later, separate visit
	 * of the node would be reported as a cycle.
	 */
	protected void postVisit(IExpression expr) {
		if (checkCycles) {
			bag.remove(expr);
		}		
	}
	
	@Override
	public R visit(ICompoundIdentifier compoundIdentifier) throws MdxException {
		R r  = preVisit(compoundIdentifier);
		try {
			// A null result cannot be told apart from a miss, so nodes whose visit yields null are
			// visited again every time.
			if (r == null) {
				r = wrapped.visit(compoundIdentifier);
				successfulVisit(compoundIdentifier,r);
			}
		}
		finally {
			postVisit(compoundIdentifier);
		}
		return r;
	}

	@Override
	public R visit(IUnresolvedFunctionCall functionCall) throws MdxException {
		R r = preVisit(functionCall);
		try {	
			if (r == null) {
				r = wrapped.visit(functionCall);
				successfulVisit(functionCall,r);
			}
		}
		finally {
			postVisit(functionCall);
		}
		return r;
	}
	
	@Override
	public R visit(IIdentifier identifier) throws MdxException {
		R r = preVisit(identifier);
		try {			
			if (r == null) {
				r = wrapped.visit(identifier);
				successfulVisit(identifier,r);
			}
		}
		finally {			
			postVisit(identifier);
		}
		return r;
	}	
	

	@Override
	public R visit(IFunctionCall functionCall) throws MdxException {		
		// With caching off, function calls go straight to the wrapped visitor, with no cache entry
		// and no cycle tracking.
		if(cacheFunCallResults == false) {
			return wrapped.visit(functionCall);		
		}
		R r = preVisit(functionCall);
		try {			
			if (r == null) {
				r = wrapped.visit(functionCall);
				successfulVisit(functionCall,r);				
			}
		}
		finally {			
			postVisit(functionCall);
		}
		return r;
	}

	@Override
	public <T> R visit(ILiteral<T> literal) throws MdxException {
		R r = preVisit(literal);
		try {
			if (r == null) {
				r = wrapped.visit(literal);
				successfulVisit(literal,r);
			}
		}
		finally {
			postVisit(literal);
		}
		return r;
	}

	@Override
	public R visit(ICaseExpression caseExp) throws MdxException {
		R r = preVisit(caseExp);
		try{
			if (r == null) {
				r = wrapped.visit(caseExp);

				successfulVisit(caseExp,r);
			}
		}
		finally {
			postVisit(caseExp);
		}
		return r;
	}

	@Override
	public R visit(IMemberExpression member) throws MdxException {
		R r = preVisit(member);
		try {
			if(r == null) {
				r = wrapped.visit(member);
				successfulVisit(member,r);
			}				
		}
		finally {
			postVisit(member);
		}
		return r;
	}

	@Override
	public R visit(ILevelExpression level) throws MdxException {
		R r = preVisit(level);
		try {
			if(r == null) {
				r = wrapped.visit(level);
				successfulVisit(level,r);
			}				
		}
		finally {
			postVisit(level);
		}
		return r;
	}

	@Override
	public R visit(IHierarchyExpression hier) throws MdxException {
		R r = preVisit(hier);
		try {
			if(r == null) {
				r = wrapped.visit(hier);
				successfulVisit(hier,r);
			}				
		}
		finally {
			postVisit(hier);
		}
		return r;
	}

	@Override
	public R visit(IDimensionExpression hier) throws MdxException {
		R r = preVisit(hier);
		try {
			if(r == null) {
				r = wrapped.visit(hier);
				successfulVisit(hier,r);
			}				
		}
		finally {
			postVisit(hier);
		}
		return r;
	}

	@Override
	public R visit(IFunctionKeyword keyword) throws MdxException {
		R r = preVisit(keyword);
		try {
			if(r == null) {
				r = wrapped.visit(keyword);
				successfulVisit(keyword, r);
			}				
		}
		finally {
			postVisit(keyword);
		}
		return r;
	}

	/**
	 * Named set references follow the same cache and cycle pattern, so a named set is evaluated
	 * once per node instance.
	 */
	@Override
	public R visit(INamedSetReference namedSet) throws MdxException {
		R r = preVisit(namedSet);
		try {
			if(r == null) {
				r = wrapped.visit(namedSet);
				successfulVisit(namedSet, r);
			}				
		}
		finally {
			postVisit(namedSet);
		}
		return r;
	}

	/**
	 * The parameter name is reused from the method above, but this handles an aliased set with the
	 * same pattern.
	 */
	@Override
	public R visit(IAliasedSet namedSet) throws MdxException {
		R r = preVisit(namedSet);
		try {
			if(r == null) {
				r = wrapped.visit(namedSet);
				successfulVisit(namedSet, r);
			}				
		}
		finally {
			postVisit(namedSet);
		}
		return r;
	}
	
}
