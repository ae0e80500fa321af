// Stand-in for the host platform's event before a toolbar item's click: cancelling it stops the click.
package kd.bos.form.control.events;

public class BeforeItemClickEvent extends ItemClickEvent {
	private static final long serialVersionUID = 1L;
	private boolean cancel;

	public BeforeItemClickEvent(Object source, String itemKey) {
		super(source, itemKey);
	}

	public boolean isCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
