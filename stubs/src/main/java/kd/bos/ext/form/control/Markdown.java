// Stand-in for the host platform's markdown control: the text it renders.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public String describe() {
		return text;
	}
}
