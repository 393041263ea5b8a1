package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IDatastoreVersionAware;
import com.syvirel.fwk.IProperty;
import com.syvirel.pivot.mdx.meta.IMdxLevel;
import com.syvirel.pivot.mdx.meta.IMdxMember;

/**
 * This class implements {@link IMdxMemberProperty}
 */
public class IntrospectionMdxMemberProperty extends AMdxMemberProperty {

	/**
	 * Serial version UID
	 */
	private static final long serialVersionUID = 680555758414576062L;

	/** {@link IProperty} */
	protected final IProperty property;

	/**
	 * Constructor
	 * @param name Property name
	 * @param level enclosing level
	 * @param extractedProperty enclosed property
	 * @param datastore associated datastore version
	 */
	public IntrospectionMdxMemberProperty(String name, IMdxLevel level, IProperty extractedProperty, IDatastoreVersion datastore) {
		// level and its hierarchy must not be null; unlike the base level constructor, nulls are
		// not tolerated here.
		super(name, level.getHierarchy().getDimension(), level.getHierarchy(), level);

		// Take a copy of the extracted property and set the right datastore version on it
		if (extractedProperty instanceof IDatastoreVersionAware) {
			// The clone keeps the datastore version set below from changing the shared extracted
			// property.
			this.property = (IProperty) extractedProperty.clone();
			((IDatastoreVersionAware) this.property).setDatastoreVersion(datastore);
		} else {
			this.property = extractedProperty;
		}
	}

	@Override
	public Object _getValue(IMdxMember value) {
		return property.getValue(value.getDiscriminator());
	}

	@Override
	public boolean isDataMemberAware() {
		// Makes getValue swap a data member for its data member ancestor before the discriminator
		// is read.
		return true;
	}
}
