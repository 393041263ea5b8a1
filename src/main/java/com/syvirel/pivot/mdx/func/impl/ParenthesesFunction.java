package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IExpressionResolver;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.eval.impl.Tuple;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.func.base.impl.AFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.ARewriteFixedFunctionDefinition;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.func.base.impl.MatchResult;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IExpression;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.IMatchResult;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;
import com.syvirel.pivot.mdx.statement.impl.Literal;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Function used to represent {@link Type#TUPLE tuple} or {@link Type#SET set}
 * (of members). For instance {@code {Store.[Country].[USA], Product.[Contin].[Drink]}} <=>
 * {@code ((Store.[Country].[USA]),(Product.[Contin].[Drink]))} is a set of 2 tuples.
 */
public class ParenthesesFunction extends AFunction {

	/** Serial UID */
	private static final long serialVersionUID = -5289484845470136900L;

	/**
	 * Constructor.
	 */
	public ParenthesesFunction() {
		super("()");

		// For members and tuples
		registerDefinition(new MemberParenthesesFunctionDefinition());

		// For 1 value or 1 MDX tuple
		registerDefinition(new PassThroughParenthesesFunctionDefinition(Type.VALUE));
		registerDefinition(new PassThroughParenthesesFunctionDefinition(Type.TUPLE));

		// For 2 sets
		registerDefinition(new ParenthesesCrossJoinFunctionDefinition());
	}

	/**
	 * Resolves to its single argument when the function
	 * definition matches its argument type.
	 */
	protected static class PassThroughParenthesesFunctionDefinition 
	        extends ARewriteFixedFunctionDefinition {
		
		public PassThroughParenthesesFunctionDefinition(Type t) {
			super("()", FunctionCategory.Hidden, Syntax.Parentheses, t, t);
		}

		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			// "(x)" is rewritten to x itself, so no call is kept for a single value or a single
			// tuple.
			return arguments.get(0);
		}
	}

	/**
	 * Converts 2 set expressions into a single
	 * CrossJoin with two arguments, hence performs
	 * the "flatten" logic into the resolver
	 */
	protected static class ParenthesesCrossJoinFunctionDefinition extends CrossjoinFunctionDefinition {

		public ParenthesesCrossJoinFunctionDefinition(){
			super("()",
				  FunctionCategory.Hidden,
				  Syntax.Parentheses,
				  Type.SET,Type.SET,
				  false,
				  1
			     );
		}
	}

	/**
	 * Variadic {@link IFunction} used to represent tuple or set composed entirely of {@link IMdxMember members}.
	 * Theoretically represent rather a sub series of {@link CrossjoinFunctionDefinition}.
	 */
	protected static class MemberParenthesesFunctionDefinition extends AFunctionDefinition {

		/**
		 * Constructor.
		 * Has arbitrary number of {@link Type#MEMBER}
		 * and returns a {@link Type#TUPLE}.
		 */
        public MemberParenthesesFunctionDefinition(){
			// No fixed arguments are declared; the variadic list of members and tuples is accepted
			// through match below.
			super("()",
				  FunctionCategory.Hidden,
				  Syntax.Parentheses, 
				  Type.TUPLE);
		}

		// -----------  RESOLVE

		/**
		 * {@inheritDoc}
		 * <p>
		 * If the given parent parentheses function is composed only of
		 * fixed members or literal tuple, we unwrap it and create
		 * a fixed tuple or a tuple literal to simplify the
		 * resolution.
		 * </p>
		 */
		@Override
		public IExpression resolve(List<IExpression> arguments, IExpressionResolver resolver) throws MdxException {
			List<IMdxMember> members = new ArrayList<IMdxMember>();
			// Ordinals of hierarchies already used; a second member on the same hierarchy makes
			// the tuple expression invalid.
			TIntSet check = new TIntHashSet();
			for (IExpression exp : arguments) {
				if (exp.getType() == Type.MEMBER) {
					// Only members known at resolve time can be folded into a literal; otherwise
					// the generic call is kept and evaluated later.
					IMdxFixedMember member = FunctionUtil.asFixedMember(exp);
					if (member == null) {// can't build a literal
						return super.resolve(arguments, resolver);
					}
					// we check the hierarchy is not used twice
					if (!check.add(member.getHierarchy().getOrdinal())) {
						throw new MdxException("The hierarchy " + member.getHierarchy().getName() + " appears 2 times in a tuple expression");
					}
					members.add(member);
				} else if (exp.getType() == Type.TUPLE) {
					ITuple tuple = FunctionUtil.asLiteralTuple(exp);
					if (tuple == null) {
						// can't build a literal
						return super.resolve(arguments, resolver);
					} else {
						// A literal sub-tuple is flattened into this tuple, so (A, (B, C)) becomes
						// the three-member tuple (A, B, C).
						IMdxMember[] tupleMembers = tuple.arrayCopy();
						for (IMdxMember tupleMember : tupleMembers) {
							// we check the hierarchy is not used twice
							if (!check.add(tupleMember.getHierarchy().getOrdinal())) {
								throw new MdxException("The hierarchy " + tupleMember.getHierarchy().getName() + " appears 2 times in a tuple expression");
							}
							members.add(tupleMember);
						}
					}
				}
			}
			// Reached only when every member or tuple argument was literal; members keep argument
			// order.
			return Literal.createTuple(new Tuple(members.toArray(new IMdxMember[0])));
		}

		// --------- PLAN

		/**
		 * {@inheritDoc}
		 * <p>
		 * We simply cross join all members and build the resulting
		 * set of tuples with each combination.
		 * </p>
		 * @param call Caller function call
		 * @param planner Caller planner
		 * 
		 * @return set of tuples composed of members, also containing null
		 * if an argument planned a null member or tuple.
		 */
		@Override
		public Collection<ITuple> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {

			// Each entry is one partial tuple (row) of the cross join built so far; bit i of
			// isRange belongs to row i.
			ArrayList<List<IMdxMember>> members = new ArrayList<List<IMdxMember>>();
			BitSet isRange = new BitSet();

			boolean firstIteration = true;
			// Null candidates are never joined; they only add a single null entry to the result.
			boolean hasNullMember = false;
			for(IExpression e : call.getArgs()) {
				boolean allargMembersAreNull = true;

				if (e.getType() == Type.MEMBER) {
					Collection<IMdxMember> argMembers = planner.planMember(e); 

					// The first argument starts one row per non-null member.
					if(firstIteration) {
						for(IMdxMember m : argMembers) {
							if (m == null ) {
								if (!hasNullMember) {
								    hasNullMember = true;
								}
								continue;
							} else {
								allargMembersAreNull = false;
								List<IMdxMember> memberArray = new ArrayList<IMdxMember>();
								memberArray.add(m);
								if(m.isRange()) {
									isRange.set(members.size());
								}
								members.add(memberArray);
							}
						}
					} else {
						int cnt = -1;
						BitSet prefixRange = null;
						for(IMdxMember m : argMembers) {
							if (m == null ) {
								if (!hasNullMember) {
									hasNullMember = true;
								}
								continue;
							} else {
								allargMembersAreNull = false;
								// The first non-null member is appended in place to the existing
								// cnt rows; every further member clones those cnt rows with their
								// last element replaced. Example: rows [A1],[A2] and members
								// B1,B2,B3 give [A1,B1],[A2,B1], then
								// [A1,B2],[A2,B2],[A1,B3],[A2,B3]: 2 x 3 = 6 rows.
								if(cnt < 0) {
									cnt = members.size();
									prefixRange = (BitSet) isRange.clone();
									for(int i=0;i<cnt;i++) {
										members.get(i).add(m);
										if(m.isRange()) {
											isRange.set(i);
										}
									}
								} else {
									for(int i=0;i<cnt;i++) {
										List<IMdxMember> l = members.get(i);
										int numMembers = l.size();
										List<IMdxMember> clone = new ArrayList<IMdxMember>(numMembers);
										// Rows 0..cnt-1 end with the first member of this
										// argument, so dropping their last element leaves the
										// prefix to reuse.
										clone.addAll(l.subList(0,numMembers-1));
										clone.add(m);
										if(m.isRange() || prefixRange.get(i)) {
											isRange.set(members.size());
										}
										members.add(clone);
									}
								}
							}
						}
					}
				} else {
					if (e.getType() == Type.TUPLE) {
						Collection<ITuple> argTuple = planner.planTuple(e);

						if(firstIteration) {
							for(ITuple tuple : argTuple) {
								if (tuple == null ) {
									if (!hasNullMember) {
										hasNullMember = true;
									}
									continue;
								} else {
									allargMembersAreNull = false;
									IMdxMember[] tupleMembers = tuple.arrayCopy();
									List<IMdxMember> memberArray = new ArrayList<IMdxMember>();
									memberArray.addAll(Arrays.asList(tupleMembers));
									if(tuple.isRange()) {
										isRange.set(members.size());
									}
									members.add(memberArray);
								}
							}
						} else {
							int cnt = -1;
							int firstTupleSize = -1;
							BitSet prefixRange = null;
							for(ITuple tuple : argTuple) {
								if (tuple == null ) {
									if (!hasNullMember) {
										hasNullMember = true;
									}
									continue;
								} else {
									allargMembersAreNull = false;
									IMdxMember[] tupleMembers = tuple.arrayCopy();
									if(cnt < 0) {
										cnt = members.size();
										prefixRange = (BitSet) isRange.clone();
										// Rows 0..cnt-1 end with the members of the first tuple;
										// firstTupleSize is how many to strip before appending any
										// later tuple, which may have a different length.
										firstTupleSize = tupleMembers.length;
										for(int i=0;i<cnt;i++) {
											members.get(i).addAll(Arrays.asList(tupleMembers));
											if(tuple.isRange()) {
												isRange.set(i);
											}
										}
									} else {
										for(int i=0;i<cnt;i++) {
											List<IMdxMember> l = members.get(i);
											int numMembers = l.size();
											List<IMdxMember> clone = new ArrayList<IMdxMember>(numMembers-firstTupleSize + tupleMembers.length);
											clone.addAll(l.subList(0,numMembers-firstTupleSize));
											clone.addAll(Arrays.asList(tupleMembers));
											if(tuple.isRange() || prefixRange.get(i)) {
												isRange.set(members.size());
											}
											members.add(clone);
										}
									}
								}
							}
						}
					} else {
						throw new MdxException("Must be a tuple or a member. It cannot be " + e.getType());
					}
				}
				// An argument with no non-null candidate, including an empty one, empties the
				// whole cross join; only the null flag survives.
				if(allargMembersAreNull) {
					members.clear();
					break;
				}
				firstIteration = false;	
			}
			int size = members.size();
			Set<ITuple> results = new HashSet<ITuple>(size);
			for (int i = 0; i < size; i++) {
				List<IMdxMember> mis = members.get(i);
				results.add(new Tuple(mis.toArray(new IMdxMember[0]),isRange.get(i)));
			}
			// Null is added once, however many null candidates were seen.
			if (hasNullMember) {
				results.add(null);
			}
			return results;
		}

		// -------------------- EVALUATE

		/**
		 * {@inheritDoc}
		 * <p>
		 * Creates an {@link ITuple} from the given members
		 * and sub tuples of the parentheses function.
		 * </p>
		 * @param call Caller function call
		 * @param evaluator Caller expression evaluator
		 * 
		 * @return Tuple, possibly empty if parentheses () is used.
		 */
		@Override
		public ITuple evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
			List<IMdxMember> ms = new ArrayList<IMdxMember>(call.getArgs().size());
			boolean isRange = false;
			for(IExpression e : call.getArgs()) {
				if (e.getType() == Type.MEMBER) {
					IMdxMember d = evaluator.evaluateMember(e);
					// A single missing member makes the whole tuple null.
					if(d == null) {
						return null;
					}
					ms.add(d);
					// The tuple counts as a range as soon as any part of it is.
					isRange |= d.isRange();
				} else {
					if (e.getType() == Type.TUPLE) {
						ITuple tuple = evaluator.evaluateTuple(e);
						if(tuple == null) {
							return null;
						}
						// Sub-tuple members are flattened in order after those of the preceding
						// arguments.
						for (int i = 0; i < tuple.getHierarchyCount(); i++) {
							ms.add(tuple.getMember(i));
						}
						isRange |= tuple.isRange();
					} else {
						throw new MdxException("Must be a tuple or a member. It cannot be " + e.getType());
					}
				}
			}
			// With no arguments the tuple is empty.
			return new Tuple(ms.toArray(new IMdxMember[0]),isRange);
		}

		// --------------- DEPENDENCY

		/**
		 * {@inheritDoc}
		 * <p>
		 * The dependency of the parentheses (<tuple or set of tuples>) is virtually equivalent to
		 * the cross join of <set of members>.
		 * </p>
		 */
		@Override
		public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
			// One dependency per argument, in argument order, cross joined the same way plan joins
			// the candidates.
			List<R> deps = new LinkedList<>();

			for(IExpression exp : call.getArgs()) {
				deps.add(exp.accept(visitor));
			}
			return (R) visitor.crossJoin(deps);
		}


		// ------------ MATCH

		/**
		 * {@inheritDoc}
		 * <p>
		 * Returns a variadic {@link Type#MEMBER} signature.
		 * </p>
		 */
		@Override
		public String getParametersSignature() {
			// Variadic marker: the member type name followed by " ..." inside brackets.
			StringBuilder sb = new StringBuilder();
			sb.append('[');
			sb.append(FunctionUtil.getSignatureName(Type.MEMBER)).append(" ...");
			sb.append(']');
			return sb.toString();
		}

		/**
		 * Returns the expected {@link Type} signature for each element of the
		 * parenthesis = {@link Type#MEMBER}, which stands for a single member. 
		 */
		public String getObjectSignature() {
			return FunctionUtil.getSignatureName(Type.MEMBER);
		}

		@Override
		public IMatchResult match(Type[] types) {
			Type[] matchArgTypes = new Type[types.length];
			// Sum of the per-argument costs; with no arguments it stays 0 and "()" still matches.
			int totConv = 0;
			for (int i = 0; i < types.length; i++) {
				Type type = types[i];
				int convToMember = FunctionUtil.conversionCost(type, Type.MEMBER);
				int convToTuple = FunctionUtil.conversionCost(type, Type.TUPLE);
				// A negative cost means no conversion exists; an argument convertible to neither
				// type fails the whole match.
				if (convToMember < 0 && convToTuple < 0) {
					return MatchResult.FAILED_MATCH;
				}
				// MEMBER is chosen only when possible and strictly cheaper; ties and arguments
				// that cannot become a member go to TUPLE. E.g. costs member 0, tuple 1 choose
				// MEMBER and add 0.
				if (convToMember < convToTuple && convToMember >= 0) {
					matchArgTypes[i] = Type.MEMBER;
					totConv += convToMember;
				} else {
					matchArgTypes[i] = Type.TUPLE;
					totConv += convToTuple;
				}
			}
			return new MatchResult(matchArgTypes, totConv);
		}
	} 

}
