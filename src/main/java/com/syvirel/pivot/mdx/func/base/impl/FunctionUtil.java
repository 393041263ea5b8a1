package com.syvirel.pivot.mdx.func.base.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.types.IFactoryValue;
import com.syvirel.pivot.mdx.IContextBase;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.func.impl.AscNumericOrder;
import com.syvirel.pivot.mdx.func.impl.DescNumericOrder;
import com.syvirel.pivot.mdx.impl.CaseInsentivePlugin;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunction;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.IPresentationExpression;
import com.syvirel.pivot.mdx.statement.IReturnFunction;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * Utility class for functions.
 *
 */
public class FunctionUtil {

	/** Singleton collection with a single null object element */
	public static final Collection<?> NULL_SINGLETON_COLLEC = Collections.singleton(null);

	/** No parameter signature. */
	public static final String NONE_PARAM_SIGNATURE = "(none)";

	/**
	 * All members are static, so the class is never instantiated.
	 */
	private FunctionUtil() {}

    /**
     * @param t a type
     * @return the formatted name of the type for error messages.
     */
    public static String getSignatureName(Type t) {
        switch (t) {
        case BOOLEAN:
            return "<Boolean>";
        case DIMENSION:
            return "<Dimension>";
        case HIERARCHY:
            return "<Hierarchy>";
        // Empty argument slots render as an empty string, so they add nothing to a printed
        // signature.
        case EMPTY_ARG:
            return "";
        case KEYWORD:
            return "<Keyword>";
        case LEVEL:
            return "<Level>";
        case MEMBER:
            return "<Member>";
        case NUMERIC:
            return "<Numeric>";
        case SET:
            return "<Set>";
        case TUPLE:
            return "<Tuple>";
        case STRING:
            return "<String>";
        case VALUE:
            return "<Value>";
        // Types not listed above render as "<?>".
        default:
            return "<?>";
        }
    }

	
	@SuppressWarnings("unchecked")
	public static <T> Collection<T> getNullSingletonCollection()
	{
		// The unchecked cast holds for any T because the only element is null. The collection is
		// immutable, so callers cannot add to it.
		return (Collection<T>) NULL_SINGLETON_COLLEC;
	}
    /**
     * Trivial cast of a scalar expression to a keyword expression.
     *
     * @param expression
     *            input expression.
     * @return keyword expression
     * @throws MdxException
     *             if the expression is not a keyword expression
     */
    public static IFunctionKeyword ensureKeyword(IExpression expression) throws MdxException {
        // A null expression fails here, so the message then shows "null".
        if (expression == null || expression.getType() != Type.KEYWORD) {
            throw new MdxException("Cannot cast " + expression + " to function keyword.");
        }
        
        
        // The KEYWORD type alone is not enough. The object must also implement IFunctionKeyword
        // for the cast below to succeed.
        if( !(expression instanceof IFunctionKeyword))	
        	throw new MdxException("Cannot cast " + expression + " to function keyword.");
        else
        	return (IFunctionKeyword) expression;
    }

    /**
     * Cast an expression into a function keyword expression and return the position of the first
     * matching value in the array of candidate values.
     *
     * @param expression
     *            given expression
     * @param expectedValues
     *            expected keywords
     * @param functionName
     *            name of the invocating function for exception details
     * @return position of the first matching value in the array
     * @throws MdxException
     *             if the index expression is not a valid keyword or if the index expression does
     *             not belong to the expected value array
     */
    public static int whichKeyword(IExpression expression, IFunctionKeyword[] expectedValues,
            String functionName) throws MdxException {
    	
        // Runs before the loop, so a non-keyword expression throws even when expectedValues is
        // empty.
        IFunctionKeyword keyword = ensureKeyword(expression); // check cast
        int i;
        for (i = 0; i < expectedValues.length; i++) {
            if (isKeyword(expression, expectedValues[i])) {
            	
            	// Index of the first match. With duplicate keywords in expectedValues, later
            	// positions are never returned.
            	return i;
            }
        }
        throw new MdxException("The keyword " + keyword + " is not supported by the function "
                + functionName + " (expected:" + Arrays.toString(expectedValues) + ')');
    }

    /**
     * Check whether the given expression matches the expected keyword.
     *
     * @param expression
     *            a given expression
     * @param expected
     *            an expected keyword
     * @return <code>true</code> iff the given expression is equal to the expected keyword
     * @throws MdxException
     *             if the given expression cannot be converted to a keyword expression
     */
    public static boolean isKeyword(IExpression expression, IFunctionKeyword expected)
            throws MdxException {
        // The identity check skips the cast and the string comparison.
        if (expected == expression) {
            // same object
            return true;
        }
        IFunctionKeyword keywordExp = ensureKeyword(expression); // ensures it at least a keyword
        // Keywords match case-insensitively, so "asc" matches "ASC".
        return keywordExp.getKeyword().equalsIgnoreCase(expected.getKeyword());
    }
    
    /**
     * Check whether the given expression is a presentation expression.
     *
     * @param expression a given expression
     * @return <code>true</code> iff the given expression is an instance of {@link IPresentationExpression}
     */
    public static boolean isPresentationExpression(IExpression expression) {
    	return expression != null && expression instanceof IPresentationExpression;
    }

    /**
     * Check whether the given expression matches the expected keyword
     * and throws an exception if not.
     *
     * @param expression
     *            a given expression
     * @param expected
     *            an expected keyword
     * @throws MdxException
     *             if the given expression is not equal to the expected keyword
     */
    public static void matchKeyword(IExpression expression, IContextBase context, IFunctionKeyword expected,
            String functionName) throws MdxException {
        // Fails with the same keyword rules as isKeyword, including its case-insensitive
        // comparison.
        if ( !isKeyword(expression, expected)) {
            throw new MdxException("The keyword " + ensureKeyword(expression).getKeyword() + " is not supported by the function "
                    + functionName + " (expected:" + expected + ')');
        }
    }

    /**
     * Standard function lookup by name.
     *
     * @param name
     *            function name
     * @param caseSensitive <code>true</code> iff matching is case sensitive
     * @return corresponding function
     */
    public static IFunction findFunction(String name, boolean caseSensitive) {
        return CaseInsentivePlugin.findPluginValue(IFunction.class, name, caseSensitive);
    }

    /**
     * Resolve return function by name.
     *
     * @param name name of the wanted return function
     * @return the factory value of the wanted return function
     */
    public static IFactoryValue<IReturnFunction> findReturnFunction(String name) {
        return Registry.getExtendedPlugin(IReturnFunction.class).valueOf(name);
    }
    
    /**
     * Resolve a function keyword by name (not case sensitive).
     *
     * @param name name of the wanted keyword
     * @return wanted keyword, or <code>null</code>
     */
    public static IFunctionKeyword findFunctionKeyword(String name) {
        return CaseInsentivePlugin.findPluginValue(IFunctionKeyword.class, name, false);
    }

    /**
     * Helper method to implement planner operation "planValue" (Case: output expression is value
     * expression).
     */
    public static void planEvaluateValueForEach(final IExpressionPlanner planner, ISet set, final IExpression expression) throws MdxException {

        final IPlanContext context = (IPlanContext) planner.getContext();

        // Members set for each tuple below change the shared planning context. Pushing here and
        // popping in the finally block restores the caller's context even when planning fails.
        context.push();
        try {
            set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
                @Override
                public boolean execute(ITuple tuple) {
                    context.setMembersQuick(tuple);
                    try {
                        planner.planValue(expression);
                    } catch (MdxException e) {
                        // execute cannot throw the checked MdxException, so it is tunnelled out as
                        // a runtime exception. The catch below wraps it back into an MdxException.
                        throw new QuartetRuntimeException(e);
                    }
                    // Returns true for every tuple, so the expression is planned in the context of
                    // each one.
                    return true;
                }
            } , false);
        } catch (Exception e) {
            throw new MdxException(e);
        } finally {
            context.pop();
        }
    }
    
    /**
     * Helper method to implement planner operation "planCurrent" (Case: the current expression evaluation needs to be loop over members of a set).
     */
    public static void planEvaluateCurrentForEach(final IExpressionPlanner planner, ISet set) throws MdxException {
        IPlanContext context = (IPlanContext) planner.getContext();

        // Same push/pop discipline as planEvaluateValueForEach: the caller's context is restored
        // whatever happens inside the loop.
        context.push();
        try {
            set.forEachTuple(new AllowRecyclingProcedure<ITuple>() {
                @Override
                public boolean execute(ITuple tuple) {
                    context.setMembersQuick(tuple);
                    try {
                        planner.planCurrent();
                    } catch (MdxException e) {
                        // Tunnels the checked exception out of execute. The outer catch turns it
                        // back into an MdxException.
                        throw new QuartetRuntimeException(e);
                    }
                    return true;
                }
            } , false);
        } catch (Exception e) {
            throw new MdxException(e);
        } finally {
            context.pop();
        }
    }

    /**
     * Convert the given object into number.
     * 
     * @param o an object to convert to number
     * @return the wanted conversion
     */
    public static Number asNumber(Object o) {
    	return ConversionUtil.asNumber(o);
    }
    
    /**
     * Convert the given object into number. Throw {@link MdxException} on failure.
     * 
     * @param o an object to convert to number
     * @return the wanted conversion
     * @see #asNumber(Object)
     */
    public static Number toNumber(Object o) throws MdxException {
    	return ConversionUtil.toNumber(o);
    }

    /**
     * Check whether the expression is a scalar literal.
     * @param expression a given expression
     * @return <code>true</code> iff the expression is a literal of a scalar type
     */
    public static boolean isLiteralScalar(IExpression expression) {
        return Type.isScalar(expression.getType()) && expression instanceof ILiteral;
    }

    /**
     * Check whether the literal expression is scalar. If it is scalar, then return the value. If not, return null.
     * @param expression a given literal expression
     * @return a scalar value (or null if the expression is not a scalar literal)
     */
    public static Object asLiteralScalar(IExpression expression) {
        if (Type.isScalar(expression.getType()) && expression instanceof ILiteral) {
            return ((ILiteral) expression).getValue();
        } else {
            return null;
        }
    }
    
    /**
     * Check whether the literal expression is numeric. If it is numeric, then convert the value. If not, return null.
     * @param expression a literal expression
     * @return a numeric value (or null if the expression is not a literal numeric)
     */
    public static Number asLiteralNumber(IExpression expression) {
        // Only NUMERIC literals are converted. Other scalar literals return null rather than being
        // coerced.
        if (expression.getType() == Type.NUMERIC && expression instanceof ILiteral) {
            Object value = ((ILiteral) expression).getValue();
            return asNumber(value);
        } else {
            return null;
        }
    }

    /**
     * Check whether the literal expression is String. If it is String, then convert the value. If not, return null.
     * @param expression a literal expression
     * @return a string value (or null if the expression is not a literal of type {@link Type#STRING})
     */
    public static String asLiteralString(IExpression expression) {
        if (expression.getType() == Type.STRING && expression instanceof ILiteral) {
            Object value = ((ILiteral) expression).getValue();
            // A STRING-typed literal whose value is not a String still yields null.
            return value instanceof String ? (String) value : null;
        } else {
            return null;
        }
    }
    
    /**
     * Check whether the literal expression is Boolean. If it is Boolean, then convert the value. If not, return null.
     * @param expression a literal expression
     * @return a Boolean value (or null if the expression is not a literal of type {@link Type#BOOLEAN})
     */
    public static Boolean asLiteralBoolean(IExpression expression) {
        if (expression.getType() == Type.BOOLEAN && expression instanceof ILiteral) {
            Object value = ((ILiteral) expression).getValue();
            // A BOOLEAN-typed literal whose value is not a Boolean still yields null.
            return value instanceof Boolean ? (Boolean) value : null;
        } else {
            return null;
        }
    }
    
    /**
     * Convert an expression to a fixed member if possible.
     * @param expression the input expression
     * @return The fixed member representation of the input expression, or null if none
     */
    public static IMdxFixedMember asFixedMember(IExpression expression) {
        if ( expression.getType() == Type.MEMBER && expression instanceof IMemberExpression) {
            // Casts the OLAP element of a member expression to IMdxFixedMember without checking
            // its class.
            return (IMdxFixedMember) ((IMemberExpression) expression).getOlapElement();
        } else {
            return null;
        }
    }

    /**
     * Check whether the literal expression is a tuple. If it is a tuple, then convert the value. If not, return null.
     * @param expression a literal expression
     * @return a tuple value (or null if the expression is not a literal of type {@link Type#TUPLE})
     */
    public static ITuple asLiteralTuple(IExpression expression) {
        if (expression.getType() == Type.TUPLE && expression instanceof ILiteral) {
            Object value = ((ILiteral) expression).getValue();
            // A TUPLE-typed literal whose value is not an ITuple still yields null.
            return value instanceof ITuple ? (ITuple) value : null;
        } else {
            return null;
        }
    }

    /** the cost of type specific conversion */
    public static int TO_SPECIFIC = 10;
    
    /**
     * Helper function to compute the conversion cost of the switching from a type to another type.
     * <p>
     * If the conversion is allowed, a positive cost is returned, otherwise a negative value is returned
     *
     * @param from the type to convert
     * @param to the target type
     * @return the cost, or a negative value if the conversion is not allowed
     */
    public static int conversionCost(Type from, Type to) {
        if (from == to) {
            return 0; // no conversion cost
        }
        switch (from) {
        case BOOLEAN:
        case NUMERIC:
        case STRING:
            return (to == Type.VALUE) ? 1 : -1; // only accept cross cell
        case LEVEL:
            // allow cross cell or generate members (proxy function)
            return ((to == Type.SET) ? 1 : -1);
        case DIMENSION:
        case HIERARCHY:
            switch (to) {
            case BOOLEAN:
            case NUMERIC:
            case STRING:
                // DIMENSION and HIERARCHY share this table. Because equal types return 0 above,
                // the HIERARCHY entry (10) only ever applies to DIMENSION.
                return 4 + TO_SPECIFIC;
            case HIERARCHY:
                return 10;
            case MEMBER:
                return 1;
            case SET:
                return 5 + TO_SPECIFIC;
            case TUPLE:
                return 2;
            case VALUE:
                return 3;
            default:
                return -1;
            }
        case MEMBER:
            switch (to) {
            case BOOLEAN:
            case NUMERIC:
            case STRING:
                return 3 + TO_SPECIFIC;
            case TUPLE:
                return 1;
            case SET:
                return 4 + TO_SPECIFIC;
            case VALUE:
                return 2;
            default:
                return -1;
            }
        case TUPLE:
            switch (to) {
            case BOOLEAN:
            case NUMERIC:
            case STRING:
                return 3 + TO_SPECIFIC;
            case MEMBER:
                return 1;
            case SET:
                return 4 + TO_SPECIFIC;
            case VALUE:
                return 2;
            default:
                return -1;
            }
        case VALUE:
            // For example, VALUE to NUMERIC costs 1 + 10 = 11, if Type.isScalar accepts NUMERIC.
            return (Type.isScalar(to)) ? 1 + TO_SPECIFIC : -1; // scalar
        default:
            return -1;
        }
    }
    
    /**
     * Auxiliary for some non-native conversions.
     *
     * @param exp initial expression
     * @param to target type of the conversion
     * @return converted expression or <code>null</code> if the conversion is not supported
     */

    public static IExpression convertAsUnresolved(IExpression exp, Type to) {
        Type from = exp.getType();
        IExpression curr = exp;
        // Each pass rewrites one step and moves the source type one hop closer to the target until
        // they are equal. For example, DIMENSION to SET builds DimToHier, then DefaultMember, then
        // "()", then "{}". Setting curr to null ends the loop, and null is returned.
        while (curr != null && from != to) {
            switch (from) {
            case BOOLEAN:
            case NUMERIC:
            case STRING:
            case VALUE:
            	// A scalar or value source reaching a scalar target is returned as is, with no
            	// wrapping call. Any other target yields null.
            	return (Type.isScalar(to)) ? curr : null;
            case DIMENSION: {
                from = Type.HIERARCHY;
                // A dimension must become a hierarchy before any further step applies.
                curr = new UnresolvedFunctionCall("DimToHier", Collections.singletonList(curr), Syntax.Function);
                break;
            }
            case HIERARCHY:
                switch (to) {
                case BOOLEAN:
                case MEMBER:
				case NUMERIC:
				case SET:
                case TUPLE:
				case STRING:
                case VALUE:
	                from = Type.MEMBER;
	                // Every listed target goes through the default member first. Later passes then
	                // turn the MEMBER into a tuple or set, or return it directly for scalar
	                // targets.
	                curr = new UnresolvedFunctionCall("DefaultMember", Collections.singletonList(curr), Syntax.Property);
	                break;
                default:
                	curr = null;
                	break;
                }
                break;
            case LEVEL:
            	// on levels accept coercion to set
            	return (to == Type.SET) ? new UnresolvedFunctionCall("Members", Collections.singletonList(curr), Syntax.Property) : null;
            case MEMBER:
            	switch(to){
	            	case BOOLEAN:
	            	case NUMERIC:
	            	case STRING:
	            	case VALUE:
	            		return curr; // nothing to do
	            	case TUPLE:
	            	case SET:
	            		from = Type.TUPLE;
		                // Both TUPLE and SET pass through a tuple first. SET then gets a further
		                // "{}" wrap on the next pass.
		                curr = new UnresolvedFunctionCall("()", Collections.singletonList(curr), Syntax.Parentheses);
	            		break;
		        default:
		        	curr = null;
		        	break;
            	}
                break;
            case TUPLE: {
            	switch(to){
            		case BOOLEAN:
	            	case NUMERIC:
	            	case STRING:
	            	case VALUE:
	            		return curr; // nothing to do
	            	case MEMBER:
	            		from = Type.MEMBER;
		                // Item with index 0 selects the first member of the tuple.
		                curr = new UnresolvedFunctionCall("Item", Arrays.asList(curr, Literal.createNumeric(0.0)), Syntax.Method);
		                break;
		            case SET:
		                from = Type.SET;
		                curr = new UnresolvedFunctionCall("{}", Collections.singletonList(curr), Syntax.Braces);
		                break;
		            default:
		            	curr = null;
		            	break;
            	}
                break;
            }
            default:
                return null; // no conversion possible
            }
        }
        return curr;
    }
        
    /**
     * Compute the union of the dependencies of the first given arguments.
     * 
     * @param call the function call representing the whole expression
     * @param visitor the visitor collecting the dependencies during expression visit
     * @param nbArg number of leading arguments whose dependencies are merged
     * @return the merged dependencies
     */
    public static <R extends IExpressionDependency> R computeArgsUnionDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor, int nbArg) throws MdxException {
        List<IExpression> args = call.getArgs();
        // nbArg is clamped to the actual argument count. A count of zero or less passes an empty
        // list to union.
        final int nbUnion = Math.min(nbArg, args.size());
        List<R> deps = new LinkedList<R>();
        for (int i=0; i<nbUnion; i++) {
            deps.add(args.get(i).accept(visitor));
        }
        return visitor.union(deps);
    }

    
    /**
     * Compute the union of the dependency (using "AsValue" form) of the first given arguments.
     *
     * @param call the function call representing the whole expression
     * @param visitor the visitor collecting the dependencies during expression visit
     * @param nbArg number of leading arguments whose dependencies are merged
     * @return the merged dependencies
     * @throws MdxException on failure
     */
    public static <R extends IExpressionDependency> R computeUnionAsValueDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor, int nbArg) throws MdxException {
        List<IExpression> args = call.getArgs();
        final int nbUnion = Math.min(nbArg, args.size());
        List<R> deps = new LinkedList<R>();
        for (int i=0; i<nbUnion; i++) {
            R dep = args.get(i).accept(visitor); // original dependency
            // Each argument's dependency is converted to its "AsValue" form before merging.
            deps.add(visitor.evalAsValue(dep)); // as value
        }
        return visitor.union(deps);
    }

    /**
     * Append the elements of {@code toAppend} to each of the lists in container.
     * <p>
     * If container list is empty, the method initializes the container, otherwise it fixes the
     * cartesian product quantity.
     *
     * @param container 2D array list to append the element in {@code toAppend}
     * @param toAppend the collection of element that must be used to append/fork the array column
     */
    public static <T> void appendAndFork(final ArrayList<ArrayList<T>> container,
            final Collection<T> toAppend) {
        // Builds a cartesian product in place. Container [[a],[b]] with toAppend {x,y} becomes
        // [[a,x],[b,x],[a,y],[b,y]].
        if (container.isEmpty()) {
            // container is empty... init
            for (T toAppendElt : toAppend) {
                ArrayList<T> eltList = new ArrayList<T>();
                eltList.add(toAppendElt);
                container.add(eltList);
            }
        } else {
            // fix the cardinality
            int cnt = -1;
            for (T toAppendElt : toAppend) {
                if ( cnt < 0 ) {
                    // the first should append
                    cnt = container.size();
                    for (int i = 0; i < cnt; i++) {
                        container.get(i).add(toAppendElt);
                    }
                } else {
                    // the next fork the container
                    for (int i = 0; i < cnt; i++) {
                        ArrayList<T> clone = new ArrayList<T>(container.get(i));
                        // replace the element
                        clone.set(clone.size() - 1, toAppendElt);
                        container.add(clone);
                    }
                }
            }
        }
    }

    /** comparator for the bottom function */
    protected static final Comparator<IPair<ITuple, Number>> BOTTOM_COMPARATOR = (o1, o2) -> AscNumericOrder.nullCompare(
            o1.getRight(), o2.getRight());

    /** comparator for the top function */
    protected static final Comparator<IPair<ITuple, Number>> TOP_COMPARATOR = (o1, o2) -> DescNumericOrder.nullCompare(
            o1.getRight(), o2.getRight());

    public static Comparator<IPair<ITuple, Number>> getBottomComparator() {
        return BOTTOM_COMPARATOR;
    }

    public static Comparator<IPair<ITuple, Number>> getTopComparator() {
        return TOP_COMPARATOR;
    }

    /**
     * Helper to check if a number is an integer. If the number data value double but represents an
     * integer we return <code>true</code>.
     *
     * @param d double value to be tested
     * @return <code>true</code> if the double value is a integer, <code>false</code> otherwise.
     */
    public static boolean isInt(final Number d) {
        // True only when the value has no fraction and fits in an int: 3.0 gives true, while 2.5,
        // NaN and 3.0e10 give false.
        return (d != null) && (d.intValue() == d.doubleValue());
    }

    /**
     * Helper to get an int value from a Number object possibly null.
     *
     * @param n the Number to convert as int
     * @return the int value of the given number or 0 if <b>n</b> is null.
     */
    public static int getMdxIntValue(final Number n) {
        // Null maps to 0, and intValue drops any fraction, so a Double 2.7 gives 2.
        return null == n ? 0 : n.intValue();
    }

    /**
     * Check that the given object is not null or throw an MDX exception.
     * @param o an object to check
     */
    public static void checkNotNull(Object o, IFunctionCall call, int index) throws MdxException {
        if (o == null) {
            // The error key is resolved with the argument index and the call as parameters.
            throw new MdxException("activepivot-mdx","ERR_NULL_ARG_I", index, call);
        }
    }
}
