// Stand-in for the host platform's list of picked items: the items and the listeners of their removal.
package kd.bos.list;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.ValueTextItem;
import kd.bos.form.control.Control;
import kd.bos.list.events.F7SelectedListRemoveEvent;
import kd.bos.list.events.F7SelectedListRemoveListener;

public class F7SelectedList extends Control {
	private final List<ValueTextItem> items = new ArrayList<>();
	private final List<F7SelectedListRemoveListener> listeners = new ArrayList<>();

	/** Shows these items: the whole list picked so far, as the code keeps it. */
	public void addItems(List<ValueTextItem> list) {
		items.clear();
		items.addAll(list);
	}

	public void addF7SelectedListRemoveListener(F7SelectedListRemoveListener listener) {
		listeners.add(listener);
	}

	public void addF7SelectedListRemoveAllListener(F7SelectedListRemoveListener listener) {
		listeners.add(listener);
	}

	/** The user removes the item of that value, or every item when value is null. */
	public void remove(String value) {
		items.removeIf(i -> value == null || value.equals(i.getValue()));
		F7SelectedListRemoveEvent e = new F7SelectedListRemoveEvent(this, value);
		listeners.forEach(l -> l.RemoveClick(e));
	}

	@Override
	public String describe() {
		return items.isEmpty() ? null : items.stream().map(i -> i.getValue() + "=" + i.getText()).collect(Collectors.joining(", "));
	}
}
