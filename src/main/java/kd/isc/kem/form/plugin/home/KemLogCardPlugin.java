/*
 * Draws a point-line chart over a date range held in the "datestart" and "dateend" fields,
 * checking the range on each redraw. On new data the range defaults to the last 14 days; any
 * property change redraws. A missing, future or too-long range shows a tip where needed and falls
 * back to the default chart arguments (null dates, 7, 14).
 */
package kd.isc.kem.form.plugin.home;

import java.time.LocalDate;
import java.util.Date;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.kem.form.plugin.home.util.KemCustomChartHelper;

public class KemLogCardPlugin extends AbstractFormPlugin
{
  private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

  public void afterCreateNewData(EventObject e)
  {
    super.afterCreateNewData(e);

    LocalDate localDate = LocalDate.now();

    // The end is the current moment and the start is 14 calendar days back, so the default span is
    // exactly 14 days and passes the length check.
    getModel().setValue("dateend", new Date());
    getModel().setValue("datestart", KemCustomChartHelper.localDateToDate(localDate.minusDays(14L)));

    drawChart();
  }

  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    drawChart();
  }

  private void drawChart() {
    PointLineChart customchart = getControl("pointlinechartap");
    Date date_start = (Date)getModel().getValue("datestart");
    Date date_end = (Date)getModel().getValue("dateend");

   LocalDate localDate = LocalDate.now();

    // A cleared date field does not raise an error or tip; the chart is drawn with null dates and
    // 14 days.
    if ((null==date_start)||(null==date_end)) {
      KemCustomChartHelper.drawChart(customchart, null, null, 7, 14);

    }
    else {
      LocalDate localDate_start = KemCustomChartHelper.dateToLocalDate(date_start);
      LocalDate localDate_end = KemCustomChartHelper.dateToLocalDate(date_end);
      // Counted in whole calendar days: the 1st to the 15th gives 14 and is drawn, the 1st to the
      // 16th gives 15 and is rejected.
      Long days = Long.valueOf(localDate_end.toEpochDay() - localDate_start.toEpochDay());
      if ((localDate_start.isAfter(localDate)) || (localDate_end.isAfter(localDate))) {
        getView().showTipNotification(ResManager.loadKDString("请选择当前日期之前日期", "KemLogCardPlugin_0", "isc-kem-formplugin", new Object[0]));
        KemCustomChartHelper.drawChart(customchart, null, null, 7, 14);
      }
      else if (days.longValue() > 14L) {
        getView().showTipNotification(ResManager.loadKDString("请选择少于15日", "KemLogCardPlugin_1", "isc-kem-formplugin", new Object[0]));
        KemCustomChartHelper.drawChart(customchart, null, null, 7, 14);
      } else {
        // days is at most 14 here, so parsing it as int is within range.
        KemCustomChartHelper.drawChart(customchart, localDate_start, localDate_end, 7, Integer.parseInt(String.valueOf(days)));
      }
    }
  }
}
