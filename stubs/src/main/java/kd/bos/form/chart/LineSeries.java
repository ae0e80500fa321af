// Stand-in for the host platform's line chart series: its values.
package kd.bos.form.chart;

import java.util.Arrays;

public class LineSeries {
	private final String name;
	private Double[] data = new Double[0];
	private String itemColor;

	public LineSeries(String name) {
		this.name = name;
	}

	public void setData(Double[] data) {
		this.data = data;
	}

	public Double[] getData() {
		return data;
	}

	public void setItemColor(String itemColor) {
		this.itemColor = itemColor;
	}

	@Override
	public String toString() {
		return name + " " + Arrays.toString(data);
	}
}
