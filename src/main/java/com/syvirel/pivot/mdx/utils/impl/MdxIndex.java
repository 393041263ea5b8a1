package com.syvirel.pivot.mdx.utils.impl;

import com.syvirel.fwk.util.MessageUtil;
import com.syvirel.pivot.mdx.utils.IMdxIndex;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Map based index implementation with (case sensitive or insensitive) lookup capabilities.
 *
 * When the index is CaseInsensitive, the 1st exact lookup is stored for further lookup
 * (for the same case). see {@link #find(String)}.
 *
 * @param <T> Type of the indexed elements
 */
public abstract class MdxIndex<T> implements IMdxIndex<T> {

	// ----------------------------------------------------------------------------
	// Parent Attributes
	// ----------------------------------------------------------------------------

	/** Unique identifiers */
	protected final Map<String, T> unique;

	/** All identifiers (including aliases) */
	protected final Map<String, T> all;

	/** Indicate if the index is case sensitive or not */
	protected final boolean caseSensitive;

	// ----------------------------------------------------------------------------
	// Constructors
	// ----------------------------------------------------------------------------

	/**
	 * Constructor
	 * @param caseSensitive case sensitivity
	 */
	public MdxIndex(boolean caseSensitive) {
		this(caseSensitive,(Collection<? extends T>)null);
	}

	/**
	 * Constructor
	 * @param caseSensitive case sensitivity
	 * @param elements List of elements to be indexed
	 */
	public MdxIndex(boolean caseSensitive, Collection<? extends T> elements) {
		// unique holds one entry per element id. all also holds lower-case aliases and cached case
		// variants found by find().
		this.unique = new HashMap<>();
		this.all = new HashMap<>();

		this.caseSensitive = caseSensitive;

		// With null elements the index starts empty.
		if(null != elements) {
			addAll(elements);
		}
	}

	// ----------------------------------------------------------------------------
	// Methods
	// ----------------------------------------------------------------------------

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.utils.IMdxIndex#getUniqueIds()
	 */
	public Set<String> getUniqueIds() {
		return Collections.unmodifiableSet(this.unique.keySet());
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.utils.IMdxIndex#isEmpty()
	 */
	public boolean isEmpty() {
		// Checks only unique ids, since the aliases in all are not elements of their own.
		return this.unique.isEmpty();
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.utils.IMdxIndex#add(java.lang.Object)
	 */
	public void add(T element) throws IllegalStateException {

		// Ids are compared exactly. Case folding happens only through the extra lower-case entry
		// added below.
		final String id = getId(element);

		// A duplicate id throws, but only after put has already replaced the earlier entry.
		if(null != this.unique.put(id,element) || null != this.all.put(id,element)) {
			throw new IllegalStateException(MessageUtil.formMessage("activepivot-mdx", getDuplicateMsgKey(), new Object[]{element}));
		}
		else if(!this.caseSensitive) {
			// Also index the element under its lower case id
			final String lcName = id.toLowerCase();
			// Skip when the id is already lower case
			if(!lcName.equals(id) && null != this.all.put(lcName,element)) {
				// This throws when another element's id lowers to the same string, for example
				// "Foo" after "foo" or "FOO".
				throw new IllegalStateException(MessageUtil.formMessage("activepivot-mdx", getCaseInsensitiveDuplicateMsgKey(), new Object[]{element}));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.utils.IMdxIndex#addAll(java.util.Collection)
	 */
	public void addAll(Collection<? extends T> elements) {

		for(T element : elements) {
			add(element);
		}
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.utils.IMdxIndex#clear()
	 */
	public void clear() {
		// Clear all the index elements
		this.all.clear();
		this.unique.clear();
	}

	/* (non-Javadoc)
	 * @see com.syvirel.pivot.mdx.utils.IMdxIndex#find(java.lang.String)
	 */
	public T find(String name) {

		// An exact hit, including a case variant cached earlier, returns without any case folding.
		T element = this.all.get(name);

		// When no such element exists in the index and
		// this one is case-insensitive, try to find a case-insensitive name
		if(element == null && !this.caseSensitive) {

			final String lowerName = name.toLowerCase();

			// An already lower-case name that missed cannot match more after folding.
			if(!lowerName.equals(name)) {

				element = this.all.get(lowerName);

				// If there was a case insensitive match,
				// register this case so as to find it directly later
				if(element != null) {
					// find() writes to the index: the exact spelling is cached so the next lookup
					// with the same case hits directly.
					this.all.put(name, element);
				}
			}
		}

		return element;
	}

	/**
	 * @return the message key for duplicate elements
	 */
	protected String getDuplicateMsgKey(){
		return "EXC_DUP_ELT";
	}

	/**
	 * @return the message key for duplicate elements (modulo case sensitivity)
	 */
	protected String getCaseInsensitiveDuplicateMsgKey(){
		return "EXC_DUP_ELT_CASE_INSENSITIVE";
	}

	/**
	 * Return the unique ID of an indexed element.
	 * @param element Element for which the unique ID is requested.
	 * @return the unique ID of the parameter
	 */
	protected abstract String getId(T element);


	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName());
		builder.append(" [caseSensitive=");
		builder.append(caseSensitive);
		builder.append("]");
		return builder.toString();
	}

}
