/*
 * Builds two dashboard charts from node log records in kem_nodelog: a pie chart of record counts
 * per action type for a caller-supplied filter, and a three-line trend chart of daily trigger,
 * delivery and failure counts. The trend path runs drawChart, which builds the opdate filter and
 * loads the rows, then setHandlechartXaxisTick for the day labels and setHandleChartData, which
 * calls getTrendChartData once per line. Axis labels and per-day buckets both use the "MM.dd"
 * pattern over the same days+1 span ending at dateend, so series values line up with the
 * categories by position. The date helpers convert with the system default time zone.
 */
package kd.isc.kem.form.plugin.home.util;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.chart.XAlign;
import kd.bos.form.chart.YAlign;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;

/**
 * 自定义图表工具类
 */
public class KemCustomChartHelper {
    /**
     * Resource project key passed to every ResManager.loadKDString lookup in this class.
     */
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    /**
     * 按动作类型统计节点日志的饼图
     */
    public static void drawChart(PieChart pieChart, QFilter qFilter) {
        pieChart.clearData();
        pieChart.setShowTooltip(true);
        pieChart.setMargin(Position.right, "30px");
        pieChart.setMargin(Position.top, "30px");
        pieChart.setMargin(Position.bottom, "10px");
        pieChart.setMargin(Position.left, "20px");

        PieSeries series = pieChart.createPieSeries(ResManager.loadKDString("数量", "KemCustomChartHelper_0", ISC_KEM_FORMPLUGIN, new Object[0]));
        series.setRadius("50%");
        // Six slots, filled below in a fixed order that pairs each counter with its label and
        // color.
        ItemValue[] data = new ItemValue[6];
        Number restapi = 0;
        Number msg = 0;
        Number iscsf = 0;
        Number script = 0;
        Number webhook = 0;
        Number PBC = 0;
        // The matching row count is read first and the query call is sized from it plus a margin
        // of 1000.
        int count = LogORM.create().count("kem_nodelog", qFilter.toArray());
        List<DynamicObject> subs = LogORM.create().query("kem_nodelog", "id,nodetype,status,opdate,actiontypeid", qFilter.toArray(), count+1000, 0);
        if (null != subs && subs.size() >0 ){
            for (DynamicObject sub : subs) {
                String type = sub.getString("actiontypeid");
                // Each of six fixed action type ids bumps exactly one counter; rows with a null id
                // or any other id are not counted anywhere.
                if (null != type){
                    switch (type){
                        case "1747936013336003584":
                            restapi = restapi.intValue() + 1;
                            break;
                        case "1750762895362253824":
                            msg = msg.intValue() + 1;
                            break;
                        case "1748459576048512000":
                            iscsf = iscsf.intValue() + 1;
                            break;
                        case "1778927783993473024":
                            script = script.intValue() + 1;
                            break;
                        case "1807312232040634368":
                            webhook = webhook.intValue() + 1;
                            break;
                        case "1827503781483471872":
                            PBC = PBC.intValue() + 1;
                            break;
                    }
                }
            }
        }
        List<Number> numbers = new ArrayList<>();
        numbers.add(restapi);
        numbers.add(msg);
        numbers.add(iscsf);
        numbers.add(script);
        numbers.add(webhook);
        numbers.add(PBC);
        numbers = numbers.stream().sorted(Comparator.comparing(Number::floatValue)).collect(Collectors.toList());
        // Items are placed in a fixed order whatever the counts are, so a type with no rows still
        // appears with the value 0.
        data[0] = new ItemValue("WebAPI",restapi, "#40A9FF");
        data[1] = new ItemValue(ResManager.loadKDString("消息渠道", "KemCustomChartHelper_1", ISC_KEM_FORMPLUGIN, new Object[0]),msg, "#FFC53D");
        data[2] = new ItemValue(ResManager.loadKDString("流程服务", "KemCustomChartHelper_2", ISC_KEM_FORMPLUGIN, new Object[0]),iscsf, "#ffd52e");
        data[3] = new ItemValue(ResManager.loadKDString("脚本服务", "KemCustomChartHelper_3", ISC_KEM_FORMPLUGIN, new Object[0]),script, "#701df0");
        data[4] = new ItemValue("WebHook",webhook,"#73D13D");
        data[5] = new ItemValue("PBC",PBC,"#45DAD1");
        series.setData(data);
        series.setPropValue("selectedMode", "single");

        pieChart.setLegendVertical(true);
        pieChart.setLegendPropValue("itemHeight", 10);
        pieChart.setLegendPropValue("itemWidth", 10);
        pieChart.setLegendAlign(XAlign.right, YAlign.center);
        pieChart.setShowLegend(true);
    }


    /**
     * 触发/投递折线图
     */
    public static void drawChart(PointLineChart customchart, LocalDate datestart, LocalDate dateend, int type, int days) {
        QFilter qFilter = null;
        // With both bounds given, the filter runs from midnight of datestart to midnight after
        // dateend, so records made during dateend itself are included.
        if (null != datestart && null != dateend){
            qFilter = new QFilter("opdate", ">=", KemCustomChartHelper.localDateToDate(datestart));
            qFilter.and(new QFilter("opdate", "<=", KemCustomChartHelper.localDateToDate(dateend.plusDays(1))));
        }else {
            // Without both bounds the window is the 15 days before today through today, and
            // dateend is set to today so the axis ends today; the days argument alone still
            // decides how many labels are drawn.
            LocalDate now = LocalDate.now();
            qFilter = new QFilter("opdate", ">=", KemCustomChartHelper.localDateToDate(now.plusDays(-15)));
            qFilter.and(new QFilter("opdate", "<=", KemCustomChartHelper.localDateToDate(now.plusDays(1))));
            dateend = now;
        }
        int count = LogORM.create().count("kem_nodelog", qFilter.toArray());
        List<DynamicObject> datas = LogORM.create().query("kem_nodelog", "id,nodetype,status,opdate", qFilter.toArray(), count+1000, 0);
        customchart.clearData();
        // The x axis is created before the y axis and the series, and both calls get the same days
        // and dateend so labels and values cover one span.
        setHandlechartXaxisTick(customchart,type,days,dateend);
        setHandleChartData(customchart,datas,type,days,dateend);
        customchart.setMargin(Position.right, "30px");
        customchart.setMargin(Position.top, "90px");
    }

    private static Axis setHandlechartXaxisTick(PointLineChart customchart, int type, int days,LocalDate dateend) {

        // Falls back to today only when dateend is null; drawChart always passes a non-null value.
        LocalDate date = LocalDate.now();
        if (null != dateend){
            date = dateend;
        }

        List<String> xDimensions = new ArrayList<String>(days);
        Axis xAxis = null;

        // 创建一个类目轴
        xAxis = customchart.createXAxis(ResManager.loadKDString("日", "KemCustomChartHelper_5", ISC_KEM_FORMPLUGIN, new Object[0]), AxisType.category);
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MM.dd");
        // Counts down from days to 0, giving days+1 labels oldest first; for example days=2 yields
        // labels for two days before dateend, one day before, and dateend.
        for (int i= days; i>=0; i--){
            xDimensions.add(date.minusDays(i).format(formatter) + "");
        }
        // 给X轴设置文本刻度值
        if (xAxis != null) {
            xAxis.setCategorys(xDimensions);
            Map<String, Object> axisTick = new HashMap<>();
            axisTick.put("interval", 0);
            axisTick.put("show", false);
            xAxis.setPropValue("axisTick", axisTick);
            setLineColor(xAxis,"#999999");
        }
        return xAxis;
    }

    private static void setHandleChartData(PointLineChart customchart,  List<DynamicObject> datas, int type ,int days, LocalDate dateend) {
        // 创建一个Y坐标轴
        Axis yAxis = customchart.createYAxis(ResManager.loadKDString("数量/次", "KemCustomChartHelper_6", ISC_KEM_FORMPLUGIN, new Object[0]), AxisType.value);

        Map<String, Object> axisTick = new HashMap<>();
        axisTick.put("show", false);
        yAxis.setPropValue("axisTick", axisTick);

        // 创建折线数据，数据按照顺序显示，这里创建了3条
        LineSeries triggerSeries = customchart.createSeries(ResManager.loadKDString("触发数", "KemCustomChartHelper_7", ISC_KEM_FORMPLUGIN, new Object[0]));
        triggerSeries.setItemColor("#45DAD1");
        // 获取第一条折现的数据
        Double[] triggerData = getTrendChartData(datas, 1,days,dateend);
        triggerSeries.setData(triggerData);

        LineSeries sendSeries = customchart.createSeries(ResManager.loadKDString("投递数", "KemCustomChartHelper_8", ISC_KEM_FORMPLUGIN, new Object[0]));
        Double[] sendData = getTrendChartData(datas, 4,days,dateend);
        sendSeries.setItemColor("#40A9FF");
        sendSeries.setData(sendData);

        LineSeries failSeries = customchart.createSeries(ResManager.loadKDString("失败数", "KemCustomChartHelper_9", ISC_KEM_FORMPLUGIN, new Object[0]));
        Double[] failData = getTrendChartData(datas, 0,days,dateend);
        failSeries.setItemColor("#f90d58");

        failSeries.setData(failData);

        Map<String, Object> splitLine = new HashMap<>();
        Map<String, Object> lineStyle = new HashMap<>();
        lineStyle.put("type", "dotted");
        lineStyle.put("color", "#E2E2E2");
        splitLine.put("lineStyle", lineStyle);
        yAxis.setPropValue("splitLine", splitLine);
        setLineColor(yAxis,"#999999");

        customchart.setShowLegend(true);
        customchart.setLegendAlign(XAlign.center, YAlign.top);
        customchart.setShowTooltip(true);
        customchart.setLegendVertical(false);

        customchart.setLegendPropValue("padding", new int[]{10,100,0,0});
        customchart.bindData(null);
    }

    private static Double[] getTrendChartData(List<DynamicObject> collection, int type,int days,LocalDate dateend) {
        // 有序map
        Map<String, Double> dataMap = new LinkedHashMap<>();
        Map<String, List<DynamicObject>> groupByNodetypeMap = null;
        if (collection != null){
            // Rows are grouped by their nodetype string so each line picks its own group.
            groupByNodetypeMap = collection.stream().collect(Collectors.groupingBy(it -> it.getString("nodetype")));
        }
        List<DynamicObject> datas = null;
        if (null != groupByNodetypeMap && groupByNodetypeMap.size()>0 ){
            if (type == 1){
                datas = groupByNodetypeMap.get("1");
            }else if(type == 4){
                datas = groupByNodetypeMap.get("4");
            }else{
                List<DynamicObject> datas4 = groupByNodetypeMap.get("4");
                if (null != datas4){
                    // Failures are the nodetype "4" rows with status "0"; if no nodetype "4" group
                    // exists, datas stays null and the line is all zeros.
                    datas = datas4.stream().filter(a -> a.getString("status").equals("0")).collect(Collectors.toList());
                }
            }
            // Seeds every day of the window with 0.0 in axis order, so days without records still
            // yield a point.
            setXYaxis(dataMap, type,days,dateend);
            if (null != groupByNodetypeMap && groupByNodetypeMap.size() > 0){
                if (datas != null){
                    // Each selected row is reduced to its opdate day label and labels are tallied
                    // by merging duplicates with a sum.
                    String finalTimeForMat = getTimeFormatByType(type);
                    // 使用toMap()方法进行分组和统计
                    Map<String, Integer> countMap = datas.stream()
                            .map(it -> convertToStr(finalTimeForMat, it.getDate("opdate")))
                            .collect(Collectors.toList())
                            .stream()
                            .collect(Collectors.toMap(key -> key, value -> 1, (value1, value2) -> value1 + value2));
                    // Only days already seeded are overwritten, so dates outside the window are
                    // dropped; for example three rows on dateend give 3.0 in the last slot and 0.0
                    // elsewhere.
                    for (Map.Entry<String, Integer> entry : countMap.entrySet()) {
                        if (dataMap.containsKey(entry.getKey())){
                            dataMap.put(entry.getKey(),entry.getValue().doubleValue());
                        }
                    }
                }
            }
            // The LinkedHashMap keeps insertion order, so the array runs oldest day to dateend
            // like the x axis categories.
            Collection<Double> datasColl = dataMap.values();
            return datasColl.toArray(new Double[datasColl.size()]);
        }else {
            // An empty or null row list gives an empty array, so every line has no points rather
            // than zeros.
            return new Double[]{};
        }

    }


    /**
     * Writes axisLine.lineStyle.color as nested maps, overwriting any axisLine settings already on
     * the axis.
     */
    private static void setLineColor(Axis axis, String color) {
        // 设置坐标轴线的颜色
        Map<String, Object> axisLineMap = new HashMap<>();
        Map<String, Object> lineStyleMap = new HashMap<>();
        lineStyleMap.put("color", color);
        axisLineMap.put("lineStyle", lineStyleMap);
        axis.setPropValue("axisLine", axisLineMap);
    }

    private static void setXYaxis(Map<String, Double> dataMap, int type, int days, LocalDate dateend) {
        String timeForMat = null;
        List<String> list = new LinkedList<String>();
        timeForMat = "MM.dd";
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern(timeForMat);
        // Builds the same days+1 "MM.dd" labels as the x axis so the map keys match the category
        // names.
        for (int i= days; i>=0; i--){
            list.add(dateend.minusDays(i).format(formatter) + "");
        }
        for (String day : list) {
            dataMap.put(day,0.0);
        }
    }

    /**
     * Returns the same pattern for every type, which keeps counted keys equal to the seeded day
     * keys.
     */
    private static String getTimeFormatByType(int type) {
        return "MM.dd";
    }

    public static String convertToStr (String format, Date date){
        // A fresh SimpleDateFormat is built per call, so no formatter state is shared between
        // callers.
        SimpleDateFormat simpleDateFormat =new SimpleDateFormat(format);
        return simpleDateFormat.format(date);
    }

    public static LocalDate dateToLocalDate(Date date){
        Instant instant = date.toInstant();
        // Uses the JVM default zone, so the resulting day depends on the server's time zone
        // setting.
        ZoneId zoneId = ZoneId.systemDefault();
        return instant.atZone(zoneId).toLocalDate();
    }

    public static Date localDateToDate(LocalDate date){
        ZoneId zone = ZoneId.systemDefault();
        // Converts to midnight at the start of the given day in the default zone, which the opdate
        // filters rely on for whole-day bounds.
        Instant instant = date.atStartOfDay().atZone(zone).toInstant();
        return Date.from(instant);
    }
}
