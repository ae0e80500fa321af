// Stand-in for the host platform's side of a chart.
package kd.bos.form.chart;

public enum Position {
	top, bottom, left, right
}
