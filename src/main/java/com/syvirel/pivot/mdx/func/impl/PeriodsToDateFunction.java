package com.syvirel.pivot.mdx.func.impl;

import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.func.base.impl.AFunction;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.statement.IFunctionCall;
import com.syvirel.pivot.mdx.statement.Type;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The <b>PeriodsToDate</b> function.
 * <p/>
 * Signature: PeriodsToDate([level [, member]]).
 * <ul>
 *   <li>Without member argument, the member of the level's hierarchy in the context tuple is used.</li>
 *   <li>Without any argument, the member of the first time hierarchy in the context tuple is used,
 *   with the level of its parent (or its own level if it has no parent).</li>
 * </ul>
 */
public class PeriodsToDateFunction extends AFunction {

	/** Serial Version UID */
	private static final long serialVersionUID = 8256500982015546813L;

	//-------------------------------------- Constructor ------------------------------------------------------------------------

	/**
	 * Constructs a PeriodsToDate function.
	 */
	public PeriodsToDateFunction() {
		super("PeriodsToDate");

		// Register possible signatures
		registerDefinition(new PeriodsToDateFunctionDefinition("PeriodsToDate", Type.LEVEL, Type.MEMBER));
	}

	//-------------------------------------------  Inner classes  ------------------------------------------------------------------
	
	/**
	 * Function definition for {@link PeriodsToDateFunction}.
	 */
	protected static class PeriodsToDateFunctionDefinition extends AAnyToDateFunctionDefinition {

		/**
		 * Argument types are passed unchanged to AAnyToDateFunctionDefinition.
		 */
		public PeriodsToDateFunctionDefinition(String name, Type... argTypes) {
			super(name, argTypes);
		}

		/**
		 * Returns the end members and the levels as a pair, in that order.
		 */
		@Override
		protected IPair<Collection<IMdxMember>, Collection<IMdxLevel>> populateMembersAndLevels(IFunctionCall call, AExpressionExecutor<?> executor) throws MdxException {
			// Zero, one or two arguments are accepted. Missing arguments are filled from the
			// context tuple.
			int argSize = call.getArgs().size();
			Collection<IMdxMember> endMemberCandidates = null;
			Collection<IMdxLevel> levelCandidates = null;
			if(argSize == 2) {
				// There are 2 arguments.
				// eg. level, member 
				levelCandidates = executor.executeLevel(getFirstArg(call));
				endMemberCandidates = executor.executeMember(getSecondArg(call));
			} else if(argSize == 1) {
				// There is only one argument
				levelCandidates = executor.executeLevel(getFirstArg(call));

				// If there is no member argument, we take the member of the level's hierarchy in the context tuple
				endMemberCandidates = new ArrayList<>(levelCandidates.size());
				// One end member is produced per level candidate, taken from the context tuple at
				// that level's hierarchy ordinal.
				for(IMdxLevel level : levelCandidates) {
					endMemberCandidates.add(executor.getContext().getTuple().getMember(level.getHierarchy().getOrdinal()));
				}
			} else {
				// No argument: use the context member of the first time hierarchy and the level of its parent
				IMdxDimension timeDim = MdxUtil.getFirstTimeDimension(executor.getContext().getCube());
				if (timeDim==null) {
					// Without a time dimension there is no member to default to, so evaluation
					// fails.
					throw new MdxException(MessageUtil.formMessage("activepivot-mdx", "ERR_NO_TIME_HIERARCHY", new Object[0]));
				}
				// Only the first hierarchy of the time dimension is used.
				IMdxMember endTimeMem = executor.getContext().getTuple().getMember(timeDim.getHierarchy(0).getOrdinal());
				endMemberCandidates = new ArrayList<>(1);
				endMemberCandidates.add(endTimeMem);
				
				IMdxMember endTimeMemParent = endTimeMem.getParent();
				levelCandidates = new ArrayList<>(1);
				// A member with no parent uses its own level, so the period starts at the member
				// itself.
				levelCandidates.add(endTimeMemParent == null ? endTimeMem.getLevel() : endTimeMemParent.getLevel());
			}
			return new Pair<>(endMemberCandidates, levelCandidates);			
		}
		
		
	}

}
