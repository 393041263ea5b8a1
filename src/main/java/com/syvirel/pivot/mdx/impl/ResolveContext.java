/*
 * Keeps a single named-set reference per set name for a cube. The first registration of a name
 * creates the reference and later ones reuse it, so the used sets are listed in the order they
 * were first registered.
 */
package com.syvirel.pivot.mdx.impl;

import com.syvirel.pivot.mdx.INamedSetReference;
import com.syvirel.pivot.mdx.IResolveContext;
import com.syvirel.pivot.mdx.meta.IMdxCube;
import com.syvirel.pivot.mdx.meta.IMdxNamedSet;
import com.syvirel.pivot.mdx.statement.impl.NamedSetReference;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * {@link IResolveContext} implementation. 
 */
public class ResolveContext extends ARootContextBase<ARootContextBase.ContextBaseState> implements IResolveContext {

	/**
	 * Keyed by set name, so two named sets with equal names share one reference; insertion order
	 * drives the order of getUsedNamedSets.
	 */
	protected final LinkedHashMap<String, INamedSetReference> registeredNamedSetReferences ;

	public ResolveContext(IMdxCube cube) {
		super(cube);
		this.registeredNamedSetReferences = new LinkedHashMap<String, INamedSetReference>();
	}
	
	@Override
	protected IContextStateHelper<ContextBaseState> getStaticContextHelper() {
		return ContextBaseStateHelper.INSTANCE;
	}

	@Override
	public INamedSetReference getReference(IMdxNamedSet namedSet) {
		return registeredNamedSetReferences.get(namedSet.getName());
	}

	@Override
	public INamedSetReference registerReference(IMdxNamedSet namedSet) {

		INamedSetReference reference = getReference(namedSet);
		
		if(null == reference) {
			reference = new NamedSetReference(namedSet);
			registeredNamedSetReferences.put(namedSet.getName(), reference);
		}

		return reference;
	}

	@Override
	public List<INamedSetReference> getUsedNamedSets() {
		// Copies the values into a new list, so callers can change the result without altering the
		// registry.
		return new ArrayList<INamedSetReference>( registeredNamedSetReferences.values());
	}
  
}
