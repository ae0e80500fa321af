// Stand-in for the host platform's event of a tree node checked or unchecked.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {
	private static final long serialVersionUID = 1L;
	private final boolean checked;

	public TreeNodeCheckEvent(Object source, Object parentNodeId, Object nodeId, boolean checked) {
		super(source, parentNodeId, nodeId);
		this.checked = checked;
	}

	public boolean getChecked() {
		return checked;
	}
}
