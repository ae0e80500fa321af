// Stand-in for the host platform's chart control: its series and how its legend shows.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.form.control.Control;

public class Chart<S> extends Control {
	protected final List<S> series = new ArrayList<>();

	public List<S> getSeries() {
		return series;
	}

	public void clearData() {
		series.clear();
	}

	/**
	 * Empty here, so legend, margin and tooltip settings are dropped, unlike the platform chart,
	 * which draws them.
	 */
	public void setLegendAlign(XAlign x, YAlign y) {
	}

	public void setLegendPropValue(String prop, Object value) {
	}

	public void setLegendVertical(boolean vertical) {
	}

	public void setMargin(Position position, String value) {
	}

	public void setShowLegend(boolean show) {
	}

	public void setShowTooltip(boolean show) {
	}

	@Override
	public String describe() {
		return series.isEmpty() ? null : series.stream().map(String::valueOf).collect(Collectors.joining("; "));
	}
}
