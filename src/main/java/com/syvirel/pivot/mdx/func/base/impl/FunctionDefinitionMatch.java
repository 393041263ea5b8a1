package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.statement.IFunctionDefinition;
import com.syvirel.pivot.mdx.statement.IFunctionDefinitionMatch;
import com.syvirel.pivot.mdx.statement.IMatchResult;

/**
 * 
 * Result of matching a function definition in the function registry.
 *
 */
public class FunctionDefinitionMatch implements IFunctionDefinitionMatch {
    
    /** the function definition */
    protected final IFunctionDefinition functionDefinition;
    
    /** the cost by which the function definition matches */
    protected final IMatchResult matchResult;
    
    /**
     * Constructor 
     * 
     * @param functionDefinition The function definition
     * @param matchResult The cost by which the function definition matches.
     */
    public FunctionDefinitionMatch(IFunctionDefinition functionDefinition, IMatchResult matchResult) {
        // Both references are stored as given, with no null checks or copies.
        this.functionDefinition = functionDefinition;
        this.matchResult = matchResult;
    }

    @Override
    public IFunctionDefinition getFunctionDefinition() {
        return this.functionDefinition;
    }

    @Override
    public IMatchResult getMatchResult() {
        // Returns the match result given at construction, which carries the matching cost.
        return this.matchResult;
    }

}
