package com.syvirel.pivot.mdx;

import com.syvirel.pivot.mdx.meta.IMdxNamedSet;

import java.util.List;

/**
 * Context in which the expressions of a statement are resolved. It records the named
 * sets that the statement uses.
 */
public interface IResolveContext extends IContextBase {

	/**
	 * @param namedSet a named set
	 * @return the reference registered for this set, <code>null</code> if none
	 */
	INamedSetReference getReference(IMdxNamedSet namedSet);

	/**
	 * Registers a reference to a named set, or returns the one already registered.
	 *
	 * @param namedSet a named set
	 * @return the reference to the set
	 */
	INamedSetReference registerReference(IMdxNamedSet namedSet);

	/**
	 * @return the references to the named sets used, in registration order
	 */
	List<INamedSetReference> getUsedNamedSets();

}
