// Stand-in for the host platform's pie chart series: its named values.
package kd.bos.form.chart;

import java.util.Arrays;

public class PieSeries {
	private final String name;
	private ItemValue[] data = new ItemValue[0];

	public PieSeries(String name) {
		this.name = name;
	}

	public void setData(ItemValue[] data) {
		this.data = data;
	}

	public ItemValue[] getData() {
		return data;
	}

	public void setPropValue(String prop, String value) {
	}

	public void setRadius(String radius) {
	}

	@Override
	public String toString() {
		return name + " " + Arrays.toString(data);
	}
}
