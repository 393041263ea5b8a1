/*
 * Rewrites the hidden DimToHier(dimension) call during resolution into a hierarchy expression for
 * that dimension's single hierarchy. resolve checks that the argument is a dimension expression
 * with exactly one hierarchy. It then builds a two-part quoted identifier, dimension name then
 * hierarchy name, bound to that hierarchy object. Any other argument kind or hierarchy count
 * raises MdxException instead of producing an expression.
 */
package com.syvirel.pivot.mdx.func.custom.impl;

import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.ARewriteFixedFunction;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IIdentifier;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.AOlapElementExpression;
import com.syvirel.pivot.mdx.statement.impl.CompoundIdentifier;
import com.syvirel.pivot.mdx.statement.impl.Identifier;

import java.util.Arrays;
import java.util.List;

/**
 * Utility function to convert a dimension to a hierarchy.
 * Expects a dimension which contains one and only one hierarchy.
 * Only meant to be used for internal purpose.
 */
public final class DimensionToHierarchyFunction extends ARewriteFixedFunction {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 3008862207168966078L;

	/**
	 * Constructor for DimToHier(DIMENSION)
	 */
	public DimensionToHierarchyFunction() {
		// The result type is HIERARCHY and the single declared parameter is a DIMENSION.
		super("DimToHier", FunctionCategory.Hidden, Syntax.Function, Type.HIERARCHY, Type.DIMENSION);
	}

	/**
	 * Converts the dimension argument to its only hierarchy.
	 */
	@Override
	public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
		// Only the first argument is read, since the signature declares exactly one.
		IExpression arg = arguments.get(0);
		if (arg instanceof IDimensionExpression) {
			IMdxDimension dim = (IMdxDimension) ((IDimensionExpression) arg).getOlapElement();
			// Zero or several hierarchies leave no unique target. A dimension with 2 hierarchies
			// fails here, and the message names the dimension and the count 2.
			if (dim.getHierarchyCount() != 1) {
				throw new MdxException("Cannot convert dimension to hierarchy because the dimension " + dim.getName() + " contains " + dim.getHierarchyCount() + " hierarchies ");
			}
			// For a dimension Geo whose hierarchy is City, the identifier has the quoted parts Geo
			// and City, and the expression also carries the hierarchy object itself.
			return new AOlapElementExpression.HierarchyExpression(
					new CompoundIdentifier(Arrays.asList(new IIdentifier[] { new Identifier(dim.getName(), IIdentifier.Quoting.QUOTED), new Identifier(dim.getHierarchy(0).getName(), IIdentifier.Quoting.QUOTED) })),
					dim.getHierarchy(0));
		}
		// Reached when the argument is not a dimension expression; the message reports its runtime
		// class.
		throw new MdxException(" Should be a dimension expression instead was " + arg.getClass());
	}
}
