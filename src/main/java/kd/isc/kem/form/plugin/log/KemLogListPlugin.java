/*
 * Drives the subscription log list. It narrows rows to a subscription passed in as the subid
 * custom parameter, opens the detail form or the read-only bill for a selected row, and retries
 * failed runs. A retry reads status and subscription for the checked logs and fetches output_tag
 * from their node logs of node type 1. It parses that output as a NodeOutput, hands it with the
 * subscription id to SubscriberManager.retrySub, then reports counts and refreshes. The static
 * showLogDetail is shared with the message queue list.
 */
package kd.isc.kem.form.plugin.log;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.plugin.logbill.LogBillListPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ConfigurationUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.NodeOutput;

public class KemLogListPlugin extends LogBillListPlugin {

    private static final Log LOG = LogFactory.getLog(KemLogListPlugin.class);

    /**
     * Custom parameter key under which showLogDetail passes the log id to the detail form.
     */
    public static final String ID = "Id";

    private static final String KEY_ID = "id";

    private static final String KEY_SUBID = "subid";
    private static final String KEY_LOGID = "logid";
    private static final String KEY_NODETYPE = "nodetype";
    private static final String KEY_OUTPUT_TAG = "output_tag";
    private static final String KEY_ISDEFAULT = "isDefault";
    private static final String KEY_OPDATE = "opdate";

    private static final String BTN_LOG_DETAIL = "log_detail";
    private static final String BTN_SHOWLOG = "showlog";
    private static final String BTN_REEXCUTE = "reexcute";

    public static final String FORM_KEM_LOG_DETAIL = "kem_log_detail";
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // Every bill opened from the list carries isDefault, since without it KemLogFormPlugin
        // cancels the open.
        e.getParameter().setCustomParam(KEY_ISDEFAULT, 0);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The opdesc column is hidden only when env.type is exactly prod; a missing setting leaves
        // it visible.
        if ("prod".equals(ConfigurationUtil.getString("env.type"))) {
            getView().setVisible(Boolean.FALSE, new String[]{"opdesc"});
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        // Pre-fills the subnumber fast filter with the passed subscription so the filter panel
        // matches what setFilter applies.
        Object subid = getView().getFormShowParameter().getCustomParam(KEY_SUBID);
        if (null != subid) {
            for (FilterColumn col : args.getFastFilterColumns()) {
                if (col.getFieldName().equals("subnumber")) {
                    col.setDefaultValue(subid.toString());
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object subid = getView().getFormShowParameter().getCustomParam(KEY_SUBID);
        if (null != subid) {
            // When subid was passed, the subnumber restriction is added on every query, on top of
            // the filters the base class built.
            e.getQFilters().add(new QFilter("subnumber", "ftlike", subid));
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals(BTN_LOG_DETAIL)) {
            // Any non-empty selection is enough, but only the current selected row is opened.
            if (getSelectedRows().size() > 0) {
                showLogDetail();
            } else {
                getView().showTipNotification(ResManager.loadKDString("请勾选一条数据。", "KemLogListPlugin_0", "isc-kem-formplugin",
                        new Object[0]));
            }
        } else if (evt.getItemKey().equals(BTN_SHOWLOG)) {
            // The bill view needs exactly one checked row; two or more get the same tip as none.
            if (getSelectedRows().size() == 1) {
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("kem_log");
                ListView view = (ListView) getView();
                showParameter.setPkId(view.getCurrentSelectedRowInfo().getPrimaryKeyValue());
                showParameter.setCustomParam(KEY_ISDEFAULT, 0);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setBillStatus(BillOperationStatus.VIEW);
                getView().showForm(showParameter);
            } else {
                getView().showTipNotification(ResManager.loadKDString("请勾选一条数据。", "KemLogListPlugin_0", "isc-kem-formplugin",
                        new Object[0]));
            }
        } else if (evt.getItemKey().equals(BTN_REEXCUTE)) {
            if (getSelectedRows().size() > 0) {
                retrySub();
            } else {
                getView().showTipNotification(ResManager.loadKDString("请勾选一条数据。", "KemLogListPlugin_0", "isc-kem-formplugin",
                        new Object[0]));
            }
        }
    }

    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        //判断是否来自于日志打开页面流程 如果是，不阻断超链接点击！
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        // Lists opened for kem_log_open keep the default link behaviour; the null check covers
        // lists with no bill form id.
        if (showParameter.getBillFormId() != null && showParameter.getBillFormId().equals("kem_log_open")) {
            return;
        }

        // Only opdate and id links are redirected to the detail form; other linked fields keep
        // default handling.
        if (args.getFieldName().equals(KEY_OPDATE) || args.getFieldName().equals(KEY_ID)) {
            args.setCancel(true);
            showLogDetail();
        }
    }

    private void showLogDetail() {
        ListView view = (ListView) getView();
        showLogDetail(getView(), view.getCurrentSelectedRowInfo().getPrimaryKeyValue());
    }

    //公共方法，日志列表和消息队列列表都用它打开日志详情
    public static void showLogDetail(IFormView view, Object id) {
        // A null id, as from a queue row with no sub-instance, opens nothing and shows no message.
        if (id == null) {
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put(ID, id);

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORM_KEM_LOG_DETAIL);
        showParameter.setCustomParams(params);
        // Page id joins the caller's page id and the log id, e.g. page P and id 42 give P42, so
        // details of different logs get different page ids.
        showParameter.setPageId(view.getPageId() + id);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(showParameter);
    }

    private void retrySub() {
        // Retry works on every checked row, not just the current one.
        ListSelectedRowCollection coll = getSelectedRows();
        //判断状态是否是失败，只有状态为失败才能重发
        DynamicObjectCollection logs = LogORM.create().query("kem_log", "id,subid,status",
                new QFilter("id", "in", coll.getPrimaryKeyValues()).toArray(), coll.size(), 0);

        for (DynamicObject log : logs) {
            // Status 0 is what counts as failed here; one row in any other status aborts the whole
            // batch before anything is retried.
            if (!log.getString("status").equals("0")) {
                getView().showTipNotification(ResManager.loadKDString("状态为失败的数据才可以重试。", "KemLogListPlugin_3",
                        ISC_KEM_FORMPLUGIN, new Object[0]));
                return;
            }
        }

        // Maps each log id to its subscription id for building the retry keys below.
        Map<Object, Object> subMap = logs.stream().collect(Collectors.toMap(k -> k.get(KEY_ID), v -> v.get(KEY_SUBID)));

        //获取节点日志数据
        DynamicObjectCollection nodelogs = LogORM.create().query("kem_nodelog", KEY_LOGID + "," + KEY_OUTPUT_TAG, new QFilter(KEY_LOGID, "in", coll.getPrimaryKeyValues()).and(new QFilter(KEY_NODETYPE, "=", "1")).toArray(), coll.size(), 0);
        // Keys are logid_subid, e.g. log 42 with subscription 7 gives 42_7; a second nodetype 1
        // node log of the same log overwrites the first, so each log is retried at most once.
        Map<String, Object> map = new HashMap<>();
        for (DynamicObject nodelog : nodelogs) {
            Object logid = nodelog.get(KEY_LOGID);
            map.put(logid + "_" + subMap.get(logid), nodelog.getString(KEY_OUTPUT_TAG));
        }

        int successcnt = 0;
        int failcnt = 0;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Takes the second part of the composite key, which is the subscription id written in
            // the loop above.
            long subid = Long.parseLong(entry.getKey().split("_")[1]);
            // Each retry, the reading of its event output included, is isolated, so one failure is
            // counted and logged without stopping the rest of the batch.
            try {
                NodeOutput sourceNodeOutput = JacksonUtil.readValue(value.toString(), NodeOutput.class);
                SubscriberManager.retrySub(subid, sourceNodeOutput);
                successcnt ++;
            }catch (Exception e){
                LOG.warn(e);
                failcnt++;
            }
        }
        // If no node log matched, the map is empty, nothing is retried and failcnt stays 0, so
        // success is still reported.
        if (failcnt == 0){
            getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "KemLogDetailFormPlugin_6", ISC_KEM_FORMPLUGIN, new Object[0]));
        }else {
            // Success and failure counts are filled into the template in that order.
            getView().showTipNotification(String.format(ResManager.loadKDString("存在失败。成功%1s条，失败%2s条。", "KemLogListPlugin_2", ISC_KEM_FORMPLUGIN, new Object[0]), successcnt, failcnt));
        }
        getView().invokeOperation("refresh");
    }
}
