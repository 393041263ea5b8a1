/*
 * Collects the members that an MDX set expression names, but only when the expression has a
 * limited shape: set braces, one-argument Distinct or Hierarchize wrappers, and members written
 * directly inside a one-argument Ascendants or Descendants call. Each visit method adds to the
 * shared members list or clears isExcelLike, and every branch afterwards returns getResult. Once
 * the flag is cleared it stays false, so any unsupported node anywhere makes the whole result
 * null.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.IDimensionExpression;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IFunctionDefinition;
import com.syvirel.pivot.mdx.statement.IFunctionKeyword;
import com.syvirel.pivot.mdx.statement.IHierarchyExpression;
import com.syvirel.pivot.mdx.statement.ILevelExpression;
import com.syvirel.pivot.mdx.statement.ILiteral;
import com.syvirel.pivot.mdx.statement.IMemberExpression;
import com.syvirel.pivot.mdx.statement.IUnknownMemberExpression;

import java.util.ArrayList;
import java.util.List;

/**
 * Visitor collecting all the locations of an expression
 * in an ArrayList.
 *
 */
public class VisualTotalsVisitor extends
		AResolvedExpressionVisitor<ArrayList<ITuple>> {

	/** If we avoided using any unmanageable member */
	protected boolean isExcelLike = true;
	
	/** Whether we are visiting the argument of an Ascendants or Descendants call */
	protected boolean isAscendentOrDescendent = false;
	
	/** List of member locations */
	protected ArrayList<ITuple> members = new ArrayList<>();

	/**
	 * A null result means the expression contained at least one node this visitor cannot reduce to
	 * a member list.
	 */
	protected ArrayList<ITuple> getResult() {
		return isExcelLike ? members : null;
	}
	
	/**
	 * Called by the mentioned functions to add a tuple of size 1 to the member list.
	 * While executing, it might replace a less significant member on the way. 
	 */
	protected void addMember(ITuple tupleToAdd) {
		// Only single-hierarchy tuples are compared, since only member 0 is read below.
		assert(tupleToAdd.getHierarchyCount()==1);
		
		if (!members.isEmpty()) {
			IMdxMember mToAdd = tupleToAdd.getMember(0);
			int tupleToAddDepth = mToAdd.getDepth();
			// Scans from the last entry backward and stops at the first entry that is equal to or
			// related to the new member. For example, adding the same member twice leaves one
			// entry. Entries of equal depth that are not equal are never tested for ancestry.
			for (int i=members.size()-1; i>=0;i--) {
				ITuple currentTuple = members.get(i);
				IMdxMember current = currentTuple.getMember(0);
				if (current.equals(mToAdd)) {
					return;
				}
				else {
					int currentDepth = current.getDepth();
					if (currentDepth > tupleToAddDepth) {
						// The existing entry is deeper, so when the relation holds, the new,
						// shallower member overwrites that single slot instead of being appended.
						if (Members.quickIsDescendant(mToAdd, current)) {
							members.set(i, tupleToAdd);
							return;
						}
					}
					else if (currentDepth < tupleToAddDepth) {
						// The existing entry is shallower and related, so the new member is
						// dropped.
						if (Members.quickIsDescendant(current, mToAdd)) {
							return;
						}
					}
				}
			}
		}
		members.add(tupleToAdd);
	}

	/**
	 * Visit and resolve function call.
	 * 
	 * @param call the function expression
	 * @return implementation specific MDX item
	 * @throws MdxException Exception during the visit.
	 */
	@Override
	public ArrayList<ITuple> visit(IFunctionCall call) throws MdxException {
		IFunctionDefinition functionDefinition = call.getFunctionDefinition();
		List<IExpression> args = call.getArgs();

		// Distinct and Hierarchize do not change which members appear, so the visitor descends
		// into the argument. Members collect in the field, so the returned value is ignored.
		if (args.size()==1 && ("Distinct".equals(functionDefinition.getName()) || "Hierarchize".equals(functionDefinition.getName()))) {
			args.get(0).accept(this);
		}
		else if (!isAscendentOrDescendent && args.size()==1 && ("Ascendants".equals(functionDefinition.getName()) || "Descendants".equals(functionDefinition.getName()))) {
			isAscendentOrDescendent = true;
			args.get(0).accept(this);
			isAscendentOrDescendent = false;
		}
		else if ("{}".equals(functionDefinition.getName())) {
			for (IExpression exp : args) {
				exp.accept(this);
				// Stops at the first unsupported element of the braces.
				if (!isExcelLike)
					return null;
			}
		}
		else {
			isExcelLike = false;
		}
		return getResult();
	}


	@Override
	public <T> ArrayList<ITuple> visit(ILiteral<T> literal)
			throws MdxException {
		isExcelLike = false;
		return null;
	}

	@Override
	public ArrayList<ITuple> visit(IMemberExpression member)
			throws MdxException {
		// A member outside Ascendants or Descendants cannot be handled. An
		// IUnknownMemberExpression inside one is skipped without clearing the flag.
		if (!isAscendentOrDescendent)
			isExcelLike = false;
		else {
			// If unknown member expression we avoid meaningless resolution attempt
			if(!(member instanceof IUnknownMemberExpression)){
				IMdxFixedMember m = FunctionUtil.asFixedMember(member);
				if(m!=null)
					addMember(new Tuple(new IMdxMember[]{m}));
				else
					isExcelLike = false;
			}
		}
		return getResult();
	}

	@Override
	public ArrayList<ITuple> visit(ILevelExpression level)
			throws MdxException {
		isExcelLike = false;
		return null;
	}

	@Override
	public ArrayList<ITuple> visit(IHierarchyExpression hier)
			throws MdxException {
		isExcelLike = false;
		return null;
	}

	@Override
	public ArrayList<ITuple> visit(IDimensionExpression hier)
			throws MdxException {
		isExcelLike = false;
		return null;
	}


	@Override
	public ArrayList<ITuple> visit(INamedSetReference namedSet)
			throws MdxException {
		isExcelLike = false;
		return null;
	}

	@Override
	public ArrayList<ITuple> visit(IAliasedSet namedSet)
			throws MdxException {
		isExcelLike = false;
		return null;
	}
	

	@Override
	public ArrayList<ITuple> visit(IFunctionKeyword keyword) {
		// Keywords are not expected here, so the visitor fails fast instead of returning a result.
		throw new IllegalStateException("Cannot handle "+IFunctionKeyword.class.getSimpleName()+": "+keyword);
	}
}
