// Stand-in for the host platform's point-and-line chart control: its axes and series.
package kd.bos.form.chart;

import kd.bos.form.BindingContext;

public class PointLineChart extends Chart<LineSeries> {
	private Axis xAxis;

	public LineSeries createSeries(String name) {
		LineSeries s = new LineSeries(name);
		series.add(s);
		return s;
	}

	public Axis createXAxis(String name, AxisType type) {
		xAxis = new Axis(name, type);
		return xAxis;
	}

	/**
	 * The stub keeps no y axis, though the platform chart does.
	 */
	public Axis createYAxis(String name, AxisType type) {
		return new Axis(name, type);
	}

	public void bindData(BindingContext context) {
	}

	@Override
	public String describe() {
		String s = super.describe();
		return s == null || xAxis == null ? s : "x " + xAxis + "; " + s;
	}
}
