/*
 * Backs the open-event log list: it gates the page behind a gray-feature license check, opens a
 * log's detail page on hyperlink click, and re-pushes selected logs to their subscription targets.
 * Re-pushing takes three steps: the "reexcute_target" operation must succeed, the user must
 * confirm, and then confirmCallBack runs retryTargets. For each log, retryTargets takes the
 * payload from that log's node log of type "1" and finds the target entries of the log's
 * subscription in status "B". It calls SubscriberManager.retryTarget once per target entry, totals
 * successes and failures into one message, and refreshes the list.
 */
package kd.isc.kem.form.plugin.open.log;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.KemLicenseUtil;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.NodeOutput;

 public class KemOpenLogListPlugin extends AbstractListPlugin {

     //全局对象
     private static final Log LOGGER = LogFactory.getLog(KemOpenLogListPlugin.class);

     /**
      * Key of the custom parameter that carries the selected log's primary key to the detail form.
      */
     private static final String	ID	= "Id";

     private static final String	KEY_OPDATE	= "opdate";

     private static final String	KEY_STATUS	= "status";

     private static final String	ISC_KEM_FORMPLUGIN	= "isc-kem-formplugin";
     //插件变量
     private static final String KEY_ID = "id";

     private static final String KEY_SUBID = "subid";

     private static final String KEY_NODETYPE = "nodetype";

     private static final String KEY_LOGID = "logid";

     private static final String FEATURE_NUMBER = "KemOpenEvent";
     //方法：注册用户事件

     @Override
     public void registerListener(EventObject e) {
         super.registerListener(e);
     }

     @Override
     public void afterCreateNewData(EventObject e) {
         super.afterCreateNewData(e);
         //开放事件灰度
         if (KemLicenseUtil.isEnableOpenEventGrayLicense()) {
             // A failed license check is caught and shown as a tip plus an apply form, so the list
             // still opens rather than failing.
             try {
                 GrayFeatureUtil.checkLicenseState(FEATURE_NUMBER);
             } catch (IscBizException ex) {
                 this.getView().showTipNotification(ex.getLocalizedMessage());
                 //校验授权,提示和申请模板
                 GrayFeatureUtil.showApplyFormWhenNoLicense(this, FEATURE_NUMBER,
                         ResManager.loadKDString("开放事件", "KemOpenEventListPlugin_0", ISC_KEM_FORMPLUGIN),
                         ResManager.loadKDString("开放事件灰度特性申请", "KemOpenEventListPlugin_1", ISC_KEM_FORMPLUGIN));
             }
         }
     }

     //方法：注册控件事件

     @Override
     public void beforeShowBill(BeforeShowBillFormEvent e) {
         super.beforeShowBill(e);

     }

     public void billListHyperLinkClick(HyperLinkClickArgs args) {
         // Cancelling stops the list's default bill-opening behaviour, so only the custom detail
         // tab opens.
         args.setCancel(true);
         showLogDetail();
    }
     //方法：注册公共操作事件

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The confirmation is shown only after the operation itself reports success; its callback
        // id must match the one checked in confirmCallBack.
        if (args.getOperateKey().equals("reexcute_target") && args.getOperationResult().isSuccess()) {
            this.getView()
                    .showConfirm(
                            ResManager.loadKDString("您正在重新推送所选记录，请确认操作无误。", "KemOpenLogListPlugin_0",
                                    "isc-kem-formplugin"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener("reexcute_target"));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a "Yes" result triggers the retry; cancelling or closing the box does nothing.
        if (evt.getCallBackId().equals("reexcute_target") && evt.getResultValue().equals("Yes")) {
            this.retryTargets();
        }
    }


    // 方法：普通私有方法
    private void showLogDetail() {
        Map<String, Object> params = new HashMap<>();
        ListView view = (ListView) this.getView();
        // Uses the row under the clicked link, not the checked rows.
        params.put(ID, view.getCurrentSelectedRowInfo().getPrimaryKeyValue());

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("kem_log_open_detail");
        showParameter.setCustomParams(params);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(showParameter);
    }

    private void retryTargets() {
        ListSelectedRowCollection coll = this.getSelectedRows();
        // The page size equals the selection count and the start is 0, so every selected log is
        // fetched in a single page.
        DynamicObjectCollection logs = LogORM.create().query("kem_log", "id,subid,status",
                new QFilter(KEY_ID, "in", coll.getPrimaryKeyValues()).toArray(), coll.size(), 0);
        for (DynamicObject log : logs) {
            // Every selected log is checked before any retry starts; one log with a status other
            // than "0" aborts the whole batch, and the tip says only failed records can be
            // retried.
            if (!(log.get(KEY_STATUS).equals("0"))) {
                getView().showTipNotification(ResManager.loadKDString("状态为失败才可以重试。", "KemOpenLogDetailPlugin_0",
                        "isc-kem-formplugin"));
                return;
            }
        }
        int successcnt = 0;
        int failcnt = 0;
        for (DynamicObject log : logs) {
            // Loads up to 2000 node logs of the current log, filtered by its id.
            DynamicObjectCollection nodelogs = LogORM.create().query("kem_nodelog",
                    "logid,input_tag,nodetype,output_tag", new QFilter(KEY_LOGID, "=", log.get(KEY_ID)).toArray(), 2000, 0);
            // Stays an empty string when no node log has type "1"; if several do, the last one
            // read wins.
            String paramData = "";
            for (DynamicObject nodelog : nodelogs) {
                if (nodelog.getString(KEY_NODETYPE).equals("1")) {
                    paramData = nodelog.getString("output_tag");
                }
            }
            // Selecting target_entry.id yields one row per target entry of the log's subscription,
            // limited to subscriptions in status "B".
            DynamicObjectCollection subs = QueryServiceHelper.query("kem_subscribe", "id,target_entry.id",
                    new QFilter("id", "=", log.get(KEY_SUBID)).and(new QFilter("status", "=", "B")).toArray());
            // A log with no matching subscription adds exactly one to failcnt, whatever its target
            // count.
            if (null != subs && subs.size() > 0) {
                for (DynamicObject sub : subs) {
                    long targetId = sub.getLong("target_entry.id");
                    Long subId = sub.getLong("id");
                    // The log's own id is passed as the subscription instance id.
                    Long subInstanceId = log.getLong("id");
                    // The payload is parsed inside the try block, so a parse failure is counted in
                    // failcnt and the other rows are still retried.
                    try {
                        NodeOutput sourceNodeOutput = JacksonUtil.readValue(paramData, NodeOutput.class);
                        SubscriberManager.retryTarget(subInstanceId, subId, sourceNodeOutput, targetId, 0);
                        successcnt++;
                    } catch (Exception e) {
                        LOGGER.warn(e);
                        failcnt++;
                    }
                }
            } else {
                getView().showTipNotification(
                        ResManager.loadKDString("执行失败，该订阅可能未启用或已被删除。", "KemLogDetailFormPlugin_8", "isc-kem-formplugin"));
                failcnt++;
            }
        }
        // Example: two logs, the first with 2 targets that succeed and the second with no active
        // subscription, give successcnt 2 and failcnt 1, so the tip reports 2 succeeded and 1
        // failed.
        if (failcnt == 0) {
            getView().showSuccessNotification(
                    ResManager.loadKDString("执行成功。", "KemLogDetailFormPlugin_6", "isc-kem-formplugin"));
        } else {
            getView().showTipNotification(String
                    .format(ResManager.loadKDString("存在失败。成功%1s条，失败%2s条。", "KemLogListPlugin_2", "isc-kem-formplugin"),
                            successcnt, failcnt));
        }
        // Reloads the list so the statuses changed by the retries become visible.
        getView().invokeOperation("refresh");
    }

}
