/*
 * Holds the outcome of matching arguments against a signature: the matched types and a conversion
 * cost, with FAILED_MATCH (no types, cost -1) as one shared failure value. The types array is
 * stored and returned without copying. Equality and hashing combine the cost with an
 * element-by-element comparison of the array.
 */
package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Arrays;

/**
 * Simple no-copy implementation of a match result.
 *
 *
 */
public class MatchResult implements IMatchResult {
    
    /** failed match unique instance */
    public static final MatchResult FAILED_MATCH = new MatchResult(new Type[0], -1);

    /** list of matching types */
    protected final Type[] types;

    /** conversion cost */
    protected final int conversionCost;

    /**
     * MatchResult constructor.
     *
     * @param types list of matching types
     * @param conversionCost conversion cost
     */
    public MatchResult(Type[] types, int conversionCost) {
        super();
        // The caller's array is kept as is, so later writes to it change this result and its hash.
        this.types = types;
        this.conversionCost = conversionCost;
    }

    @Override
    public int getConversionCost() {
        return this.conversionCost;
    }

    @Override
    public Type[] getTypes() {
        return this.types;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.conversionCost;
        // Hashing by element agrees with Arrays.equals in equals, so results with equal contents
        // share a hash.
        result = prime * result + Arrays.hashCode(this.types);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if ( this == obj ) {
            return true;
        }
        if ( obj == null ) {
            return false;
        }
        // Exact class comparison means a subclass instance never equals a plain MatchResult, even
        // with identical fields.
        if ( this.getClass() != obj.getClass() ) {
            return false;
        }
        MatchResult other = (MatchResult) obj;
        if ( this.conversionCost != other.conversionCost ) {
            return false;
        }
        if ( !Arrays.equals(this.types, other.types) ) {
            return false;
        }
        return true;
    }

}
