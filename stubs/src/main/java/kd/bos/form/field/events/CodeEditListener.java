// Stand-in for the host platform's code editor listener asked for completion hints.
package kd.bos.form.field.events;

import java.util.Map;

public interface CodeEditListener {
	void customHints(Map<String, Object> hints);
}
