// Stand-in for the host platform's text edit control, with the listeners of its button.
package kd.bos.form.field;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;

public class TextEdit extends Control {
	private boolean mustInput;

	public void addButtonClickListener(ClickListener listener) {
		addClickListener(listener);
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
		return mustInput ? "must input" : null;
	}
}
