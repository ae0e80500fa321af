// Stand-in for the host platform's label control: a line of text.
package kd.bos.form.control;

public class Label extends Control {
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
