// Stand-in for the host platform's combo field property: a value out of a fixed list of items.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {
	private final List<ValueMapItem> comboItems = new ArrayList<>();

	public List<ValueMapItem> getComboItems() {
		return comboItems;
	}

	/** The name shown for a stored value; null when no item has it. */
	public String getItemByName(String value) {
		for (ValueMapItem item : comboItems) {
			if (item.getValue().equals(value)) {
				return item.getName().getLocaleValue();
			}
		}
		return null;
	}
}
