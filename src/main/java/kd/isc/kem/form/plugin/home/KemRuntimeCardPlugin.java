/*
 * Fills five labels with node log counts for the period picked in the "time" field: records of
 * node type "1", records of node type "4", and the type "4" records grouped by status. The labels
 * are rebuilt after data binding and after every property change. One date filter is shared by
 * both queries and is extended in place between them, so the order of the two queries matters.
 */
package kd.isc.kem.form.plugin.home;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

public class KemRuntimeCardPlugin extends AbstractFormPlugin
{
  public void afterBindData(EventObject e)
  {
    super.afterBindData(e);

    buildData();
  }

  public void propertyChanged(PropertyChangedArgs e) {
    super.propertyChanged(e);
    buildData();
  }

  private void buildData()
  {
    Label triggerLabel = getControl("num_event_trigger");
    Label sendLabel = getControl("num_event_send");
    Label successLabel = getControl("num_success_send");
    Label failLabel = getControl("num_fail_send");
    Label failureRateLabel = getControl("num_failure_rate");
    String time = (String)getModel().getValue("time");
    LocalDateTime now = LocalDateTime.now();
    // time range: 1 day, 2 week, 3 month, 4 year, 5 no lower bound
    LocalDateTime start = null;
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

    // Upper bound is now and lower bound, when present, is start, both exclusive.
    QFilter qFilter = new QFilter("opdate", "<", Date.from(now.atZone(ZoneId.systemDefault()).toInstant()));
    if (start != null) qFilter.and(new QFilter("opdate", ">", Date.from(start.atZone(ZoneId.systemDefault()).toInstant())));
    // The trigger count uses a separate filter that wraps the date filter, so the node type "1"
    // condition never reaches the later query.
    QFilter filter = new QFilter("nodetype", "=", "1");
    filter.and(qFilter);
    // Each query returns at most 100000 rows, so every count shown tops out at that number.
    DynamicObjectCollection coll = LogORM.create().query("kem_nodelog", "id,status", filter.toArray(), 100000, 0);
    triggerLabel.setText(coll.size()+"");
    // Adding node type "4" to qFilter only after the first query has run keeps the trigger count
    // unaffected.
    qFilter.and(new QFilter("nodetype", "=", "4"));
    DynamicObjectCollection nodecoll = LogORM.create().query("kem_nodelog", "id,status", qFilter.toArray(), 100000, 0);
    BigDecimal allDecimal = new BigDecimal(nodecoll.size());
    sendLabel.setText(allDecimal.toString());
    // Status "1" counts as success and "0" as failure; records with any other status count only
    // toward the sent total.
    Map<Object, List<DynamicObject>> nodeLogs = (Map)nodecoll.stream().collect(Collectors.groupingBy(it -> it.getString("status")));
    successLabel.setText(nodeLogs.get("1") == null ? "0" : nodeLogs.get("1").size() + "");
    int failNum = nodeLogs.get("0") == null ? 0 : nodeLogs.get("0").size();
    BigDecimal failDecimal = new BigDecimal(failNum);
    failLabel.setText(failDecimal.toString());
    // The rate is rounded to two decimals before scaling: 1 failure of 3 gives 0.33, shown as
    // 33.00. With no failures it shows "0", which also skips dividing by a zero total.
    String failureRate = failDecimal.compareTo(BigDecimal.ZERO) == 0 ? "0" : failDecimal.divide(allDecimal, 2, RoundingMode.HALF_UP).multiply(new BigDecimal("100")).toString();

    failureRateLabel.setText(failureRate);
  }
}
