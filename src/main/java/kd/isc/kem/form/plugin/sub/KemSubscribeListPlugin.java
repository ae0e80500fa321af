/*
 * Controls the subscription list: it checks the KEM feature licence, can narrow the list to one
 * founder, opens log and history lists for a single selected row, and guards submit, unsubmit and
 * delete. When the "subid" custom parameter is present, filterContainerInit and setFilter both use
 * it as the founderid restriction. beforeDoOperation loads the selected subscriptions from cache
 * and cancels operations that break the rules. After a successful delete, submit or unsubmit,
 * afterDoOperation clears the event service cache so the changed subscriptions take effect.
 */
package kd.isc.kem.form.plugin.sub;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.Delete;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.UnSubmit;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.kem.core.event.KemEventFactory;

public class KemSubscribeListPlugin extends AbstractListPlugin {

    private static final Log LOGGER = LogFactory.getLog(KemSubscribeListPlugin.class);
    private static final String FORM_KEM_SUBSCRIBE_INH = "kem_subscribe_inh";
    private static final String FORM_KEM_LOG = "kem_log";
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
    private static final String FEATURE_NUMBER = "KEM";


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            // Without a licence this throws IscBizException; the list still opens, with a notice
            // and the apply form.
            GrayFeatureUtil.checkLicenseState(FEATURE_NUMBER);
        } catch (IscBizException ex) {
            this.getView().showTipNotification(ex.getLocalizedMessage());
            GrayFeatureUtil.showApplyFormWhenNoLicense(this, FEATURE_NUMBER,
                ResManager.loadKDString("事件网格", "KemEventListPlugin_10", ISC_KEM_FORMPLUGIN, new Object[0]),
                ResManager.loadKDString("事件网格灰度特性申请", "KemEventListPlugin_11", ISC_KEM_FORMPLUGIN, new Object[0]));
        }
    }

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        Object subid = this.getView().getFormShowParameter().getCustomParam("subid");
        if (null != subid) {
            // The founderid fast filter gets subid as its default value, so the filter panel shows
            // the same restriction that setFilter applies to the query.
            for (FilterColumn col : args.getFastFilterColumns()) {
                if (col.getFieldName().equals("founderid")) {
                    col.setDefaultValue(subid.toString());
                }
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        Object subid = this.getView().getFormShowParameter().getCustomParam("subid");
        if (null != subid) {
            // This is appended to the list query, so only rows whose founderid equals subid are
            // loaded.
            e.getQFilters().add(new QFilter("founderid", "=", subid));
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        // An existing record with bill status value 4 opens in the "kem_subscribe_inh" form; new
        // records (no pk) keep the default form.
        if (null != e.getParameter().getPkId() && e.getParameter().getBillStatusValue().intValue() == 4) {
            e.getParameter().setFormId("kem_subscribe_inh");
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (evt.getItemKey().equals("kem_log") || evt.getItemKey().equals("hisversion")) {
            Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
            // With no selection, the click is cancelled. With more than one row, only a tip is
            // shown and the click goes ahead, but itemClick then does nothing because it needs
            // exactly one selected row.
            if (pks.length <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择要执行的数据。", "KemEventListPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
            } else if (pks.length > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请勾选单条记录。",
                    "KemSubscribeListPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]));
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
        if (evt.getItemKey().equals("kem_log")) {
            if (pks.length == 1) {
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("kem_log");
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // The page id is the list page id followed by the primary key, so reopening the
                // log for the same record reuses its tab.
                showParameter.setPageId(this.getView().getPageId() + pks[0]);
                // The selected row's number is passed as subid.
                showParameter.setCustomParam("subid", this.getSelectedRows().get(0).getNumber());
                this.getView().showForm(showParameter);
            }
        } else if (evt.getItemKey().equals("hisversion") && pks.length == 1) {
            DynamicObject sub = BusinessDataServiceHelper.loadSingleFromCache(
                this.getSelectedRows().get(0).getPrimaryKeyValue(), "kem_subscribe");
            // A subscription with no founderid has no history. Otherwise the history list opens
            // with the founderid as its subid.
            if (sub.get("founderid") == null) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("暂无历史数据。", "KemSubscribeListPlugin_4", ISC_KEM_FORMPLUGIN, new Object[0]));
                return;
            }
            ListShowParameter showParameter = new ListShowParameter();
            showParameter.setBillFormId("kem_subscribe_his");
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setPageId(this.getView().getPageId() + pks[0]);
            showParameter.setCustomParam("subid", sub.get("founderid"));
            this.getView().showForm(showParameter);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof Submit || args.getSource() instanceof UnSubmit) {
            // More than one selected row cancels the operation. Exactly one row goes through the
            // checks below. With no selection, the operation is not checked here.
            if (args.getListSelectedData().size() > 1) {
                this.getView().showTipNotification(ResManager.loadKDString("请勾选单条记录。",
                    "KemSubscribeListPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]));
                args.setCancel(true);
            } else if (args.getListSelectedData().size() == 1) {
                Object pk = args.getListSelectedData().get(0).getPrimaryKeyValue();
                DynamicObject sub = BusinessDataServiceHelper.loadSingleFromCache(pk, "kem_subscribe");
                // Only records whose srcsubtype is null or "0" may be submitted or unsubmitted.
                if (null != sub.getString("srcsubtype") && !sub.getString("srcsubtype").equals("0")) {
                    if (args.getSource() instanceof Submit) {
                        this.getView().showTipNotification(ResManager.loadKDString("非手工创建的订阅数据，不允许发布。",
                            "KemSubscribeListPlugin_0", ISC_KEM_FORMPLUGIN, new Object[0]));
                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("非手工创建的订阅数据，不允许撤销。",
                            "KemSubscribeListPlugin_2", ISC_KEM_FORMPLUGIN, new Object[0]));
                    }
                    args.setCancel(true);
                    return;
                }
                // A subscription with no target_entry rows cannot be submitted or unsubmitted.
                if (sub.getDynamicObjectCollection("target_entry").size() <= 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请至少维护一个事件目标。",
                        "KemSubscribeBasePlugin_9", "isc-kem-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
                // For trigger type "1", a linked event whose enable flag is "0" blocks the
                // operation. There is no return here, so the status checks below may add a second
                // tip.
                if (sub.get("triggertype").equals("1") && null != sub.get("eventid")) {
                    DynamicObject event = sub.getDynamicObject("eventid");
                    if (event.getString("enable").equals("0")) {
                        this.getView().showTipNotification(ResManager.loadKDString("订阅的事件为禁用状态，请先启用事件再发布订阅。",
                            "KemEventBasePlugin_12", ISC_KEM_FORMPLUGIN, new Object[0]));
                        args.setCancel(true);
                    }
                }
                // Submit is refused when the status is "B", and unsubmit is refused when it is
                // "A".
                if (args.getSource() instanceof Submit && sub.getString("status").equals("B")) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据状态必须是草稿才能发布。",
                        "KemSubscribeListPlugin_5", ISC_KEM_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                } else if (args.getSource() instanceof UnSubmit && sub.getString("status").equals("A")) {
                    this.getView().showTipNotification(ResManager.loadKDString("数据状态必须是已发布才能撤销。",
                        "KemSubscribeListPlugin_6", ISC_KEM_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                }
            }
        } else if (args.getSource() instanceof Delete) {
            Object[] pks = args.getListSelectedData().getPrimaryKeyValues();
            // For delete, every selected record is loaded. The first non-manual one cancels the
            // whole delete, even if the others are manual.
            Map<Object, DynamicObject> subs = BusinessDataServiceHelper.loadFromCache(pks, "kem_subscribe");
            for (DynamicObject sub : subs.values()) {
                if (null != sub.getString("srcsubtype") && !sub.getString("srcsubtype").equals("0")) {
                    this.getView().showTipNotification(ResManager.loadKDString("非手工创建的订阅数据，不允许删除。",
                        "KemSubscribeListPlugin_3", ISC_KEM_FORMPLUGIN, new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if (key.equals("delete") || key.equals("submit") || key.equals("unsubmit")) {
            // On failure the operation's message is shown and the cache is left as it is.
            if (!args.getOperationResult().isSuccess()) {
                this.getView().showMessage(String.format(
                    ResManager.loadKDString("存在失败。错误信息:\r\n %s",
                        "KemSubscribeBasePlugin_12", ISC_KEM_FORMPLUGIN, new Object[0]),
                    args.getOperationResult().getMessage()));
                return;
            }
            // After a successful delete, submit or unsubmit, the event service cache is cleared.
            KemEventFactory.getEventService().clearCache();
        }
    }
}
