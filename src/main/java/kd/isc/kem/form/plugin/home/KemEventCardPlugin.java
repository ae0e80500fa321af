/*
 * Draws a pie chart from node log records of node type "4" dated within a period picked in the
 * "time" field. The chart is redrawn when the form's new data is created and again after every
 * property change, so it always follows the current choice.
 */
package kd.isc.kem.form.plugin.home;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.PieChart;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.kem.form.plugin.home.util.KemCustomChartHelper;

public class KemEventCardPlugin extends AbstractFormPlugin
{
  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);
    drawChart();
  }

  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    drawChart();
  }

  /**
   * Builds the date filter from "time", hands it with the pie control to KemCustomChartHelper,
   * then refreshes the control so the new series shows.
   */
  private void drawChart() {
    String time = (String)getModel().getValue("time");
    LocalDateTime now = LocalDateTime.now();
    // time range: 1 day, 2 week, 3 month, 4 year, 5 no lower bound
    LocalDateTime start = null;
    // A value outside "1" to "4" leaves start null, so such values also drop the lower bound.
    if (time.equals("3")) {
      start = now.plusMonths(-1L);
    } else if (time.equals("2")) {
      start = now.plusWeeks(-1L);
    } else if (time.equals("1")) {
      start = now.plusDays(-1L);
    } else if (time.equals("4")) {
      start = now.plusYears(-1L);
    } else if (time.equals("5")) {
      start = null;
    }
    // Both bounds are strict; with "2" at 10:00, only records after 10:00 seven days ago and
    // before now match.
    QFilter qFilter = new QFilter("opdate", "<", Date.from(now.atZone(ZoneId.systemDefault()).toInstant()));
    if (start != null) qFilter.and(new QFilter("opdate", ">", Date.from(start.atZone(ZoneId.systemDefault()).toInstant())));
    qFilter.and(new QFilter("nodetype", "=", "4"));
    PieChart pieChart = getControl("piechartap");
    KemCustomChartHelper.drawChart(pieChart, qFilter);
    pieChart.refresh();
  }
}
