// Stand-in for the host platform's event before a form closes.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeClosedEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private boolean cancel;

	public BeforeClosedEvent(Object source) {
		super(source);
	}

	/** The stand-in never asks about unsaved changes before closing, so there is nothing to turn off. */
	public void setCheckDataChange(boolean checkDataChange) {
	}

	public boolean isCancel() {
		return cancel;
	}
}
