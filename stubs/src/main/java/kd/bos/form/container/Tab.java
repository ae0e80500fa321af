// Stand-in for the host platform's tab control: its current page and the listeners of page selection. Its
// metadata may list its pages ({"type": "Tab", "pages": [...]}); the first one is shown when the form opens.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.mvc.form.FormView;

public class Tab extends Control {
	private final List<TabSelectListener> listeners = new ArrayList<>();
	private String currentTab;

	@Override
	public void bind(IFormView view, String key) {
		super.bind(view, key);
		JSONObject controls = view instanceof FormView ? ((FormView) view).getMeta().getJSONObject("controls") : null;
		Object spec = controls == null ? null : controls.get(key);
		if (spec instanceof JSONObject && ((JSONObject) spec).getJSONArray("pages") != null) {
			currentTab = ((JSONObject) spec).getJSONArray("pages").getString(0);
		}
	}

	public void addTabSelectListener(TabSelectListener listener) {
		listeners.add(listener);
	}

	public String getCurrentTab() {
		return currentTab;
	}

	/** The code shows a page: the page selected, as when the user selects it. */
	public void activeTab(String tabKey) {
		select(tabKey);
	}

	/** The user selects a page. */
	public void select(String tabKey) {
		currentTab = tabKey;
		TabSelectEvent e = new TabSelectEvent(this, tabKey);
		new ArrayList<>(listeners).forEach(l -> l.tabSelected(e));
	}

	@Override
	public String describe() {
		return currentTab == null ? null : "page " + currentTab;
	}
}
