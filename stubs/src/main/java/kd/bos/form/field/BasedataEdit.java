// Stand-in for the host platform's reference field control: the listeners of its lookup and of opening the referenced object.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;

public class BasedataEdit extends FieldEdit {
	private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
	private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();

	public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
		f7Listeners.add(listener);
	}

	public List<BeforeF7SelectListener> getF7Listeners() {
		return f7Listeners;
	}

	public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
		viewDetailListeners.add(listener);
	}

	public List<Consumer<BeforeF7ViewDetailEvent>> getViewDetailListeners() {
		return viewDetailListeners;
	}
}
