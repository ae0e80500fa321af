// Stand-in for the host platform's control: a keyed element of an opened form, with the listeners of its clicks.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
	protected IFormView view;
	protected String key;
	private final List<ClickListener> clickListeners = new ArrayList<>();

	/** Ties the control to the view that created it under that key. */
	public void bind(IFormView view, String key) {
		this.view = view;
		this.key = key;
	}

	public String getKey() {
		return key;
	}

	public IFormView getView() {
		return view;
	}

	public void addClickListener(ClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	public List<ClickListener> getClickListeners() {
		return clickListeners;
	}

	/** Whether the field of the control must be filled before a save or submit. */
	public boolean isMustInput() {
		return false;
	}

	/** What the control shows of its own, for the console; null when nothing. */
	public String describe() {
		return null;
	}
}
