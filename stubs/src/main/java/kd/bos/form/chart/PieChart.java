// Stand-in for the host platform's pie chart control.
package kd.bos.form.chart;

public class PieChart extends Chart<PieSeries> {
	public PieSeries createPieSeries(String name) {
		PieSeries s = new PieSeries(name);
		series.add(s);
		return s;
	}

	public void refresh() {
	}
}
