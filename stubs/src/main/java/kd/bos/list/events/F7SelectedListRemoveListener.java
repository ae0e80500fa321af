// Stand-in for the host platform's picked-items list listener.
package kd.bos.list.events;

public interface F7SelectedListRemoveListener {
	void RemoveClick(F7SelectedListRemoveEvent evt);
}
