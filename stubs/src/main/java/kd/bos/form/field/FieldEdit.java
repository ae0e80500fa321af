// Stand-in for the host platform's field edit control: a control bound to a field, which may have to be filled.
package kd.bos.form.field;

import kd.bos.form.control.Control;

public class FieldEdit extends Control {
	private boolean mustInput;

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
