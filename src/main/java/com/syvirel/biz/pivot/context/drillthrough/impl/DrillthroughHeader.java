package com.syvirel.biz.pivot.context.drillthrough.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughColumn;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;

import java.io.Serializable;
import java.util.Objects;

/**
 * {@link IDrillthroughHeader} bean, optionally with the column that computes its content.
 */
public class DrillthroughHeader implements IDrillthroughHeader, Serializable {

	/**
	 * Only the name, caption, visibility and type are serialized, because the column is transient.
	 */
	private static final long serialVersionUID = -1497470520935327036L;

	/** Name of the column */
	protected final String name;

	/** Caption of the column */
	protected final String caption;

	/** Whether the column is displayed */
	protected final boolean visible;

	/** Type of the values */
	protected final String type;

	/** The column computing the content, <code>null</code> for a plain field */
	protected final transient IDrillthroughColumn column;

	/**
	 * @param name name of the column
	 * @param caption caption of the column
	 * @param visible whether the column is displayed
	 * @param type type of the values
	 * @param column the column computing the content, <code>null</code> for a plain field
	 */
	public DrillthroughHeader(String name, String caption, boolean visible, String type, IDrillthroughColumn column) {
		this.name = name;
		this.caption = caption;
		this.visible = visible;
		this.type = type;
		// The column is transient: after deserialization it is null and the header reads as a
		// plain field.
		this.column = column;
	}

	/**
	 * Constructor of a header of a plain field.
	 *
	 * @param name name of the column
	 * @param caption caption of the column
	 * @param visible whether the column is displayed
	 * @param type type of the values
	 */
	public DrillthroughHeader(String name, String caption, boolean visible, String type) {
		this(name, caption, visible, type, null);
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public boolean isVisible() {
		return visible;
	}

	@Override
	public String getType() {
		return type;
	}

	/**
	 * @return the column computing the content, <code>null</code> for a plain field
	 */
	public IDrillthroughColumn getColumn() {
		return column;
	}

	@Override
	public int hashCode() {
		// Leaves out the column, in step with equals; keep both using the same fields.
		return Objects.hash(name, caption, visible, type);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// Uses instanceof, so a subclass instance can equal a DrillthroughHeader. Two headers that
		// differ only in their column are equal.
		if (!(obj instanceof DrillthroughHeader)) {
			return false;
		}
		final DrillthroughHeader o = (DrillthroughHeader) obj;
		return visible == o.visible && Objects.equals(name, o.name) && Objects.equals(caption, o.caption)
				&& Objects.equals(type, o.type);
	}

	@Override
	public String toString() {
		return "DrillthroughHeader [name=" + name + ", caption=" + caption + ", visible=" + visible + ", type=" + type
				+ "]";
	}

}
