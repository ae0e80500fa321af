// Stand-in for the host platform's tab selection listener.
package kd.bos.form.control.events;

public interface TabSelectListener {
	void tabSelected(TabSelectEvent evt);
}
