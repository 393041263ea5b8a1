/*
 * Turns a string holding a member's unique name into a member of the current cube. One definition
 * is registered, taking a string and an optional keyword. Resolution checks that keyword against
 * CONSTRAINED. memberFromString parses the string, looks the parts up in the cube and returns null
 * for anything that is not a known member. Plan applies it to each planned string and evaluate to
 * the one evaluated string; each throws on a null member unless the context's
 * ignore-invalid-members setting is on.
 */
package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.ASingleOptionalArgFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.impl.OlapElementLookup;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxOlapElement;
import com.syvirel.pivot.mdx.parser.impl.MdxParsingUtils;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.ICompoundIdentifier;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

/**
 * StrToMember.
 * 
 *
 */

public class StrToMemberFunction extends AFunction{
	
	/** serialVersionUID */
	private static final long serialVersionUID = 5446594705466357192L;

	public StrToMemberFunction() {
		super("StrToMember");
		registerDefinition(new StrToMemberFunctionDefinition());
	}

	protected static class StrToMemberFunctionDefinition extends ASingleOptionalArgFunctionDefinition {

		public StrToMemberFunctionDefinition() {
			super("StrToMember",FunctionCategory.Navigation,Syntax.Function,Type.MEMBER,Type.STRING,Type.KEYWORD);
		}
		
		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// The last argument is checked against CONSTRAINED only when both the string and the
			// keyword are given.
			if(arguments.size()==argTypes.length) {
				FunctionUtil.whichKeyword(
						arguments.get(arguments.size()-1),
						new IFunctionKeyword[]{CoreFunctionKeyword.CONSTRAINED},
						getName());
			}
			// Let the parent definition disambiguate between StrToMember(exp) and StrToMember(exp,Constrained)
			return super.resolve(arguments, resolver);
		}
		
		// Helper method
		protected IMdxMember memberFromString(String strMember, IMdxCube cube) throws MdxException {
			ICompoundIdentifier id;
			try {
				id = MdxParsingUtils.parseUniqueName(strMember);
			} catch (MdxException e) {
				// A parse failure is rethrown with the unsupported-argument error key, keeping the
				// cause and the input string.
				throw new MdxException(e, "activepivot-mdx", "ERR_STR_TO_MEMBER_UNSUPPORTED_ARG", new Object[]{strMember}); 
			}
			
			// Looks the parsed name up part by part in the given cube.
			IMdxOlapElement olapElem = OlapElementLookup.get(cube, id.getParts());

			// Returns null if the member can't be retrieved
			if  (olapElem != null 
					&&  olapElem instanceof IMdxMember 
					&& !(olapElem instanceof OlapElementLookup.IUnknownMdxMember)) {
				return (IMdxMember) olapElem;
			}

			return null;
		}
		
		@Override
		public Collection<IMdxMember> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
			Collection<String> strMembers = planner.planString(getFirstArg(call));
			IMdxCube cube = planner.getContext().getCube();
			// A HashSet, so strings naming the same member give one entry and order is lost. When
			// invalid members are ignored, unresolved strings add null, at most once.
			Collection<IMdxMember> result = new HashSet<>(strMembers.size());
			// Unknown members are rejected unless the context ignores invalid members
			boolean noUnknownMember = !MdxContextUtil.getIgnoreInvalidMembers(planner.getContext().getMdxContext());
			for(String strMember : strMembers) {
				if (null == strMember) {
					// A null planned string is always rejected, whatever the ignore setting,
					// reporting the first argument expression.
					throw new MdxException("activepivot-mdx", "ERR_STR_TO_MEMBER_UNSUPPORTED_ARG", new Object[]{getFirstArg(call)});
				}
				
				IMdxMember m = memberFromString(strMember, cube);
				//Validate if the context requires an unknown member to be invalid
				if(null == m && noUnknownMember){
					throw new MdxException("Unable to retrieve membre from the following string: "+strMember+". "+"StrToMember"+" only supports MDX expressions that are directly resolvable to a member name");
				}
				result.add(m);
			}
			return result;
		}

		@Override
		public IMdxMember evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			String strMember = evaluator.evaluateString(getFirstArg(call));
			IMdxMember result = memberFromString(strMember, evaluator.getContext().getCube());
			//Validate if the context requires an unknown member to be invalid
			if(result == null && !MdxContextUtil.getIgnoreInvalidMembers(evaluator.getContext().getMdxContext())){
				throw new MdxException("Unable to retrieve membre from the following string: "+strMember+". "+"StrToMember"+" only supports MDX expressions that are directly resolvable to a member name");
			}
			return result;
		}

		@Override
		public <R extends IExpressionDependency> R  computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// Depends only on the value of the first argument. The produced hierarchies are
			// reported as unknown because the member is found from a string at run time.
			return visitor.unknownProducedHierarchies(
					visitor.evalAsValue(
							visitor.visitNthArg(call, 0)));
		}
	}
}
