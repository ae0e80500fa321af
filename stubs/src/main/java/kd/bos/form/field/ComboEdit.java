// Stand-in for the host platform's combo control: the items it offers.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class ComboEdit extends Control {
	private final List<ComboItem> items = new ArrayList<>();
	private boolean mustInput;

	public void setComboItems(List<ComboItem> comboItems) {
		items.clear();
		items.addAll(comboItems);
	}

	public List<ComboItem> getComboItems() {
		return items;
	}

	public void setMustInput(boolean mustInput) {
		this.mustInput = mustInput;
	}

	@Override
	public boolean isMustInput() {
		return mustInput;
	}

	@Override
	public String describe() {
		String s = items.stream().map(i -> i.getValue() + "=" + i.getCaption()).collect(Collectors.joining(", "));
		return items.isEmpty() ? (mustInput ? "must input" : null) : "items " + s;
	}
}
