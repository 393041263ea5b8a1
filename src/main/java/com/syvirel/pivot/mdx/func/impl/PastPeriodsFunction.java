package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.pivot.mdx.IEvaluationContext;
import com.syvirel.pivot.mdx.IExpressionDependency;
import com.syvirel.pivot.mdx.IExpressionDependencyVisitor;
import com.syvirel.pivot.mdx.IExpressionEvaluator;
import com.syvirel.pivot.mdx.IExpressionPlanner;
import com.syvirel.pivot.mdx.IPlanContext;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.ResultFlag;
import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.eval.impl.Tuples;
import com.syvirel.pivot.mdx.eval.set.ISet;
import com.syvirel.pivot.mdx.eval.set.impl.SetBuilder;
import com.syvirel.pivot.mdx.eval.set.impl.Sets;
import com.syvirel.pivot.mdx.func.base.impl.AFixedFunction;
import com.syvirel.pivot.mdx.func.base.impl.FunctionUtil;
import com.syvirel.pivot.mdx.func.vb.impl.ConversionFunctions;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxFixedMember;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxPivotMember;
import com.syvirel.pivot.mdx.meta.IMdxRangeMember;
import com.syvirel.pivot.mdx.meta.impl.HaveDimensionality;
import com.syvirel.pivot.mdx.meta.impl.MdxCubeUtil;
import com.syvirel.pivot.mdx.meta.impl.MdxPastPeriodRangeEpochMember;
import com.syvirel.pivot.mdx.realtime.impl.PastPeriodsAddon;
import com.syvirel.pivot.mdx.statement.FunctionCategory;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Syntax;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * The <b>PastPeriods</b> function returns past periods relative to the given member.<br>
 * Can only be used on the Epoch hierarchy.
 * <p>
 * Signature: PastPeriods(Member member, Numeric timeNumber, String timeUnit).
 */
public class PastPeriodsFunction extends AFixedFunction {

	/** Name of the evaluation dependency */
	public static final String PAST_RT_DEPENDENCY = "PastPeriods";
	
	/** Serial Version UID */
	private static final long serialVersionUID = 201506161423L;

	/** Constructor */
	public PastPeriodsFunction() {
		super(
			PAST_RT_DEPENDENCY,
			FunctionCategory.Hidden,
			Syntax.Function,
			Type.SET,
			Type.MEMBER,
			Type.NUMERIC,
			Type.STRING);
	}

	/**
	 * Plans one result set for every combination of member, unit and time candidate. A null member
	 * or a null unit gives an empty set without looking at the other arguments. Results are
	 * gathered in a HashSet, so the returned order does not follow the loops.
	 */
	@Override
	public Collection<?> plan(IFunctionCall call, IExpressionPlanner planner) throws MdxException {
		// Get the resolved member expression
		Collection<IMdxMember> members =  planner.planMember(getFirstArg(call));
		Collection<Number> times =  planner.planNumeric(getSecondArg(call)); // Numeric expected
		Collection<String> units =  planner.planString(getThirdArg(call)); // String expected
		@SuppressWarnings("unused")
		Collection<Number> numeric =  planner.planNumeric(getSecondArg(call));
		
		// The result is a HashSet, so duplicate planned sets are collapsed and no ordering is
		// kept.
		Set<ISet> results = new HashSet<>();
		
		for (IMdxMember member : members) {
			if (member == null) {
				// Empty tuple (in case of NULL argument)
				results.add(Sets.emptySet());
				continue;
			}
			// Verify if the input is on an Epoch hierarchy
			if (member.getHierarchy().getOrdinal() != ((IPlanContext) planner.getContext()).getCube().getEpochHierarchyOrdinal()) {
				// This hierarchy check runs before the calculated-member skip, so a calculated
				// member on another hierarchy still fails.
				throw new MdxException( String.format("%s only applies on hierarchy %s. Member: %s", PAST_RT_DEPENDENCY, "Epoch", member));
			}
			// Calculated members are skipped
			if (member.isCalculated()) {
				// Calculated members add nothing here. If every member is calculated, the fallback
				// after the loops supplies an empty set.
				continue;
			}
	
			for (String unit : units) {
				if (unit == null) {
					// Empty tuple (in case of NULL argument)
					results.add(Sets.emptySet(HaveDimensionality.fromHierarchies(member.getHierarchy())));
					continue;
				}
				
				// Times are the innermost loop. Each member and unit pair yields one result per
				// time candidate, for example 2 units and 3 times give 6 sets.
				for (Number time : times) {
					// A range member is handled as a whole, including its null-time case, by the
					// range overload.
					if (member.isRange()) {
						ISet pastRanges = getPastPeriods((IMdxRangeMember)member, time, unit);
						results.add(pastRanges);
					} else {
						if (time != null) {
							ISet periodSet;
							if (MdxCubeUtil.isBranchMember(member)) {
								// A branch member is wrapped into a single past period range member
								checkTime(time, unit);
								MdxPastPeriodRangeEpochMember epochMember = new MdxPastPeriodRangeEpochMember((IMdxFixedMember)member, time.intValue(), unit);
								// The wrapper stands for the whole branch, so it is added as a
								// plain tuple rather than unioned as a range.
								periodSet = buildPeriodSet(Collections.<IMdxMember>singleton(epochMember), false);
							} else {
								List<? extends IMdxMember> pastMembers = getPastPeriods((IMdxFixedMember)member, time, unit);
								// Fixed past members are unioned as range members.
								periodSet = buildPeriodSet(pastMembers, true);
							}
							results.add(periodSet);
						} else {
							// NULL argument.
							results.add(Sets.emptySet(HaveDimensionality.fromHierarchies(member.getHierarchy())));
						}
					}
				}
			}
		}

		// The caller always receives at least one candidate, even when every member was skipped.
		if (results.isEmpty()) {
			results.add(Sets.emptySet());
		}

		((IPlanContext) planner.getContext()).set(ResultFlag.EXACT_MATCH, false);
		// Called only for its side effect of registering the addon under PAST_RT_DEPENDENCY. The
		// returned addon is not used.
		getOrCreateAddon((IPlanContext) planner.getContext());
		
		return results;
	}

	/**
	 * Returns the past periods addon of the plan context, registering a new one if absent.
	 * @param context the plan context
	 * @return the past periods addon
	 */
	protected PastPeriodsAddon getOrCreateAddon(IPlanContext context) {
		// Returns an addon already registered under PAST_RT_DEPENDENCY in preference to creating a
		// new one.
		PastPeriodsAddon addon = (PastPeriodsAddon)context.getAddon(PAST_RT_DEPENDENCY, PastPeriodsAddon.class);
		if(addon == null) {
			addon = new PastPeriodsAddon();
			context.registerAddon(PAST_RT_DEPENDENCY, addon);
		}
		return addon;
	}
	
	@Override
	public Object evaluate(IFunctionCall call, IExpressionEvaluator evaluator) throws MdxException {
		IMdxFixedMember member = evaluator.evaluateMember(getFirstArg(call));
		// Unlike plan, a null member evaluates to null rather than to an empty set.
		if(member == null) {
			return null;
		}
		if(member.getHierarchy().getOrdinal() != ((IEvaluationContext) evaluator.getContext()).getCube().getEpochHierarchyOrdinal()) {
			throw new MdxException(String.format("%s only applies on hierarchy %s. Member: %s", PAST_RT_DEPENDENCY, "Epoch", member));
		}
		
		Number time = evaluator.evaluateNumeric(getSecondArg(call));
		String unit = evaluator.evaluateString(getThirdArg(call));
		List<? extends IMdxMember> epochMembers = getPastPeriods(member, time, unit);
		// Here the members are added as plain tuples, not unioned as range members.
		return buildPeriodSet(epochMembers, false);
	}
	
	/**
	 * {@inheritDoc}
	 * <p>
	 * Depends on the member argument with its produced hierarchies and the PastPeriods dependency,
	 * and on the values of the time and unit arguments.
	 */
	@Override
	public <R extends IExpressionDependency> R computeDependency(IFunctionCall call, IExpressionDependencyVisitor<R> visitor) throws MdxException {
		R member = visitor.visitNthArg(call, 0);
		member = visitor.expandProducedHierarchies(member);
		// Tags the member dependency with PAST_RT_DEPENDENCY, the same key under which plan
		// registers its addon.
		member = visitor.withAdditionalDependencies(member, Collections.<String>singleton(PAST_RT_DEPENDENCY));
		// Time and unit are taken as values because the resulting periods change with their
		// values.
		return visitor.union(Arrays.asList(member, visitor.evalAsValue(visitor.visitNthArg(call, 1)), visitor.evalAsValue(visitor.visitNthArg(call, 2))));
	}

	/**
	 * Validates the time and unit arguments.
	 * @see ConversionFunctions.DateHelper#TIME_UNITS
	 * @param time the number of units in the past period to fetch
	 * @param unit the period unit value
	 * @return the time value
	 * @throws MdxException if arguments are invalid
	 */
	protected int checkTime(Number time, String unit) throws MdxException {
		// The integer check comes before intValue(), so 2.5 is rejected rather than truncated.
		// Zero passes the sign check below.
		if (!FunctionUtil.isInt(time)) {
			throw new MdxException("Invalid time " + time + " (expected integer).");
		}
		int iTime = time.intValue();
		if (iTime < 0) {
			throw new MdxException("Invalid time " + iTime + ": expecting positive integer.");
		}
		if (!ConversionFunctions.DateHelper.TIME_UNITS.contains(unit)) {
			throw new MdxException("Invalid unit " + unit + " (expected value in " + ConversionFunctions.DateHelper.TIME_UNITS + ")");
		}
		return iTime;
	}
	
	/**
	 * Implementation for {@link IMdxRangeMember}.
	 * @param originRange the range member to backtrack times from
	 * @param time the number of units in the past period to fetch
	 * @param unit the period unit value
	 * @return the past periods
	 * @throws MdxException if arguments are invalid
	 */
	protected ISet getPastPeriods(IMdxRangeMember originRange, Number time, String unit) throws MdxException {
		// Validation runs before the set is built, so invalid arguments throw before any tuple is
		// added.
		int iTime = (time == null || unit == null) ? 0 : checkTime(time, unit);
		// The built set has the dimensionality of the origin's hierarchy.
		SetBuilder periodSet = Sets.createBuilder(HaveDimensionality.fromHierarchies(originRange.getHierarchy()));
		if (time == null || unit == null) {
			periodSet.add(Tuples.singleHierarchyTuple(originRange));
		} else {	
			// return distinct epoch members set.
			periodSet.distinct();

			boolean isBranchMember = MdxCubeUtil.isBranchMember(originRange);

			if (isBranchMember) {
				// The discriminator decides the shape. Null means a single member, a Collection
				// means a selection, and anything else throws IllegalStateException.
				if(originRange.getDiscriminator() == null) {
					// this case is a single whole branch member used as an argument
					periodSet.add(Tuples.singleHierarchyTuple(Members.quickDrilldown(originRange)));
				} else if(originRange.getDiscriminator() instanceof Collection) {
					// this case is a range on branch members
					Collection<?> branches = (Collection<?>) originRange.getDiscriminator();
					for (Object branch : branches) {
						assert null != branch : originRange.toString();
						IMdxHierarchy hierarchy = originRange.getHierarchy();
						IMdxCube cube = hierarchy.getCube();
						IMdxPivotMember branchMember = cube.lookupPivotMember(hierarchy, branch);
						// Branch keys with no pivot member in the cube are skipped without error.
						if (branchMember != null) {
							MdxPastPeriodRangeEpochMember epochMember = new MdxPastPeriodRangeEpochMember(branchMember, time.intValue(), unit);
							periodSet.add(Tuples.singleHierarchyTuple(epochMember));
						}
					}
					// The drilldown of the origin range is added after the per-branch wrappers.
					periodSet.add(Tuples.singleHierarchyTuple(Members.quickDrilldown(originRange)));
				} else {
					throw new IllegalStateException("Range member expected: " + originRange.getName());
				}
			} else {
				if(originRange.getDiscriminator() == null) {
					// this case is a single leaf member used as an argument
					periodSet.add(Tuples.singleHierarchyTuple(originRange));
				} else if(originRange.getDiscriminator() instanceof Collection) {
					// this case is one or more leaves selected in the hierarchy, so we have to list them
					boolean hasParent = originRange.getParent() != null;
					// A leaf selection whose parent is itself a range is replaced by the drilldown
					// of that parent. Its leaves are not looked up one by one.
					if (hasParent && originRange.getParent().isRange()) {
						// This case is expanded as a branch range member
						periodSet.add(Tuples.singleHierarchyTuple(Members.quickDrilldown(originRange.getParent())));
					} else {
						IMdxPivotMember branch = (IMdxPivotMember) originRange.getParent();
						Collection<?> epochs = (Collection<?>) originRange.getDiscriminator();
						IMdxHierarchy hierarchy = originRange.getHierarchy();
						IMdxCube cube = hierarchy.getCube();
						for (Object epoch : epochs) {
							assert null != epoch : originRange.toString();
							// With a parent, epochs are looked up under that branch. Otherwise
							// they are looked up across the whole hierarchy.
							IMdxPivotMember lookup = hasParent ?  cube.lookupPivotMember(branch, epoch) : cube.lookupPivotMember(hierarchy, epoch);
							// Epochs not found in the cube contribute nothing.
							if (null != lookup) {
								List<? extends IMdxFixedMember> pastMembers = cube.pastPeriods(lookup, iTime, unit);
								ISet lookUpSet = buildPeriodSet(pastMembers, true);
								periodSet.addAll(lookUpSet);
							}
						}
					}
				} else {
					throw new IllegalStateException("Range member expected: " + originRange.getName());
				}
			}
		}
		return periodSet.finish();
	}
	
	/**
	 * Implementation for {@link IMdxFixedMember}.
	 * @param originMember the non calculated, non range member to backtrack times from
	 * @param time the number of units in the past period to fetch
	 * @param unit the period unit value
	 * @return the past periods
	 * @throws MdxException if arguments are invalid
	 */
	protected List<? extends IMdxMember> getPastPeriods(IMdxFixedMember originMember, Number time, String unit) throws MdxException {
		int iTime = checkTime(time, unit);
		IMdxCube cube = originMember.getHierarchy().getCube();
		return cube.pastPeriods(originMember, iTime, unit);
	}
	
	/**
	 * Builds a set from the given past period members, stopping at the first null member.
	 * @param pastMembers the past periods
	 * @param range whether the members are unioned as range members
	 * @see IMdxCube#pastPeriods(IMdxPivotMember, int, String)
	 * @return the set with past period members
	 */
	protected ISet buildPeriodSet(Collection<? extends IMdxMember> pastMembers, boolean range) {
		// Fails fast on an empty list, because the first member supplies the set's dimensionality.
		if(pastMembers.isEmpty()) {
			throw new IllegalArgumentException("No members to build a set upon");
		}
		// Iteration stops at the first null member, so anything after it is dropped. For example,
		// [a, b, null, c] gives {a, b}.
		Iterator<? extends IMdxMember> it = pastMembers.iterator();
		IMdxMember pastMember;
		if(!range) {
			// The first member must be non-null because its hierarchy is read immediately.
			pastMember = it.next();			
			SetBuilder setBuilder = Sets.createBuilder(HaveDimensionality.fromHierarchies(pastMember.getHierarchy()));
			do {
				setBuilder.execute(Tuples.singleHierarchyTuple(pastMember));
			} while(it.hasNext() && null != (pastMember = it.next()));
			return setBuilder.finish();
		} else {
			pastMember = it.next();
			// Each member is unioned as a range member instead of being added as a single tuple.
			Sets.RangeMemberSetUnionProcedure setProc = new Sets.RangeMemberSetUnionProcedure(HaveDimensionality.fromHierarchies(pastMember.getHierarchy()));
			do {
				setProc.execute(pastMember);
				setProc.mark();
			} while(it.hasNext() && null != (pastMember = it.next()));
			return setProc.createSet();
		}
	}
}
