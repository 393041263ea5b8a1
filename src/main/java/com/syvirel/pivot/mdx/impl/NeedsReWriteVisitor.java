/*
 * Walks a resolved WHERE expression and collects the members and hierarchy unique names it refers
 * to, the distinct function names in order of first appearance, and the result type of the
 * outermost node. Every visit returns needsReWriting over what has been collected so far, so the
 * answer from the root visit decides. Single-tuple set literals found directly inside a function
 * in CROSSJOINS are also kept for getMembersInWhere, and a second one on the same hierarchy is
 * refused. Hierarchy, dimension, keyword and named-set nodes add nothing and return null.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.fwk.QuartetRuntimeException;
import com.syvirel.pivot.mdx.IAliasedSet;
import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.AllowRecyclingProcedure;
import com.syvirel.pivot.mdx.eval.set.IRandomAccessSet;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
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
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Visitor deciding whether the where statement of an MDX query needs to be
 * re-written into a slicer.
 */
public class NeedsReWriteVisitor extends AResolvedExpressionVisitor<Boolean> {

	/**
	 * Distinct members, so a member seen twice still counts once in the single-member test.
	 */
	protected final Set<IMdxMember> members = new HashSet<IMdxMember>();
	protected final Set<String> hierarchies = new HashSet<String>();
	/**
	 * First-seen order, so index 0 holds the outermost function, which is the one the
	 * multi-hierarchy check tests.
	 */
	protected final List<String> functions = new ArrayList<String>();
	/**
	 * Set only by the first node visited, the root, so it is the type of the whole expression.
	 */
	protected Type returnType;
	protected List<IMdxMember> keepInWhere = new LinkedList<IMdxMember>();
	/**
	 * Name of the function whose arguments are being visited, restored after them so sibling nodes
	 * see the enclosing function.
	 */
	protected String currentFunction;

	public static final Collection<String> IGNORED_FUNCTIONS = Arrays.asList("AddCalculatedMembers",
			"StripCalculatedMembers");

	/**
	 * For a SET, the decision is taken over everything collected so far, with measures excluded.
	 * No hierarchy means false. One hierarchy means false only for a single member reached without
	 * any function. Several hierarchies mean false for a single tuple reached without any function,
	 * and are otherwise accepted only under a crossjoin or ignored outermost function.
	 */
	protected Boolean needsReWriting() {
		switch (returnType) {
		case SET:
			hierarchies.remove(MdxUtil.hierarchyUniqueName("Measures", "Measures"));
			int numHierarchies = hierarchies.size();
			if (numHierarchies == 0) {
				return false;
			} else if (numHierarchies == 1) {
				// A set literal {[A].[x]} gives one hierarchy, one member and no function, so
				// false; {[A].[x],[A].[y]} gives two members, so true.
				if (members.size() == 1 && functions.size() == 0) {
					return false;
				}
				return true;
			} else {
				if (functions.isEmpty()) {
					// Only a single tuple literal spanning several hierarchies gets here without a function.
					return false;
				}
				// Only the outermost function is tested: functions [Filter, CrossJoin] throw here
				// even though a crossjoin is nested inside.
				if (!CROSSJOINS.contains(functions.get(0)) && !IGNORED_FUNCTIONS.contains(functions.get(0))) {
					throw new QuartetRuntimeException(
							"We do not support many hierarchies without a crossjoin. The hierarchies present are"
									+ hierarchies + " The present functions are " + functions);
				}
				return true;
			}

		case TUPLE:
		// A tuple or member slicer needs no rewriting.
		case MEMBER:
			return false;
		default:
			throw new QuartetRuntimeException("Not supported for rewriting in the slicer axis " + returnType);
		}
	}

	@Override
	public Boolean visit(IFunctionCall functionCall) throws MdxException {
		final String previousFunction = currentFunction;
		final IFunctionDefinition def = functionCall.getFunctionDefinition();
		// A call is visited before its arguments, so only the outermost call sets the type.
		if (returnType == null) {
			returnType = def.getResultType();
		}
		String defName = def.getName();
		// A function used twice is listed once.
		if (!functions.contains(defName)) {
			functions.add(defName);
		}
		currentFunction = defName;

		for (final IExpression arg : functionCall.getArgs()) {
			arg.accept(this);
		}

		currentFunction = previousFunction;

		// Evaluated after the arguments have added their members and hierarchies.
		return needsReWriting();
	}

	@Override
	public <T> Boolean visit(ILiteral<T> literal) throws MdxException {
		if (returnType == null) {
			returnType = literal.getType();
		}
		switch (literal.getType()) {
		case SET:
			final IRandomAccessSet set = Sets.asRandomAccess((ISet) literal.getValue());
			// Several tuples over several hierarchies cannot be split into per-hierarchy members,
			// so they are refused; one tuple over several hierarchies passes.
			if (set.getHierarchyCount() > 1 && set.size() > 1) {
				throw new QuartetRuntimeException(
						"We do not support many hierarchies without a crossjoin in the slicer: " + set.toString());
			}
			for (int i = 0; i < set.getHierarchyCount(); i++) {
				hierarchies.add(MdxUtil.hierarchyUniqueName(set.getHierarchy(i)));
			}
			// Several tuples on one hierarchy: every member of hierarchy 0 is collected.
			if (set.size() > 1) {
				set.forEachMember(0, new AllowRecyclingProcedure<IMdxMember>() {

					@Override
					public boolean execute(IMdxMember element) {
						members.add(element);
						return true;
					}
				}, false);

			} else {
				// One tuple: each of its members is recorded, and inside a crossjoin it is also
				// kept for the WHERE clause.
				for (int i = 0; i < set.getHierarchyCount(); i++) {
					IMdxMember toKeep = set.getMember(0, i);
					members.add(toKeep);
					if (CROSSJOINS.contains(currentFunction)) {
						for (IMdxMember m : keepInWhere) {
							// Compared by hierarchy ordinal; a repeated hierarchy throws
							// MdxException before the member is added.
							if (m.getHierarchy().getOrdinal() == toKeep.getHierarchy().getOrdinal()) {
								throw new MdxException("The hierarchy " + MdxUtil.hierarchyUniqueName(toKeep.getHierarchy())
										+ " appears 2 times the WHERE clause");
							}
						}
						keepInWhere.add(toKeep);
					}
				}
			}
			break;
		case TUPLE:
			final ITuple tuple = (ITuple) literal.getValue();
			for (final IMdxMember member : tuple.arrayCopy()) {
				members.add(member);
				hierarchies.add(MdxUtil.hierarchyUniqueName(member.getHierarchy()));
			}
			break;
		default:
		}

		return needsReWriting();
	}

	@Override
	public Boolean visit(IMemberExpression member) throws MdxException {
		if (returnType == null) {
			// A bare member reference makes the root a tuple, so needsReWriting returns false for
			// it.
			returnType = Type.TUPLE;
		}
		final IMdxFixedMember m = (IMdxFixedMember) member.getOlapElement();
		// An unresolved member adds no member and no hierarchy.
		if (m != null) {
			members.add(m);
			hierarchies.add(MdxUtil.hierarchyUniqueName(m.getHierarchy()));
		}

		return needsReWriting();
	}

	@Override
	public Boolean visit(ILevelExpression level) throws MdxException {
		if (returnType == null) {
			returnType = Type.TUPLE;
		}
		// A level adds its hierarchy but no member.
		hierarchies.add(MdxUtil.hierarchyUniqueName(((IMdxLevel) level.getOlapElement()).getHierarchy()));

		return needsReWriting();
	}

	@Override
	public Boolean visit(IHierarchyExpression hier) throws MdxException {
		return null;
	}

	@Override
	public Boolean visit(IDimensionExpression hier) throws MdxException {
		return null;
	}

	@Override
	public Boolean visit(IFunctionKeyword keyword) throws MdxException {
		return null;
	}

	@Override
	public Boolean visit(INamedSetReference namedSet) throws MdxException {
		return null;
	}

	@Override
	public Boolean visit(IAliasedSet namedSet) throws MdxException {
		return null;
	}

	protected List<IMdxMember> getMembersInWhere() {
		return keepInWhere;
	}
}
