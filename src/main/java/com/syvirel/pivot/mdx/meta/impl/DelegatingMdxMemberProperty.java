package com.syvirel.pivot.mdx.meta.impl;

import com.syvirel.pivot.mdx.eval.impl.Members;
import com.syvirel.pivot.mdx.meta.IMdxDimension;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;
import com.syvirel.pivot.mdx.meta.IMdxMemberProperty;

/**
 * {@link IMdxMemberProperty} that delegates its value computation to another property.
 * 
 */
public class DelegatingMdxMemberProperty extends AMdxMemberProperty {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 3047304395891239504L;

	/** The delegate property */
	protected final IMdxMemberProperty delegate;
	
	/**
	 * Constructor where the hierarchy is provided.
	 * @param delegate delegate property
	 * @param hierarchy hierarchy
	 */
	public DelegatingMdxMemberProperty(IMdxMemberProperty delegate, IMdxHierarchy hierarchy) {
		// The name comes from the delegate, while the dimension, hierarchy and level come from the
		// arguments, so equals and toString use this context.
		super(delegate.getName(), hierarchy);
		this.delegate = delegate;
	}
	
	/**
	 * Constructor where the dimension is provided but not the hierarchy.
	 * @param delegate delegate property
	 * @param dimension enclosing dimension
	 */
	public DelegatingMdxMemberProperty(IMdxMemberProperty delegate, IMdxDimension dimension) {
		super(delegate.getName(), dimension);
		this.delegate = delegate;
	}
	
	/**
	 * Constructor where the level is provided but not the hierarchy.
	 * @param delegate delegate property
	 * @param level enclosing level
	 */
	public DelegatingMdxMemberProperty(IMdxMemberProperty delegate, IMdxLevel level) {
		super(delegate.getName(), level);
		this.delegate = delegate;
	}
	
	/**
	 * Returns the value of the delegate.
	 */
	@Override
	public Object getValue(IMdxMember member){
		// Replaces the base getValue entirely, so its null check and data member handling are
		// skipped and the delegate decides both.
		return delegate.getValue(member);
	}

	@Override
	protected Object _getValue(IMdxMember member) {
		// Not called
		throw new IllegalStateException(Members.uniqueName(member));
	}

}
