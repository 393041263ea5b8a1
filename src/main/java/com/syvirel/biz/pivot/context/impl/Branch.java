package com.syvirel.biz.pivot.context.impl;

import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextValue;

import java.util.Objects;

/**
 * {@link IBranch} context value: the branch that the queries read, or all the branches.
 */
public class Branch extends AContextValue implements IBranch {

	private static final long serialVersionUID = -6280911431524546094L;

	/** The name of the branch, <code>null</code> for all branches */
	protected final String name;

	/**
	 * @param name the name of the branch, <code>null</code> for all branches
	 */
	public Branch(String name) {
		this.name = name;
	}

	/**
	 * @return a branch value selecting all the branches
	 */
	public static Branch allBranches() {
		return new Branch(null);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Class<? extends IContextValue> getContextInterface() {
		// Stored under IBranch, so setting it replaces any other IBranch value of the thread.
		return IBranch.class;
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(name);
	}

	@Override
	public boolean equals(Object obj) {
		// Equality and hash use only the name: two allBranches() values are equal, and a subclass
		// with the same name equals a Branch.
		return this == obj || (obj instanceof Branch && Objects.equals(name, ((Branch) obj).name));
	}

	@Override
	public String toString() {
		return "Branch [" + (name == null ? "all branches" : name) + "]";
	}

}
