// Stand-in for the host platform's code editor control: the text in it and the listeners asked for hints.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.CodeEditListener;

public class CodeEdit extends Control {
	private String text;
	private boolean sendSelection;
	private final List<CodeEditListener> hintListeners = new ArrayList<>();

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setSendSelection(boolean sendSelection) {
		this.sendSelection = sendSelection;
	}

	public void addCustomHintsListerner(CodeEditListener listener) {
		hintListeners.add(listener);
	}

	public List<CodeEditListener> getHintListeners() {
		return hintListeners;
	}

	@Override
	public String describe() {
		return text;
	}
}
