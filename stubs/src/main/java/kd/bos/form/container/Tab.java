// Stand-in for the host platform's tab control: its current page and the listeners of page selection.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
	private final List<TabSelectListener> listeners = new ArrayList<>();
	private String currentTab;

	public void addTabSelectListener(TabSelectListener listener) {
		listeners.add(listener);
	}

	public String getCurrentTab() {
		return currentTab;
	}

	/** The code shows a page. */
	public void activeTab(String tabKey) {
		currentTab = tabKey;
	}

	/** The user selects a page. */
	public void select(String tabKey) {
		currentTab = tabKey;
		TabSelectEvent e = new TabSelectEvent(this, tabKey);
		listeners.forEach(l -> l.tabSelected(e));
	}

	@Override
	public String describe() {
		return currentTab == null ? null : "page " + currentTab;
	}
}
