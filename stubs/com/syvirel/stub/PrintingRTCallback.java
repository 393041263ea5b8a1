// Stand-in for the cube server: the example host's subscriber, which prints the updates of a continuous MDX query.
package com.syvirel.stub;

import com.selsaren.multiversion.IEpoch;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.pivot.mdx.MdxException;
import com.syvirel.pivot.mdx.eval.ITuple;
import com.syvirel.pivot.mdx.impl.MdxUtil;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.plan.impl.CellPlanResult;
import com.syvirel.pivot.mdx.realtime.impl.MdxRegistration;
import com.syvirel.pivot.mdx.result.impl.MdxCellSet;
import com.syvirel.pivot.mdx.utils.impl.MdxPrinterBuilder;

import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/**
 * Prints what a continuous MDX query reports: its whole cell set when it (re)starts, then, for
 * each commit that changes it, the epoch and each changed cell (its members other than the ALL
 * members, and its formatted value).
 */
public class PrintingRTCallback implements MdxRegistration.IRTCallback {

	/** The name the lines are prefixed with */
	protected final String name;

	/** Where to print */
	protected final PrintStream out;

	/**
	 * @param name the name the lines are prefixed with
	 * @param out where to print
	 */
	public PrintingRTCallback(String name, PrintStream out) {
		this.name = name;
		this.out = out;
	}

	@Override
	public void beforeUpdate() {
		// each changed cell is printed by onCells
	}

	@Override
	public void afterUpdate() {
		out.flush();
	}

	@Override
	public void onCells(IEpoch epoch, CellPlanResult.ICellPlanResultIterator updatedCells) {
		out.println(name + " update at epoch " + epoch.getId() + ":");
		updatedCells.startIteration();
		try {
			while (updatedCells.hasNext()) {
				updatedCells.next();
				out.println("  " + describe(updatedCells.getCurrentUnsafeTuple()) + " = "
						+ updatedCells.getPropertyValue("FORMATTED_VALUE"));
			}
		} finally {
			updatedCells.stopIteration();
		}
	}

	/**
	 * @return the members of the tuple other than the ALL members, e.g.
	 *         <code>[Measures].[Quantity.SUM] [Geography].[Geography].[France] [Epoch].[Epoch].[master]</code>
	 */
	protected static String describe(ITuple tuple) {
		final StringJoiner result = new StringJoiner(" ");
		for (int i = 0; i < tuple.getHierarchyCount(); i++) {
			final IMdxMember m = tuple.getMember(i);
			if (null != m && ILevelInfo.ClassificationType.ALL != m.getLevel().getLevelInfo().getClassificationType()) {
				final List<Object> path = Arrays.asList(m.arrayCopy());
				final StringJoiner p = new StringJoiner("].[", "[", "]");
				for (Object d : StandInCube.ALL_MEMBER.equals(path.get(0)) ? path.subList(1, path.size()) : path) {
					p.add(String.valueOf(d));
				}
				result.add(MdxUtil.hierarchyUniqueName(m.getHierarchy()) + "." + p);
			}
		}
		return result.toString();
	}

	@Override
	public void onCellSet(MdxCellSet cellset) {
		out.println(name + " cell set:");
		new MdxPrinterBuilder().build().print(cellset);
		out.flush();
	}

	@Override
	public void onFailure(IEpoch epoch, MdxException e) {
		Throwable cause = e;
		while (null != cause.getCause()) {
			cause = cause.getCause();
		}
		out.println(name + " failed at epoch " + (null == epoch ? "?" : epoch.getId()) + ": " + e.getMessage()
				+ (cause == e ? "" : ": " + cause));
	}

	@Override
	public void atRestart() {
		out.println(name + " restarts");
	}

}
