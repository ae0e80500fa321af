// Stand-in for the host platform's combo control: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class ComboEdit extends FieldEdit {
	private final List<ComboItem> items = new ArrayList<>();

	public void setComboItems(List<ComboItem> comboItems) {
		items.clear();
		items.addAll(comboItems);
	}

	public List<ComboItem> getComboItems() {
		return items;
	}

	@Override
	public String describe() {
		String s = items.stream().map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.joining(", "));
		return items.isEmpty() ? super.describe() : "items " + s;
	}
}
