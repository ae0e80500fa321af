// Stand-in for the host platform's search box control: text entered is sent to its listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
	private final List<SearchEnterListener> listeners = new ArrayList<>();
	private String text;

	public void addEnterListener(SearchEnterListener listener) {
		listeners.add(listener);
	}

	/** The user enters text and presses enter. */
	public void enter(String text) {
		this.text = text;
		SearchEnterEvent e = new SearchEnterEvent(this, text);
		listeners.forEach(l -> l.search(e));
	}

	@Override
	public String describe() {
		return text;
	}
}
