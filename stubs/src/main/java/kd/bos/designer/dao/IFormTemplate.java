// Stand-in for the host platform's designer form template: turns a control's map back into the control.
package kd.bos.designer.dao;

import java.util.Map;

public interface IFormTemplate {
	Object deserializeFromMap(Map<String, Object> map, Object context);
}
