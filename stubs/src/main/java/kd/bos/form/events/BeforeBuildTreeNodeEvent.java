// Stand-in for the host platform's event before a tree list builds its tree.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeBuildTreeNodeEvent extends EventObject {
	private static final long serialVersionUID = 1L;

	public BeforeBuildTreeNodeEvent(Object source) {
		super(source);
	}
}
