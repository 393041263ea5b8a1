/*
 * Reads a member property from a per-level table: the member's level ordinal picks the property,
 * which is then applied to the member's discriminator. At construction the table is copied, and
 * each version-aware entry is cloned and bound to the given datastore version.
 */
package com.syvirel.pivot.mdx.meta.impl;

import com.selsaren.store.IDatastoreVersion;
import com.selsaren.store.IDatastoreVersionAware;
import com.syvirel.fwk.IProperty;
import com.syvirel.pivot.mdx.meta.IMdxHierarchy;
import com.syvirel.pivot.mdx.meta.IMdxMember;

import java.util.Arrays;

/**
 * MdxMemberProperty implementation holding one property per level.
 * 
 */
public class MultiLevelIntrospectionMdxMemberProperty extends AMdxMemberProperty {

    private static final long serialVersionUID = 1771229771561743373L;

    /** Level-wise properties */
    protected final IProperty[] properties;

    public MultiLevelIntrospectionMdxMemberProperty(String name, IMdxHierarchy dimension, IProperty[] properties, IDatastoreVersion datastore) {
        super(name, dimension);
        // The copy lets version-aware entries be replaced with their clones without writing into
        // the caller's array.
        this.properties = Arrays.copyOf(properties, properties.length);
        for (int i = 0; i < properties.length; ++i) {
			IProperty property = this.properties[i];
			if (property instanceof IDatastoreVersionAware) {
				property = (IProperty) property.clone();
				this.properties[i] = property;
				((IDatastoreVersionAware) property).setDatastoreVersion(datastore);
			}
		}
    }

    @Override
    protected Object _getValue(IMdxMember member) {
    	// A member at level ordinal 2 reads properties[2]; an ordinal at or past the array length
    	// throws ArrayIndexOutOfBoundsException.
    	IProperty property = this.properties[member.getLevel().getOrdinal()];
        // A null slot means that level has no property, so the value is null.
        if (null == property) {
        	return null;
        }
		return property.getValue(member.getDiscriminator());
    }

	@Override
	public boolean isDataMemberAware() {
		return true;
	}

}
