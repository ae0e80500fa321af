// Stand-in for the host platform's entry rows: a live list of DynamicObjects of one row type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
	private static final long serialVersionUID = 1L;
	private DynamicObjectType type;

	public DynamicObjectCollection() {
	}

	public DynamicObjectCollection(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	/** Adds a new row of this collection's type, numbered like the model's rows (seq from 1), and returns it. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		if (row.containsProperty("seq")) {
			row.set("seq", size());
		}
		return row;
	}
}
