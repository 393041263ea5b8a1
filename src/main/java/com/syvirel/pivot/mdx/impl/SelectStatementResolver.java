/*
 * Resolves a parsed MDX select statement against a cube. Identifiers, unresolved function calls,
 * CASE expressions and aliased sets become expressions bound to cube elements and function
 * definitions, and slicers and sub-selects are rewritten into a normalized shape. The public
 * resolve(ISelectStatement) creates a single-use context and registers the WITH formulas. It then
 * resolves sub-selects innermost first, then axes and slicer, applies the slicer and sub-select
 * rewrites, and finally resolves the formulas of the calculated members of each hierarchy reported
 * as having them. Expressions go through a caching visitor wrapping ResolveVisitor, and formulas
 * are memoized by identity so each one's properties and expression are resolved once, optionally
 * refined by the compilation rewriter. The slicer flag and sub-select depth counter are shared
 * state: they forbid named sets in slicers and sub-selects, and NON EMPTY in sub-selects.
 */
package com.syvirel.pivot.mdx.impl;

import com.selsaren.pivot.mdx.compil.ICompilationRewriter;
import com.selsaren.pivot.mdx.compil.impl.MdxRewriters;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.ExecutionFlag;
import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IExpressionVisitor;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.IResolveContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.MdxRuntimeException;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IHasFormulaSpecification;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxFormulaMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.meta.impl.MdxMemberProperties;
import com.syvirel.pivot.mdx.meta.impl.MdxRangeMember;
import com.syvirel.pivot.mdx.property.impl.MdxCellProperty;
import com.syvirel.pivot.mdx.statement.IAxisName;
import com.syvirel.pivot.mdx.statement.IAxisSpecification;
import com.syvirel.pivot.mdx.statement.ICaseExpression;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFormulaSpecification;
import com.syvirel.pivot.mdx.statement.IFunction;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionDefinition;
import com.syvirel.pivot.mdx.statement.IFunctionDefinitionMatch;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.ISelectBase;
import com.syvirel.pivot.mdx.statement.ISelectStatement;
import com.syvirel.pivot.mdx.statement.ISubSelect;
import com.syvirel.pivot.mdx.statement.IUnknownMemberExpression;
import com.syvirel.pivot.mdx.statement.IUnresolvedFunctionCall;
import com.syvirel.pivot.mdx.statement.IWhenClause;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AOlapElementExpression;
import com.syvirel.pivot.mdx.statement.impl.AxisName;
import com.syvirel.pivot.mdx.statement.impl.AxisSpecification;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.FromClause;
import com.syvirel.pivot.mdx.statement.impl.Literal;
import com.syvirel.pivot.mdx.statement.impl.SelectStatement;
import com.syvirel.pivot.mdx.statement.impl.SubSelect;
import com.syvirel.pivot.mdx.statement.impl.UnresolvedFunctionCall;

import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Properties;

/**
 * A resolver serves a single statement: createContext refuses to run once a context exists, so a
 * fresh instance is needed for each select statement.
 */
public class SelectStatementResolver implements IExpressionResolver {

    /** The Mdx cube */
    protected final IMdxCube cube;
    
    /** Whether MDX compilation mechanism is disabled */
    protected final boolean disableMdxCompilation;
    
    /** Visitor used to resolve expressions */
    protected IExpressionVisitor<IExpression> visitor;

    /** Context during resolution */
    protected IResolveContext context;

    /** Formula specifications already registered*/
    protected final Map<IHasFormulaSpecification, IHasFormulaSpecification> hasFormulaSpecifications = new IdentityHashMap<IHasFormulaSpecification, IHasFormulaSpecification>();

    /** Indicate that we are currently resolving the slicer */
    protected boolean slicerResolution = false;

    /** Depth of sub-selects currently processed */
    protected int subSelectResolution = 0;
    
    protected static final boolean FAIL_IF_UNKNOWN_PROPERTY = true;
    
    /** Formula expression visitor executed when a formula is resolved to rewrite the expression. */
    protected final ICompilationRewriter expressionRewriter;

    /** Visitor to resolve an HasFormula */
    protected class ResolveVisitor implements IExpressionVisitor<IExpression> {

        /** {@inheritDoc} */
        @Override
        public IExpression visit(final ICompoundIdentifier compoundIdentifier) throws MdxException {
            // UNDEFINED lets the lookup accept a dimension, hierarchy, level or member; only a
            // null result leads into the diagnostic branches below.
            IExpression olapElement =
                    lookupOlapElement(compoundIdentifier, com.syvirel.pivot.mdx.statement.Type.UNDEFINED);
            // Every path from here ends in an MdxException; the branches only pick the most
            // precise message for why the identifier failed to resolve.
            if (olapElement == null) {
                final List<IIdentifier> identifiers = compoundIdentifier.getParts();
                final IMdxCube cube = context.getCube();
                // The first part is tried as a dimension name before anything else.
                String potentialDimName = identifiers.get(0).getValue();
                IMdxDimension dim = cube.lookupDimension(potentialDimName);
                if (null == dim) {
                    // If only one part, we cannot account for the hintDimensionName namespace restriction.
                    if (identifiers.size() == 1) {
                        // With a single unknown part there is no hierarchy or level to narrow the
                        // error, so a dimension-namespace error is raised.
                        throw new MdxException("activepivot-mdx", "ERR_CANNOT_RESOLVE_ELT_HINT_DIM_NS", compoundIdentifier, potentialDimName);
                    } else {
                        // The first part may be of the form "Dimension.Hierarchy"
                        int dotIndex = potentialDimName.indexOf('.');
                        // A first part such as "Geo.City" gives dotIndex 3, so "Geo" is tried as
                        // the dimension and "City" as the hierarchy; without a dot, dim stays null
                        // and the next check throws before the substring is used.
                        if (dotIndex >= 0)
                            // Try the part before the dot as the dimension name
                            dim = cube.lookupDimension(potentialDimName.substring(0, dotIndex));
                        if (null==dim)
                            throw new MdxException("activepivot-mdx", "ERR_CANNOT_RESOLVE_ELT_HINT_DIM", compoundIdentifier, potentialDimName);

                        // At this stage we found the dimension while the first part contains ".", that should denote a hierarchy name
                        String potentialHierName = potentialDimName.substring(dotIndex + 1);
                        // The canonical dimension name replaces the raw text so the error message
                        // names the dimension as the cube knows it.
                        potentialDimName = dim.getName();
                        IMdxHierarchy hier = cube.lookupHierarchy(dim, potentialHierName);
                        // If the hierarchy does exist, control falls through to the generic
                        // "cannot resolve element" error after this block.
                        if (hier==null)
                            throw new MdxException("activepivot-mdx", "ERR_CANNOT_RESOLVE_ELT_HINT_HIER", compoundIdentifier, potentialHierName, potentialDimName);
                    }
                } else if (identifiers.size() > 1) {

                    // On the measures dimension, two parts name a measure that was not found, and
                    // three parts are reported as an unknown function; four or more parts continue
                    // to the hierarchy checks.
                    if(MdxUtil.isMeasureDimension(dim)) {
                        if(identifiers.size() == 2) {
                            // refers to a measure that could not be resolved
                            throw new MdxException("activepivot-mdx", "ERR_CANNOT_RESOLVE_MEASURE", compoundIdentifier.getLast().getValue());
                        } else if (identifiers.size() == 3) {
                            throw new MdxException("activepivot-mdx", "ERR_UNKNOWN_FUNCTION", compoundIdentifier);
                        }
                    }


                    // The second part is taken as the hierarchy name within the found dimension.
                    String potentialHierName = identifiers.get(1).getValue();
                    final IMdxHierarchy hier = cube.lookupHierarchy(dim, potentialHierName);
                    if (hier==null) {
                        throw new MdxException("activepivot-mdx", "ERR_CANNOT_RESOLVE_ELT_HINT_HIER", compoundIdentifier, potentialHierName, potentialDimName);
                    } else {
                        // Try to wrap up the level and stop at the member
                        String potentialLevelName = identifiers.get(2).getValue();
                        final IMdxLevel level = cube.lookupLevel(hier, potentialLevelName);
                        if (level==null)
                            throw new MdxException("activepivot-mdx", "ERR_CANNOT_RESOLVE_ELT_HINT_LEVEL", compoundIdentifier, potentialLevelName, potentialHierName);

                        // The parts after the dimension and hierarchy are the level name plus
                        // member names, and they must fit within the levels from this level down.
                        // Example: five parts give 3; in a 4-level hierarchy with the level at
                        // ordinal 2, only 2 remain, so 3 > 2 throws.
                        if (identifiers.size() - 2 > hier.getLevelCount() - level.getOrdinal())
                            throw new MdxException("activepivot-mdx", "ERR_CANNOT_RESOLVE_ELT_TOO_MANY_PARTS", compoundIdentifier, potentialHierName, hier.getLevelCount());
                    }
                }

                // Reached when the parts look structurally valid but no element matched, or when a
                // single part names an existing dimension that the lookup still did not return.
                throw new MdxException("activepivot-mdx", "ERR_CANNOT_RESOLVE_ELT", compoundIdentifier);
            }
            // A non-null lookup result is returned as found; no type check is needed because
            // UNDEFINED was requested.
            return olapElement;

        }

        /**
         * Look up the OLAP element designated by an identifier and wrap it
         * into an expression matching the expected type.
         *
         * @param expectedType
         *            expected return type
         * @throws MdxException if an error occurs while looking for elements
         *
         */
        public IExpression lookupOlapElement(final ICompoundIdentifier id, final Type expectedType) throws MdxException {
            // The cube comes from the resolution context rather than the field, so lookups see
            // what the context exposes, including registered formulas and aliased sets.
            final IMdxCube cube = context.getCube();

            // Shortcut: look for a named set
            if (id.getParts().size() == 1) {
                // Single-part names are tried first as a named set and then as an aliased set, so
                // such a name shadows any other cube element with the same spelling.
                String name = id.getLast().getValue();
                IMdxNamedSet namedSet = cube.lookupNamedSet(name);
                if (namedSet != null) {
                    // Named sets are rejected while the slicer is being resolved; resolveSlicer
                    // sets this flag for the duration of that resolution.
                    if (slicerResolution)
                        throw new MdxException("Named sets cannot be used in a slicer declaration (it may create circular dependancy)");

                    // The depth counter is above zero while any sub-select's axes are resolved, so
                    // a named set anywhere inside a sub-select is refused.
                    if (subSelectResolution > 0)
                        throw new MdxException("Named sets cannot be used in a sub-select declaration.");

                    // Detect whether currently registered
                    INamedSetReference reference = context.getReference(namedSet);
                    // An existing reference is reused, so every use of a named set in a statement
                    // shares one reference and its formula is resolved only once.
                    if (reference != null)
                        return reference;
                    else {
                        // The set's formula is resolved before the reference is registered, so the
                        // registered reference points to an already resolved definition.
                        resolveHasFormula(namedSet);

                        // Register a reference to the resolved named set
                        if (expectedType == Type.SET || expectedType == Type.UNDEFINED) {
                            // Only SET or UNDEFINED callers may receive the reference; any other
                            // expected type raises an IllegalStateException with no message.
                            return context.registerReference(namedSet);
                        } else
                            // Named sets can only be used where a set is expected
                            throw new IllegalStateException();
                    }

                }

                // Look for a matching known alias
                IAliasedSet aliasedNameSet = cube.lookupAliasedSet(name);
                // An aliased set is re-resolved on every lookup, and the result is stored back on
                // the same shared object, so later users see the resolved expression.
                if (aliasedNameSet != null) {
                    // if aliasedNameSet found, resolve inner expression and return directly the resulting aliasedNameSet
                    final IExpression expr = SelectStatementResolver.this.resolve(aliasedNameSet.getExpression());

                    // Replacing the expression mutates the aliased set held by the cube rather
                    // than creating a copy.
                    aliasedNameSet.setExpression(expr);


                    return aliasedNameSet;
                }
            }

            // Lookup the entity
            final IMdxOlapElement element = OlapElementLookup.get(cube, id.getParts());

            // Returning null lets visit(ICompoundIdentifier) produce a detailed error. Callers
            // that pass a specific expected type must handle null themselves.
            if (element == null) {
                return null;
            }

            // Unknown members pass through only when the cube's MDX context asks to ignore invalid
            // members; they then become UnknownMemberExpression values below instead of failing.
            if (element instanceof OlapElementLookup.IUnknownMdxMember && !MdxContextUtil.getIgnoreInvalidMembers(cube.getMdxContext())) {
                throw new MdxException("Invalid member detected " + id);
            }


            // Calculated members carrying a formula are resolved immediately, before being
            // wrapped. resolveHasFormula skips formulas it has already handled, so repeated
            // references cost nothing extra.
            if (element instanceof IMdxMember) {
                IMdxMember member = (IMdxMember) element;
                if (member.isCalculated() && member instanceof IHasFormulaSpecification)
                    // If this is a constraining element then it must be immediately resolved
                    resolveHasFormula((IHasFormulaSpecification) member);
            }

            // The expected type selects which element kinds are accepted. A mismatch, such as a
            // member found where a LEVEL is expected, breaks out of the switch and yields null.
            switch (expectedType) {
                case DIMENSION:
                    if (element instanceof IMdxDimension) {
                        return new AOlapElementExpression.DimensionExpression(id, (IMdxDimension) element);
                    }
                    break;
                case HIERARCHY:
                    if (element instanceof IMdxHierarchy) {
                        return new AOlapElementExpression.HierarchyExpression(id, (IMdxHierarchy) element);
                    }
                    break;
                case LEVEL:
                    if (element instanceof IMdxLevel) {
                        return new AOlapElementExpression.LevelExpression(id, (IMdxLevel) element);
                    }
                    break;
                case MEMBER:
                    if (element instanceof IMdxMember) {
                        if (element instanceof OlapElementLookup.IUnknownMdxMember) {
                            // An unknown member keeps its identifier and the level it would sit
                            // on, but no element; callers detect it through
                            // IUnknownMemberExpression.
                            return new UnknownMemberExpression(id, ((IMdxMember) element).getLevel());
                        } else if (((IMdxMember) element).isRange()) {
                            // Range members cannot be wrapped as a single member expression and
                            // are rejected with an unchecked exception.
                            throw new IllegalStateException(MessageUtil.formMessage("activepivot-mdx", "ERR_IS_RANGE", element));
                        } else {
                            return new AOlapElementExpression.MemberExpression(id, (IMdxFixedMember) element);
                        }
                    }
                case UNDEFINED:
                    if (element instanceof IMdxMember) {
                        if (element instanceof OlapElementLookup.IUnknownMdxMember) {
                            return new UnknownMemberExpression(id, ((IMdxMember) element).getLevel());
                        } else if (((IMdxMember) element).isRange()) {
                            throw new IllegalStateException(MessageUtil.formMessage("activepivot-mdx", "ERR_IS_RANGE", element));
                        } else {
                            return new AOlapElementExpression.MemberExpression(id, (IMdxFixedMember) element);
                        }
                    } else if (element instanceof IMdxDimension) {
                        return new AOlapElementExpression.DimensionExpression(id, (IMdxDimension) element);
                    } else if (element instanceof IMdxLevel) {
                        return new AOlapElementExpression.LevelExpression(id, (IMdxLevel) element);
                    } else if (element instanceof IMdxHierarchy) {
                        return new AOlapElementExpression.HierarchyExpression(id, (IMdxHierarchy) element);
                    }
                    break;
                default:
                    break;
            }
            // Null here means the element exists but does not match the requested kind.
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public IExpression visit(IUnresolvedFunctionCall functionCall) throws MdxException {
            // An unknown function name fails immediately, before any argument is resolved.
            final IFunction function = FunctionUtil.findFunction(functionCall.getName(), false);
            if (function == null) {
                throw new MdxException("activepivot-mdx", "ERR_UNKNOWN_FUNCTION", functionCall.getName());
            }
            // Visit/resolve arguments
            List<IExpression> resolvedArgs = null;
            // A call with no argument list keeps resolvedArgs null, and that null is passed on to
            // both getDefinition and the definition's resolve.
            if (null != functionCall.getArguments()) {
                resolvedArgs = new ArrayList<IExpression>(functionCall.getArguments().size());
                for (final IExpression e: functionCall.getArguments()) {
                    // Each argument is resolved through the same caching visitor, so nested calls
                    // and identifiers are resolved depth-first before the overload is chosen.
                    final IExpression resolved = resolve(e);
                    if (resolved == null) {
                        // A null result means the argument could not be turned into any
                        // expression, for example an identifier whose lookup returned null for its
                        // expected type.
                        throw new MdxException("activepivot-mdx", "ERR_CANNOT_RES_ARG", e);
                    }
                    resolvedArgs.add(resolved);
                }
            }

            // The overload is picked from the call syntax and the types of the already resolved
            // arguments.
            final IFunctionDefinitionMatch funDefMatch = function.getDefinition(functionCall.getSyntax(), resolvedArgs);

            if (funDefMatch == null) {
                // Builds the list of valid signatures for the error. Two definitions give "F(a),
                // F(b), ", and the trailing ", " is cut; with no definitions the list stays empty.
                final StringBuilder availDefs = new StringBuilder();
                final Collection<IFunctionDefinition> funcDefs = function.getDefinitions();
                for (final IFunctionDefinition funcDef: funcDefs) {
                    availDefs.append(functionCall.getName());
                    availDefs.append("(");
                    availDefs.append(funcDef.getParametersSignature());
                    availDefs.append("), ");
                }
                if (!funcDefs.isEmpty()) {
                    // Deleting the last two characters removes only the trailing separator; it is
                    // guarded because an empty builder has nothing to delete.
                    availDefs.delete(availDefs.length() - 2, availDefs.length());
                }
                throw new MdxException("activepivot-mdx", "ERR_NO_MATCH_SIGN", functionCall, availDefs.toString());
            } else {
                // Convert if needed
                if (resolvedArgs != null && funDefMatch.getMatchResult().getConversionCost() > 0) {
                    // A positive conversion cost means some arguments only match after conversion.
                    // Each argument whose type differs from the matched type at the same index is
                    // converted and then resolved again.
                    for (int i = 0; i < resolvedArgs.size(); i++) {
                        IExpression toConvert = resolvedArgs.get(i);
                        // The matched type array is indexed in parallel with resolvedArgs, one
                        // target type per argument.
                        Type targetType = funDefMatch.getMatchResult().getTypes()[i];
                        if (toConvert.getType() != targetType) {
                            // Convert the expression to match the target type.
                            IExpression e = FunctionUtil.convertAsUnresolved(toConvert, targetType);
                            // A null conversion means there is no way to turn this argument into
                            // the required type.
                            if (null == e) {
                                throw new MdxException("activepivot-mdx", "ERR_CANNOT_CONV",
                                        toConvert.getType(), targetType, toConvert);
                            }

                            // The converted expression is unresolved, so it must go through
                            // resolution again before the definition can use it.
                            final IExpression resolved = resolve(e);
                            if (resolved == null) {
                                throw new MdxException("activepivot-mdx", "ERR_CANNOT_RES_ARG", e);
                            }
                            // The converted argument replaces the original in place, so the
                            // definition receives arguments that all match its signature.
                            resolvedArgs.set(i, resolved);
                        }
                    }
                }

                // The chosen definition builds the final call and receives this resolver, so it
                // can resolve further expressions or formulas within the same context.
                return funDefMatch.getFunctionDefinition().resolve(resolvedArgs, SelectStatementResolver.this);
            }
        }

        /** {@inheritDoc} */
        @Override
        public IExpression visit(final IIdentifier identifier) throws MdxException {
            // Only unquoted identifiers can be function keywords; a quoted name always goes to the
            // element lookup.
            if (identifier.getQuoting() == IIdentifier.Quoting.UNQUOTED) {
                // An unquoted identifier may be a function keyword
                IFunctionKeyword kwd = FunctionUtil.findFunctionKeyword(identifier.getValue());
                if (null != kwd) {
                    return kwd;
                }
            }
            // Wrapping the identifier as a one-part compound identifier sends it through the
            // compound lookup, including the named-set and aliased-set shortcuts.
            return resolve(new CompoundIdentifier(Collections.<IIdentifier> singletonList(identifier)));
        }

        /** {@inheritDoc} */
        @Override
        public <T> IExpression visit(final ILiteral<T> literal) {
            // Literals need no resolution.
            return literal;
        }

        /** {@inheritDoc} */
        @Override
        public IExpression visit(final ICaseExpression caseExp) throws MdxException {

            // right accumulates the nested IIf chain, starting from the ELSE branch, or a NULL
            // literal when there is none.
            IExpression right = null;

            if (null == caseExp.getElse()) {
                // Else expression is not defined then simply return NULL.
                right = Literal.createNull();
            } else {
                right = caseExp.getElse();
            }

            // WHEN clauses are folded from last to first. CASE WHEN A THEN B WHEN C THEN D ELSE E
            // becomes IIf(C, D, E) after the first step and IIf(A, B, IIf(C, D, E)) after the
            // second.
            if (null != caseExp.getWhens() && !caseExp.getWhens().isEmpty()) {
                // Case When A Then B <=> IIF(A, B, (When X Then Y ...))
                // With X, Y = When... or Else ...
                // So Case When A Then B Else C <=> IIF(A, B, C)
                ListIterator<IWhenClause> whenIt = caseExp.getWhens().listIterator(caseExp.getWhens().size());
                while (whenIt.hasPrevious()) {
                    final IWhenClause when = whenIt.previous();
                    IExpression match = null;

                    // In the simple CASE form, each WHEN value is compared with the match
                    // expression through an infix "=", so CASE X WHEN 1 THEN ... tests X = 1; the
                    // match expression is repeated in each comparison.
                    if (null != caseExp.getMatch()) {
                        match =
                                new UnresolvedFunctionCall("=", (List<IExpression>) Arrays.asList(
                                        caseExp.getMatch(),
                                        when.getWhen()), Syntax.Infix);
                    } else {
                        match = when.getWhen();
                    }
                    // The THEN branch becomes the true branch of this IIf, and the chain built so
                    // far becomes the false branch.
                    final IExpression left = when.getThen();
                    right = new UnresolvedFunctionCall("IIf", (List<IExpression>) Arrays.asList(
                            match,
                            left,
                            right), Syntax.Function);
                }
            }

            // The whole nested chain is resolved at once. With no WHEN clauses, the result is just
            // the ELSE expression, or NULL.
            return resolve(right);
        }

        /** {@inheritDoc} */
        @Override
        public IExpression visit(final IMemberExpression member) {
            // Member, level, hierarchy, dimension, function-call and keyword expressions are
            // already resolved, so these visits return them unchanged.
            return member;
        }

        /** {@inheritDoc} */
        @Override
        public IExpression visit(final ILevelExpression level) {
            return level;
        }

        /** {@inheritDoc} */
        @Override
        public IExpression visit(final IHierarchyExpression hier) {
            return hier;
        }

        /** {@inheritDoc} */
        @Override
        public IExpression visit(final IDimensionExpression dim) {
            return dim;
        }

        /** {@inheritDoc} */
        @Override
        public IExpression visit(final IFunctionCall functionCall) {
            return functionCall;
        }
        
        /** {@inheritDoc} */
        @Override
        public IExpression visit(IFunctionKeyword keyword) {
            return keyword;
        }

        /** {@inheritDoc} */
        @Override
        public IExpression visit(INamedSetReference namedSetReference) throws MdxException {
            // A named set reference was already registered with its resolved set, so it is
            // returned as is.
            return namedSetReference;
        }

        /** {@inheritDoc} */
        @Override
        public IExpression visit(IAliasedSet namedSet) throws MdxException {
            // Resolve the expression first
            final IExpression resolvedExpr = SelectStatementResolver.this.resolve(namedSet.getExpression());

            // Check if resolved expression is a set
            if (!resolvedExpr.getType().equals(com.syvirel.pivot.mdx.statement.Type.SET)) {
                // A non-set expression is converted to a set and resolved again; if no conversion
                // exists, an unchecked exception reports the original expression.
                final IExpression converted =
                        FunctionUtil.convertAsUnresolved(resolvedExpr, com.syvirel.pivot.mdx.statement.Type.SET);
                if (null == converted) {
                    throw new MdxRuntimeException("activepivot-mdx", "ERR_ALIASED_SET", namedSet.getExpression().toString());
                } else {
                    namedSet.setExpression(resolve(converted));
                }
            } else {
                namedSet.setExpression(resolvedExpr);
            }

            // Register the aliased set in the cube
            final IMdxCube cube = context.getCube();
            // Registering the aliased set in the cube lets later single-part identifiers with the
            // same name find it through the aliased-set shortcut in lookupOlapElement.
            cube.addAliasedSet(namedSet);

            return namedSet;

        }
    }

    /**
     * Create an empty resolver.
     *
     * @param cube The cube
     */
    public SelectStatementResolver(IMdxCube cube, Properties props) {
        // The cube passed here is also used to build the resolution context when a statement is
        // resolved.
        this.cube = cube;
        // Every resolution made by this instance goes through this caching wrapper around
        // ResolveVisitor.
        this.visitor = new CachingVisitor<IExpression>(new ResolveVisitor(), true, true);
        
        // A null Properties object means the property is absent, so compilation stays enabled
        // unless the MDX context disables it.
        boolean disableMdxCompilation = props == null ? false : Boolean.parseBoolean(props.getProperty("mdx.disableCompilation", "false"));
        // Compilation is disabled if either the properties or the cube's MDX context ask for it;
        // neither source can re-enable it.
        disableMdxCompilation |= MdxContextUtil.getDisableMdxCompilation(cube.getMdxContext());
        this.disableMdxCompilation = disableMdxCompilation;
        // The rewriter is obtained once and applied repeatedly by resolveAndCompileFormula until
        // it reports no further change.
        this.expressionRewriter = MdxRewriters.getRewriter();
    }

    /**
     * @return the resolution context.
     */
    @Override
    public IResolveContext getContext() {
        // Null until createContext runs; the static resolveAndCompileFormula creates a context if
        // it finds none.
        return context;
    }
    
    /**
     * Resolve an expression.
     */
    @Override
    public IExpression resolve(IExpression expression) throws MdxException {
        try {
            // Dispatch picks the visit overload for the expression's concrete kind.
            return expression.accept(visitor);
        } catch(Exception e) {
            // Every exception, including an MdxException thrown by a nested resolve, is wrapped
            // again with this expression's text, so errors from deep expressions arrive as a chain
            // of causes.
            throw new MdxException("Failed resolution of expression: " + expression, e);
        }
    }

    /**
     * Create a new resolution context.
     * @param statement Select statement being resolved
     * @throws MdxException If the resolver already has a context.
     */
    protected void createContext(ISelectStatement statement) throws MdxException {
        // A non-null context means the resolver has already been used, and reuse is refused.
        if (context != null) {
            throw new MdxException("activepivot-mdx", "EXC_NO_RECYCLE");
        }
        context = new ResolveContext(cube);
    }

    /**
     * Resolve a select statement.
     */
    public ISelectStatement resolve(ISelectStatement statement) throws MdxException {
        // Create the resolution context
        createContext(statement);
        // Main resolution
        statement = resolveSelect(statement);

        // Lookup all calculated of each dimension to ensure they are all resolved
        final IMdxCube cube = context.getCube();
        // Each hierarchy is scanned by ordinal so that calculated members the query never
        // referenced still have their formulas resolved.
        final int numHierarchies = cube.getHierarchyCount();
        for (int d = 0; d < numHierarchies; ++d) {
            if(cube.hasCalculated(d)) {
                final IMdxHierarchy hier = cube.getHierarchy(d);
                final int numLevels = hier.getLevelCount();
                MdxRangeMember cR = null;
                for (int l = 0; l < numLevels; ++l) {
                    // One range member is built per level, each deriving from the previous one,
                    // starting from the hierarchy. expandCalculated is asked at each depth for the
                    // calculated members there.
                    cR = cR == null ? new MdxRangeMember(hier, null): new MdxRangeMember(cR, null);
                    List<IMdxFixedMember> forms = cube.expandCalculated(cR);
                    if(null != forms) {
                        for (IMdxFixedMember form : forms) {
                            // Formulas already resolved during the main pass are skipped by the
                            // identity memo in resolveHasFormula. The cast assumes each expanded
                            // member is a formula member.
                            resolveHasFormula((IMdxFormulaMember)form);
                        }
                    }
                }
            }
        }

        // The statement may be a new instance after the slicer or sub-select rewrites, so callers
        // must use the returned value.
        return statement;
    }

    /**
     * Resolve a select statement.
     */
    protected ISelectStatement resolveSelect(ISelectStatement selectStatement) throws MdxException {
        // Register formulas
        registerFormulas(selectStatement.getWithList());

        // Resolve expressions
        resolveSelectBase(selectStatement);

        // Check if the slicer needs to be rewritten
        if (selectStatement.getSlicerAxis() != null && selectStatement.getSlicerAxis().getExpression() != null) {
            // The slicer was already resolved by resolveSelectBase; the visitor decides whether it
            // must move into a sub-select and collects its plain members.
            final IExpression expression = selectStatement.getSlicerAxis().getExpression();
            final NeedsReWriteVisitor visitor = new NeedsReWriteVisitor();
            boolean needsReWrite = expression.accept(visitor);
            if (needsReWrite) {
                IAxisSpecification slicer = null;
                // When the visitor collected no plain members, the rewritten statement has no
                // slicer; otherwise the collected members form one tuple that becomes the new
                // slicer.
                if (visitor.getMembersInWhere().isEmpty()) {
                    slicer = null;
                } else {
                    final Tuple t = new Tuple(visitor.getMembersInWhere().toArray(new IMdxMember[0]));
                    slicer =
                            new AxisSpecification(
                                    IAxisName.SLICER,
                                    Literal.createTuple(t),
                                    false,
                                    null);
                }
                // The original slicer expression becomes the COLUMNS axis of a new sub-select that
                // wraps the old FROM clause. That sub-select is then split by the sub-select
                // rewrite below.
                final SubSelect subSelect =
                        new SubSelect(
                                false,
                                Arrays.asList(new IAxisSpecification[]{new AxisSpecification(com.syvirel.pivot.mdx.statement.IAxisName.Default.COLUMNS, expression, false, null)}),
                                null,
                                selectStatement.getFromClause());
                // The WITH list, axes and cell properties are carried over unchanged; only the
                // slicer and FROM clause are replaced.
                selectStatement = new SelectStatement(
                        selectStatement.getWithList(), selectStatement.getAxes(), slicer,
                        new FromClause(subSelect), selectStatement.getCellProperties());
            }
        }

        // Rewrite sub-selects
        if (selectStatement.getFromClause().getSubSelect() != null) {
            // Runs after the slicer rewrite, so a sub-select created from the slicer is split as
            // well.
            final ISubSelect subSelect = rewriteSubSelects(selectStatement.getFromClause().getSubSelect());
            selectStatement =
                    new SelectStatement(
                            selectStatement.getWithList(),
                            selectStatement.getAxes(),
                            selectStatement.getSlicerAxis(),
                            new FromClause(subSelect),
                            selectStatement.getCellProperties());
        }

        return selectStatement;
    }

    /**
     * Rewrite sub-selects of a select statement. Thanks to this rewriting, in sub-queries, crossjoins are split:
     * each argument of a crossjoin becomes an axis of its own, holding a single set and no crossjoin.
     * In real-time queries, each axis is also wrapped in a Hierarchize call.
     * <br>
     * This method is recursive and also rewrites the underlying sub-selects (if any).
     *
     * @param subSelect
     *            statement that may contain underlying sub-select statement
     *            while being underlying sub-select of a top select statement.
     *
     * @return rewritten {@link ISubSelect}
     * @throws MdxException If an error occurs
     */
    protected ISubSelect rewriteSubSelects(final ISubSelect subSelect) throws MdxException {

        // Collects one expression per future axis; crossjoins are flattened into several entries.
        final List<IExpression> newAxes = new LinkedList<IExpression>();
        // Rewrite the expression to get rid of the crossjoins
        for (final IAxisSpecification specs: subSelect.getAxes()) {
            // Each axis is flattened recursively. Crossjoin(A, Crossjoin(B, C)) on one axis yields
            // three entries A, B and C, while any other call, even one containing a crossjoin,
            // stays a single entry.
            newAxes.addAll(specs.getExpression().accept(
                    new AResolvedExpressionVisitor<List<IExpression>>() {

                @Override
                public List<IExpression> visit(IFunctionCall functionCall) throws MdxException {
                    // Only calls whose definition name is in CROSSJOINS are split; each argument
                    // is visited again, so nested crossjoins flatten too.
                    if (CROSSJOINS.contains(functionCall.getFunctionDefinition().getName())) {
                        // Flatten the crossjoin arguments
                        final List<IExpression> newSpecs = new ArrayList<IExpression>();
                        for (final IExpression exp: functionCall.getArgs()) {
                            newSpecs.addAll(exp.accept(this));
                        }
                        return newSpecs;
                    } else {
                        return Collections.<IExpression> singletonList(functionCall);
                    }
                }

                /** {@inheritDoc} */
                @Override
                public <T> List<IExpression> visit(ILiteral<T> literal) {
                    // Leave untouched
                    return Collections.<IExpression> singletonList(literal);
                }

                /** {@inheritDoc} */
                @Override
                public List<IExpression> visit(IMemberExpression member) {
                    // Leave untouched
                    return Collections.<IExpression> singletonList(member);
                }

                /** {@inheritDoc} */
                @Override
                public List<IExpression> visit(ILevelExpression level) {
                    // Leave untouched
                    return Collections.<IExpression> singletonList(level);
                }

                /** {@inheritDoc} */
                @Override
                public List<IExpression> visit(IHierarchyExpression hier) {
                    // Leave untouched
                    return Collections.<IExpression> singletonList(hier);
                }

                /** {@inheritDoc} */
                @Override
                public List<IExpression> visit(IDimensionExpression dim) {
                    // Leave untouched
                    return Collections.<IExpression> singletonList(dim);
                }

                /** {@inheritDoc} */
                @Override
                public List<IExpression> visit(IFunctionKeyword keyword) {
                    // Leave untouched
                    return Collections.<IExpression> singletonList(keyword);
                }

                /** {@inheritDoc} */
                @Override
                public List<IExpression> visit(INamedSetReference namedSet) {
                    // Leave untouched
                    return Collections.<IExpression> singletonList(namedSet);
                }

                /** {@inheritDoc} */
                @Override
                public List<IExpression> visit(IAliasedSet aliasedSet) {
                    // Leave untouched
                    return Collections.<IExpression> singletonList(aliasedSet);
                }

            }));
        }

        // Output axes are rebuilt in flattened order, so their count can exceed the input axis
        // count.
        final List<IAxisSpecification> newSpecs = new ArrayList<IAxisSpecification>(newAxes.size());
        for (IExpression axis: newAxes) {

            // Hierarchize axis ONLY IF real_time.
            if (context.has(ExecutionFlag.REAL_TIME)) {
                // In real-time execution each axis is wrapped in a Hierarchize call and resolved
                // through the caching visitor.
                axis = new UnresolvedFunctionCall("Hierarchize", Collections.<IExpression>singletonList(axis), Syntax.Function).accept(visitor);
            }

            // Axes are renamed by position, 0, 1, 2 and so on, so the original axis names of the
            // sub-select are not kept.
            newSpecs.add(new AxisSpecification(AxisName.create(newSpecs.size()), axis, false, null));
        }

        // Nested sub-selects are rewritten recursively; the non-visual flag and slicer of this
        // level are kept as they are.
        final ISubSelect subSubSelect = subSelect.getFromClause().getSubSelect();
        return new SubSelect(
                subSelect.getIsNonVisual(),
                newSpecs,
                subSelect.getSlicerAxis(),
                subSubSelect != null ? new FromClause(this.rewriteSubSelects(subSubSelect))
                        : subSelect.getFromClause());
    }

    /**
     * Resolve a select statement.
     */
    protected void resolveSelectBase(ISelectBase selectBase) throws MdxException {
        // A null select base ends the recursion at the innermost FROM clause.
        if (null != selectBase) {
            // Recursively resolve sub-select statements
            subSelectResolution++;
            // The depth is raised while the inner sub-select is resolved and restored in finally
            // even on failure. Sub-select axes therefore resolve at depth 1 or more, and the top
            // statement's axes at depth 0, after all inner sub-selects.
            try {
                resolveSelectBase(selectBase.getFromClause().getSubSelect());
            } finally {
                subSelectResolution--;
            }

            // Regular axes are resolved before the slicer at each level.
            resolveNonSlicingAxes(selectBase.getAxes());
            resolveSlicer(selectBase.getSlicerAxis());
        }
    }

    /**
     * Register a list of formula specifications in the cube.
     */
    protected void registerFormulas(List<IFormulaSpecification> formulaSpecifications) {
        // Formulas are registered before any expression is resolved, so axes and slicer can refer
        // to calculated members and named sets from the WITH clause.
        final IMdxCube cube = context.getCube();
        cube.registerFormulas(formulaSpecifications);
    }

    /**
     * Resolve a formula specification (member, set, ...).
     */
    public void resolveHasFormula(IHasFormulaSpecification hasFormulaSpecification) throws MdxException {
        final IFormulaSpecification formulaSpecification = hasFormulaSpecification.getFormulaSpecification();
        // Formulas without a specification, or already in the identity memo, are skipped. Marking
        // before resolving stops a formula that refers to itself, directly or through others, from
        // recursing endlessly.
        if (null != formulaSpecification && !hasFormulaSpecifications.containsKey(hasFormulaSpecification)) {
            // Mark the formula as already resolved (registered).
            hasFormulaSpecifications.put(hasFormulaSpecification, hasFormulaSpecification);

            // The finally block always notifies the holder after resolution, whether it succeeds
            // or fails.
            try {
                // Resolve definitions.
                Map<String, IExpression> unresolvedDefinitions = formulaSpecification.getPropertyDefinitions();
                // SCOPE_ISOLATION is removed before property resolution, so it is never resolved
                // and never appears among the resolved definitions.
                unresolvedDefinitions.remove("SCOPE_ISOLATION");

                if (!unresolvedDefinitions.isEmpty()) {

                    // A cell is officially allowed to have at most one format info in its properties.
                    Map<String, IExpression> resolvedDefinitions = new HashMap<String, IExpression>(unresolvedDefinitions.size());
                    boolean oneOfFormatDefined = false;

                    for (final Map.Entry<String, IExpression> entry: unresolvedDefinitions.entrySet()) {
                        // Property names are normalized to their canonical spelling first, so the
                        // comparisons below are effectively case-insensitive.
                        String identifier = fixCase(entry.getKey());
                        IExpression expression = resolve(entry.getValue());

                        // Property values must be scalars, so member or tuple results are wrapped
                        // in an _AS_VALUE call and resolved again. COMPANION is exempt because it
                        // needs the member itself.
                        if (expression.getType() == Type.MEMBER || expression.getType() == Type.TUPLE) {
                            // The formula property cannot be a member nor a tuple, it must be a scalar.
                            // If member or tuple, pass by a value cast
                            if (!identifier.equals("COMPANION")) {
                                expression = new UnresolvedFunctionCall("_AS_VALUE", Collections.singletonList(expression), Syntax.Function);
                                // Resolve unresolved function call
                                expression = resolve(expression);
                            }
                        }
                        resolvedDefinitions.put(identifier, expression);

                        // FORMAT, FORMAT_STRING and FORMATTED_VALUE are mutually exclusive.
                        // Whichever of two such entries is visited second throws, regardless of
                        // map iteration order.
                        if (identifier.equals(MdxCellProperty.FORMAT.getName()) || identifier.equals(MdxCellProperty.FORMAT_STRING.getName())) {
                            if (oneOfFormatDefined) {
                                throw new MdxException("activepivot-mdx", "MULTIPLE_FORMAT_STRING_DEFINED", hasFormulaSpecification);
                            }
                            // Only literal format strings are supported
                            final String formatString = FunctionUtil.asLiteralString(expression);
                            if (formatString == null) {
                                throw new MdxException("activepivot-mdx", "UNSUPPORTED_DYNAMIC_FORMAT_STRING", expression, hasFormulaSpecification);
                            }
                            // The same expression is stored under both FORMAT_STRING and FORMAT,
                            // and FORMATTED_VALUE becomes a formatter expression built from the
                            // cube locale, this pattern and the formula identifier.
                            resolvedDefinitions.put(MdxCellProperty.FORMAT_STRING.getName(), expression);
                            resolvedDefinitions.put(MdxCellProperty.FORMAT.getName(), expression);
                            resolvedDefinitions.put(MdxCellProperty.FORMATTED_VALUE.getName(),
                                    new AnyTypeFormatterPresentationExpression(cube.getCubeFormatter().getLocale(),
                                            formatString, formulaSpecification.getIdentifier().toString()));
                            oneOfFormatDefined = true;

                        } else if (identifier.equals(MdxCellProperty.FORMATTED_VALUE.getName())) {
                            // An explicit FORMATTED_VALUE counts as the single format definition
                            // too, so combining it with FORMAT or FORMAT_STRING fails.
                            if (oneOfFormatDefined)
                                throw new MdxException("activepivot-mdx", "MULTIPLE_FORMAT_STRING_DEFINED", hasFormulaSpecification);
                            oneOfFormatDefined = true;

                        } else if (identifier.equals("COMPANION")) {
                            // Companion
                            if (formulaSpecification.getDefinedType() == IFormulaSpecification.DefinedType.Member) {
                                // The cast is valid because only member formulas reach this point.
                                IMdxFormulaMember formula = (IMdxFormulaMember)hasFormulaSpecification;
                                // Companion member
                                if (expression instanceof IMemberExpression) {
                                    // Check it is a known member
                                    if (expression instanceof IUnknownMemberExpression)
                                        throw new MdxException("activepivot-mdx", "ERR_UNKNOWN_COMPANION", Members.uniqueName(formula), expression.toMdx());

                                    // The unknown-member case was excluded just above, so the
                                    // expression holds a real fixed member.
                                    IMdxFixedMember companion = (IMdxFixedMember) ((IMemberExpression) expression).getOlapElement();
                                    // Check its the same hierarchy
                                    if (companion.getHierarchy().getOrdinal()!=formula.getHierarchy().getOrdinal())
                                        throw new MdxException("activepivot-mdx", "ERR_INVALID_COMPANION_HIERARCHY", Members.uniqueName(formula), Members.uniqueName(companion));
                                    // Check that the companion is not calculated
                                    if (companion.isCalculated())
                                        throw new MdxException("activepivot-mdx", "ERR_CALCULATED_COMPANION", Members.uniqueName(formula), Members.uniqueName(companion));
                                    // A companion must be a non-calculated member of the same
                                    // hierarchy as the formula member, compared by hierarchy
                                    // ordinal.
                                    formula.setCompanion((IMdxPivotMember)companion);
                                } else {
                                    // It might also be NULL
                                    if (FunctionUtil.isLiteralScalar(expression) &&  FunctionUtil.asLiteralScalar(expression)==null) {
                                        // Reset the companion
                                        formula.setCompanion(null);
                                    } else {
                                        throw new MdxException("activepivot-mdx", "ERR_INVALID_COMPANION_TYPE", Members.uniqueName(formula), expression.toMdx());
                                    }
                                }
                            }
                        }

                    }
                    // The resolved, normalized map replaces the original definitions; this step is
                    // skipped when no property remains.
                    formulaSpecification.setPropertyDefinitions(resolvedDefinitions);
                }

                // Resolve the expression
                try {
                    // Prepare resolution
                    IExpression exp = resolveAndCompileFormula(hasFormulaSpecification);

                    // A formula declared as a set must evaluate to a set. Other types are
                    // converted and resolved again, or rejected when no conversion exists.
                    if (formulaSpecification.getDefinedType() == IFormulaSpecification.DefinedType.Set && exp.getType() != Type.SET) {
                        IExpression converted = FunctionUtil.convertAsUnresolved(exp, Type.SET);
                        if (null == converted)
                            throw new MdxException(MessageUtil.formMessage("activepivot-mdx", "ERR_NAMED_SET_EXP_TYPE",
                                    formulaSpecification.getIdentifier(), exp.getType()));
                        exp = resolve(converted);
                    }
                    // The resolved expression is stored; a compiled variant, if any, was stored
                    // separately by resolveAndCompileFormula.
                    formulaSpecification.setExpression(exp);
                } catch (MdxException e) {
                    // The message shows the formula's expression before resolution, because
                    // setExpression was not reached when resolution failed.
                    throw new MdxException(MessageUtil.formMessage("activepivot-mdx", "ERR_EXPRESSION_RESOLUTION", String
                            .valueOf(formulaSpecification.getExpression())), e);
                }
            } finally {
                // Always runs, so holders are told their specification changed even after a
                // partial or failed resolution.
                hasFormulaSpecification.afterSpecificationModified();
            }
        }
    }

    /**
     * Fix the case of a string. For instance, if name is "fOrMatteD_VALUE", this
     * method will return "FORMATTED_VALUE".
     * @param name The string
     * @return The string in uppercase equivalent to the input name
     */
    protected static String fixCase(String name) {
        // Cell properties are matched first, then formula member properties. "format_string"
        // returns the canonical FORMAT_STRING name, and a name matching neither list is returned
        // unchanged.
        for (final MdxCellProperty property: MdxCellProperty.values()) {
            if (name.equalsIgnoreCase(property.getName()))
                return property.getName();
        }
        for (final String property: IMdxFormulaMember.PROPERTIES) {
            if (name.equalsIgnoreCase(property))
                return property;
        }
        return name;
    }

    /** Resolve a formula, and compile it when compilation is enabled for it */
    protected IExpression resolveAndCompileFormula(IHasFormulaSpecification hasFormulaSpecification) throws MdxException {
        IFormulaSpecification formulaSpecification = hasFormulaSpecification.getFormulaSpecification();
        // Compilation runs only if it is enabled globally, the formula defines a member, and that
        // member asks for aggressive evaluation. Short-circuit order keeps the cast from running
        // for non-member formulas.
        boolean disableMdxCompilation = this.disableMdxCompilation||formulaSpecification.getDefinedType() != IFormulaSpecification.DefinedType.Member||!((IMdxFormulaMember)hasFormulaSpecification).getAggressiveEvaluation();
        
        // The plain resolved expression is always what this method returns; compilation produces
        // an additional expression, not a replacement.
        IExpression exp = resolve(formulaSpecification.getExpression());

        if (!disableMdxCompilation) {
            boolean[] didCompile = new boolean[]{false};
            // The one-element array carries back whether the rewriter changed anything.
            IExpression compiledExp = resolveAndCompileFormula(exp, this, didCompile);
            
            // Set compiled expression, can be null
            if (didCompile[0]) {
                // The compiled expression is stored only when at least one rewrite happened, so an
                // unchanged formula keeps no compiled variant.
                formulaSpecification.setCompiledExpression(compiledExp);
            }
        }
        return exp;
    }
    
    /**
     * Resolve and compile a formula
     * @param exp The raw formula {@link IExpression}
     * @param resolver The resolver to use
     * @param didCompile Out parameter: a boolean array of size 1 whose first element is set to whether compilation was done
     * @return The compiled expression
     * @throws MdxException If the resolution fails
     */
    public static IExpression resolveAndCompileFormula(IExpression exp, SelectStatementResolver resolver, boolean[] didCompile) throws MdxException {
        // Creating a context when none exists lets this run outside a full statement resolution.
        if (resolver.getContext() == null) {
            resolver.createContext(null);
        }
        
        // Optimize and compile expression
        didCompile[0] = false;
        // Each pass resolves the current expression and offers it to the rewriter. A null from the
        // rewriter means nothing more to rewrite and ends the loop; a non-null result is resolved
        // on the next pass.
        IExpression compiledExp = null;
        IExpression newExp = exp;
        do {
            compiledExp = resolver.resolve(newExp);
            newExp = (IExpression) compiledExp.accept((IExpressionVisitor) resolver.expressionRewriter);
            // One non-null rewrite is enough to set the flag. Example: the rewriter returns E1 and
            // then null, so the result is the resolved E1 and the flag is true.
            didCompile[0] |= newExp != null;
        } while(newExp != null);
        
        // Without any rewrite, this is simply the input expression resolved again.
        return compiledExp;
    }

    /**
     * Resolve a list of axis. Only non-slicing axis are allowed. The slicer
     * must be resolved with {@link #resolveSlicer(IAxisSpecification)}.
     *
     * @throws MdxException
     *             If one of the axis is invalid (duplicate names, missing
     *             expression or unresolvable axis).
     */
    public void resolveNonSlicingAxes(List<IAxisSpecification> axisSpecifications) throws MdxException {
        // A null axis list is treated as no axes.
        if (axisSpecifications != null) {
            TIntHashSet ordinals = new TIntHashSet();
            for (IAxisSpecification axisSpecification : axisSpecifications) {
                // The slicer must come through resolveSlicer; seeing its index among regular axes
                // is an error.
                if (axisSpecification.getAxisName().getIndex() == IAxisName.SLICER.getIndex()) {
                    throw new MdxException("activepivot-mdx", "ERR_MISPLACED_SLICER");
                }
                // The hash set's add returns false for an index already seen, so declaring COLUMNS
                // twice fails on the second declaration.
                if (!ordinals.add(axisSpecification.getAxisName().getIndex())) {
                    throw new MdxException("activepivot-mdx", "ERR_DUPL_AXIS", axisSpecification.getAxisName().getName());
                }
                resolveAxis(axisSpecification);
            }
        }
    }

    /**
     * Resolve an axis specification.
     */
    public void resolveAxis(IAxisSpecification axisSpecification) throws MdxException {
        // A missing axis is ignored.
        if (null == axisSpecification) {
            return;
        }

        // NON EMPTY is refused inside any sub-select, since the depth counter is above zero there.
        if (axisSpecification.getIsNonEmpty() && subSelectResolution > 0) {
            throw new MdxException("NON EMPTY flag is not applicable in sub-select statements.");
        }

        IExpression exp = axisSpecification.getExpression();
        // A null axis expression stays null, but its member properties are still resolved.
        if (exp != null) {
            exp = resolve(exp);
            // Axes must be sets. If conversion fails an unchecked exception is raised; if it
            // returns a different expression, that expression is resolved again.
            final IExpression unres = FunctionUtil.convertAsUnresolved(exp, com.syvirel.pivot.mdx.statement.Type.SET);
            if (null == unres) {
                throw new MdxRuntimeException("Unable to resolve the axis expression: " + axisSpecification.toString());
            }

            if (exp != unres) {
                // If the axis is built from an unresolved expression.
                exp = resolve(unres);
            }
        }
        // The resolved expression is stored on the axis specification before its member properties
        // are resolved.
        axisSpecification.setExpression(exp);
        resolveAxisMemberProperties(axisSpecification);
    }

    /**
     * Resolve the axis containing the slicer.
     *
     * @throws MdxException
     *             If the slicer cannot be resolved.
     */
    public void resolveSlicer(IAxisSpecification axisSpecification) throws MdxException {

        // A missing slicer is ignored.
        if (null == axisSpecification) {
            return;
        }

        // Forbid the use of named sets while the slicer is resolved
        slicerResolution = true;
        try {
            // Unlike regular axes, the slicer expression is not converted to a set here.
            axisSpecification.setExpression(resolve(axisSpecification.getExpression()));
            resolveAxisMemberProperties(axisSpecification);
        } finally {
            // The flag is reset to false in finally, so it is cleared even when resolution fails.
            slicerResolution = false;
        }
    }

    /**
     * Resolve the member properties of an axis specification.
     *
     * @throws MdxRuntimeException If the resolution fails.
     */
    protected void resolveAxisMemberProperties(IAxisSpecification axisSpecification) {
        // The resolved properties are kept in the order the identifiers appear.
        List<IMdxMemberProperty> mdxMemberProperties = new ArrayList<IMdxMemberProperty>();

        if( axisSpecification.getUnresolvedProperties() != null) {
            for (ICompoundIdentifier cid : axisSpecification.getUnresolvedProperties()) {
                int size = cid.getParts().size();

                // A property identifier has at most four parts, for example dimension, hierarchy,
                // level and property name.
                if (size > 4) {
                    throw new MdxRuntimeException(cid.toString());
                }

                IMdxMemberProperty prop;
                if (size > 1) {
                    // Every part except the last names the scope. The element found decides which
                    // single scope argument is set, and the other two stay null.
                    IMdxOlapElement element = OlapElementLookup.get(context.getCube(), cid.getParts().subList(0, size - 1));
                    IMdxDimension dimension = null;
                    IMdxHierarchy hierarchy = null;
                    IMdxLevel level = null;
                    if (element instanceof IMdxDimension)
                        dimension = (IMdxDimension) element;
                    else if (element instanceof IMdxHierarchy)
                        hierarchy = (IMdxHierarchy) element;
                    else if (element instanceof IMdxLevel)
                        level = (IMdxLevel) element;
                    else
                        throw new MdxRuntimeException("Unresolvable expression: " + cid.getParts().subList(0, size - 1));

                    // Example: [Geo].[City].[City].[Population] gives a level as scope, so the
                    // lookup receives only that level and the name "Population".
                    prop = context.getCube().lookupMemberProperty(dimension, hierarchy, level, cid.getLast().getValue());
                } else {
                    // A one-part property is looked up cube-wide, with all three scopes null.
                    prop = context.getCube().lookupMemberProperty(null, null, null, cid.getLast().getValue());
                }

                // Any property that cannot be found fails the whole axis with an unchecked
                // exception.
                if (null != prop)
                    mdxMemberProperties.add(prop);
                else
                    throw new MdxRuntimeException("Unknown property '" + cid.toString() + "'");

                axisSpecification.setMemberProperties(mdxMemberProperties);
            }
        }

        // Add the ANCESTOR_CAPTION property to the slicer when the MDX context asks for it
        if (Boolean.parseBoolean((String) context.getMdxContext().get("ancestorCaptionOnSlicer")) && axisSpecification.getAxisName().equals(IAxisName.SLICER)) {
            // Runs only when the MDX context entry parses as true and the axis is the slicer; an
            // absent entry is null, which parseBoolean treats as false.
            axisSpecification.setMemberProperties(mdxMemberProperties);
            IMdxMemberProperty p = MdxMemberProperties.getProperty("ANCESTOR_CAPTION");
            // The contains check keeps ANCESTOR_CAPTION from being listed twice when the query
            // already requested it.
            if (!mdxMemberProperties.contains(p))
                mdxMemberProperties.add(p);
        }
    }

    /** Expression of a member that could not be found in the cube */
    protected static class UnknownMemberExpression implements IUnknownMemberExpression {

        /** Identifier of the unknown member */
        protected final ICompoundIdentifier id;

        /** Level the unknown member would belong to */
        protected final IMdxLevel level;

        /**
         * Holds the identifier as written and the level found by the lookup; no cube element
         * exists for it.
         */
        public UnknownMemberExpression(ICompoundIdentifier id, IMdxLevel level) {
            this.id = id;
            this.level = level;
        }

        /** {@inheritDoc} */
        @Override
        public IMdxLevel getLevel() {
            return level;
        }

        /** {@inheritDoc} */
        @Override
        public IMdxFixedMember getOlapElement() {
            // Always null, so code that reads the element must first rule out
            // IUnknownMemberExpression, as the companion check does.
            return null;
        }

        /** {@inheritDoc} */
        @Override
        public Type getType() {
            // Reports MEMBER so it can stand wherever a member is expected.
            return Type.MEMBER;
        }

        /** {@inheritDoc} */
        @Override
        public <R> R accept(IExpressionVisitor<R> visitor) throws MdxException {
            return visitor.visit(this);
        }

        public ICompoundIdentifier getId() {
            return id;
        }

        /** {@inheritDoc} */
        @Override
        public String toMdx() {
            // The MDX text is the identifier exactly as written in the query.
            return id.toMdx();
        }

        @Override
        public String toString() {
            // Renders the class label followed by the identifier's MDX text in angle brackets.
            StringBuilder builder = new StringBuilder();
            builder.append("UnknownMemberExpression <");
            builder.append(id.toMdx());
            builder.append('>');
            return builder.toString();
        }
    }
}
