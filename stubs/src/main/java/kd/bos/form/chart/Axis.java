// Stand-in for the host platform's chart axis: its name, type and categories.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Axis {
	private final String name;
	private final AxisType type;
	private final List<String> categorys = new ArrayList<>();

	public Axis(String name, AxisType type) {
		this.name = name;
		this.type = type;
	}

	public void setCategorys(List<String> list) {
		categorys.clear();
		categorys.addAll(list);
	}

	public List<String> getCategorys() {
		return categorys;
	}

	/**
	 * Empty in this stub, so axis properties are ignored, unlike the platform's axis.
	 */
	public void setPropValue(String prop, Map<String, Object> value) {
	}

	@Override
	public String toString() {
		return (name == null ? "" : name) + (type == AxisType.category ? categorys.toString() : "");
	}
}
