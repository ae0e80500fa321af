// Stand-in for the host platform's text edit control, with the listeners of its button.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {
	public void addButtonClickListener(ClickListener listener) {
		addClickListener(listener);
	}
}
