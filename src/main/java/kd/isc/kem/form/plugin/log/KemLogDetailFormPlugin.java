/*
 * Builds the detail page of one event log and handles manual retries from it. On creation,
 * dataBuilder reads the kem_log row and its kem_nodelog rows through LogORM and fills the event
 * card, the subscription card and one card per subscription target. buildDataForCustom then sends
 * a summary of those cards to the custom control. Clicking a card, either directly or through the
 * custom control's entryRowClick event, rewrites the shared title, time, status and code editors,
 * and for a target card lists each delivery attempt in the target_entry_t grid. The page cache
 * carries subid, sub_name, the trigger settings and the embedded target form's pageId between
 * requests. A retry goes from beforeDoOperation's confirmation to confirmCallBack, which calls
 * retryTarget, rebuilds the data and then invokes refresh.
 */
package kd.isc.kem.form.plugin.log;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.common.util.DataUtil;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.form.plugin.sub.KemSubscribeDetailPlugin;
import kd.isc.kem.form.util.FormOpener;
import kd.isc.kem.form.util.KemParamsBuildUtil;

/**
 * 事件日志详情插件
 * <p>
 * Detail page of one event log. It shows the event, subscription and target cards and each
 * target's delivery attempts, and allows manual retry.
 */
public class KemLogDetailFormPlugin extends AbstractFormPlugin implements RowClickEventListener {
    /**
     * Receives the exceptions thrown by retrySub and retryTarget, which are logged at warn level
     * rather than rethrown so the page can still show a tip.
     */
    private static final Log LOGGER = LogFactory.getLog(KemLogDetailFormPlugin.class);

    /**
     * Resource project name passed to every ResManager.loadKDString call in this class.
     */
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    // button key
    private static final String BTN_BOXCLOSE = "boxclose";
    private static final String BTN_BOXOPEN = "boxopen";
    /**
     * Key of the per-target retry button, shown only while a target card is selected.
     */
    private static final String BTN_REEX_TARGET = "reex_target";
    private static final String BTN_REFRESH_TARGET = "refresh_target";
    private static final String BTN_LOG = "log";
    private static final String BTN_REEXECUTE = "reexecute";

    // op key
    private static final String OP_DETAIL = "detail";
    private static final String OP_RETRY = "retry";
    private static final String OP_REFRESH = "refresh";

    /**
     * Name of the custom show parameter that holds the kem_log primary key; the same text is used
     * as the id field in the webapi filter and when reading a node log's id.
     */
    private static final String ID = "Id";

    // control key
    private static final String KEY_LOGID = "logid";
    private static final String KEY_NAME = "name";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_CLOSEFLEX = "closeflex";
    private static final String KEY_DATAFLEX = "dataflex";
    private static final String KEY_EVENT_TEXT_FLEX = "event_text_flex";
    private static final String KEY_SUB_TITLE_CON = "sub_title_con";
    private static final String KEY_NODETYPE = "nodetype";
    private static final String KEY_COST = "cost";
    private static final String KEY_EVNT_COST = "evnt_cost";
    private static final String KEY_EVNT_NAME = "evnt_name";
    private static final String KEY_EVENT_NAME = "event_name";
    private static final String KEY_EVENTNAME = "eventname";
    private static final String KEY_EVENTID = "eventid";
    private static final String KEY_DATASOURCENUMBER = "datasourcenumber";
    private static final String KEY_EVENT_TITLE = "event_title";
    private static final String KEY_TITLE = "title";
    private static final String KEY_EVNT_OPTIME = "evnt_optime";
    private static final String KEY_OPDATE = "opdate";
    private static final String KEY_EVNT_STATUS = "evnt_status";
    /**
     * Used three ways: as the status field of node logs and of the detail header, as the
     * subscription status field in the enabled check ("B"), and as the status key of each card
     * sent to the custom control.
     */
    private static final String KEY_STATUS = "status";
    private static final String KEY_SUBID = "subid";
    private static final String KEY_EVENT_ENTRY = "event_entry";
    private static final String KEY_SUB_ENTRY = "sub_entry";
    private static final String KEY_TARGET_ENTRY = "target_entry";
    private static final String KEY_TARGET_ENTRY_T = "target_entry_t";
    private static final String KEY_TARGET_ROW_FLEX = "target_row_flex";
    private static final String KEY_FIELDSETPANELAP = "fieldsetpanelap";
    private static final String KEY_CODE_OUTPUT = "code_output";
    private static final String KEY_CODE_INPUT = "code_input";
    private static final String KEY_CODE_MESSAGE = "code_message";
    private static final String KEY_TABAP = "tabap";
    private static final String KEY_TAB_MESSAGE = "tab_message";
    private static final String KEY_TOOLBARAP = "toolbarap";
    private static final String KEY_TAB_INPUT = "tab_input";
    private static final String KEY_TAB_OUTPUT = "tab_output";

    private static final String KEY_SUB_OPTIME = "sub_optime";
    private static final String KEY_SUB_COST = "sub_cost";
    private static final String KEY_SUB_STATUS = "sub_status";

    private static final String KEY_MESSAGE_TAG = "message_tag";
    private static final String KEY_INPUT_TAG = "input_tag";
    private static final String KEY_OUTPUT_TAG = "output_tag";
    private static final String KEY_RETRYTYPE = "retrytype";

    private static final String KEY_EVT_MESSAGE_TAG = "evt_message_tag";
    private static final String KEY_EVT_OUTPUT_TAG = "evt_output_tag";

    private static final String KEY_SUB_INPUT_TAG = "sub_input_tag";
    private static final String KEY_SUB_OUTPUT_TAG = "sub_output_tag";
    private static final String KEY_SUB_MESSAGE_TAG = "sub_message_tag";

    private static final String KEY_TAR_INPUT_TAG = "tar_input_tag";
    private static final String KEY_TAR_OUTPUT_TAG = "tar_output_tag";
    private static final String KEY_TAR_MESSAGE_TAG = "tar_message_tag";
    /**
     * Attempt-grid field holding the node log id that the detail operation opens.
     */
    private static final String KEY_TAR_NODELOGID = "tar_nodelogid";

    private static final String KEY_TAR_RETRYTYPE = "tar_retrytype";

    private static final String KEY_TAR_COUNT_R = "tar_count_r";
    private static final String KEY_TAR_APP_R = "tar_app_r";
    private static final String KEY_TAR_TYPE_R = "tar_type_r";
    private static final String KEY_TAR_DATA_R = "tar_data_r";
    private static final String KEY_TAR_STATUS_R = "tar_status_r";
    private static final String KEY_TAR_OPTIME_R = "tar_optime_r";
    private static final String KEY_TAR_COST_R = "tar_cost_r";

    private static final String KEY_TARGET_OPTIME = "target_optime";
    private static final String KEY_TARGET_COUNT = "target_count";
    private static final String KEY_TARGET_STATUS_R = "target_status_r";

    private static final String KEY_TARGETID = "targetid";

    private static final String KEY_NODEID = "nodeid";
    private static final String KEY_TAGET_TITLE = "taget_title";
    private static final String KEY_ACTIONNAME = "actionname";
    private static final String KEY_ACTIONID = "actionid";
    private static final String KEY_ACTIONTYPE = "actiontype";
    private static final String KEY_TARGET_TYPE = "target_type";
    private static final String KEY_TARGET_T_S = "target_t_s";
    private static final String KEY_RETRYSEQ = "retryseq";
    private static final String KEY_URL_PATH = "url_path";

    private static final String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";
    private static final String KEY_ACTIONDATASOURCEID = "actiondatasourceid";

    private static final String KEY_ACTIONNUMBER = "actionnumber";
    private static final String KEY_TARGET_FLEX = "target_flex";

    /**
     * Target card field holding the page id of the action config form embedded for that row, so
     * the same form page can be found again.
     */
    private static final String KEY_PAGECACHE = "pagecache";

    private static final String KEY_TRIGGERTYPE = "triggertype";
    private static final String KEY_TRIGGERTIMETYPE = "triggertimetype";
    private static final String KEY_TRIGGERPERIODUNIT = "triggerperiodunit";
    private static final String KEY_PERIOD = "period";
    private static final String KEY_TRIGGERPERIOD = "triggerperiod";

    /**
     * LAB and VAL are the label and value keys of each entry in a card's info list.
     */
    private static final String LAB = "lab";
    private static final String VAL = "val";

    private static final String FORM_KEM_SUBSCRIBE = "kem_subscribe";
    private static final String FORM_ISC_APIC_WEBAPI = "isc_apic_webapi";

    /**
     * Routes the four buttons to click, the three card entries and the attempt grid to
     * entryRowClick, and the toolbar items to itemClick.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        addClickListeners(
            BTN_BOXCLOSE,
            BTN_BOXOPEN,
            BTN_REEX_TARGET,
            BTN_REFRESH_TARGET);

        // Each card entry registers this plugin as its row click listener, so a click on any card
        // ends in entryRowClick, where the control key decides what to show.
        CardEntry evtEntry = this.getControl(KEY_EVENT_ENTRY);
        CardEntry subEntry = this.getControl(KEY_SUB_ENTRY);
        CardEntry tarEntry = this.getControl(KEY_TARGET_ENTRY);
        evtEntry.addRowClickListener(this);
        subEntry.addRowClickListener(this);
        tarEntry.addRowClickListener(this);

        // The attempt grid uses the same listener, so choosing an attempt row also goes through
        // entryRowClick.
        EntryGrid attemptGrid = this.getControl(KEY_TARGET_ENTRY_T);
        attemptGrid.addRowClickListener(this);

        addItemClickListeners(KEY_TOOLBARAP);
    }

    /**
     * The close and open buttons flip between the collapsed panel (closeflex) and the data panel
     * (dataflex), and always set the two to opposite visibility.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals(BTN_BOXCLOSE)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {KEY_CLOSEFLEX});
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_DATAFLEX});
        } else if (control.getKey().equals(BTN_BOXOPEN)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {KEY_CLOSEFLEX});
            this.getView().setVisible(Boolean.TRUE, new String[] {KEY_DATAFLEX});
        } else if (control.getKey().equals(BTN_REEX_TARGET)) {
        }
    }

    /**
     * dataBuilder must run before buildDataForCustom, because the card summary is read back from
     * the model fields that dataBuilder fills; "init" tells the custom control that this is the
     * first render.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        dataBuilder();
        buildDataForCustom("init");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        // Opens the kem_log form for the same log id that this page was opened with.
        if (evt.getItemKey().equals(BTN_LOG)) {
            FormOpener.showLogForm(this, "kem_log", null,
                this.getView().getFormShowParameter().getCustomParam(ID), "pageId_log_detail");
        } else if (evt.getItemKey().equals(BTN_REEXECUTE)) {
            // The subscription id comes from the page cache, where dataBuilder stored it. The
            // rerun goes ahead only if a kem_subscribe row with that id still exists with status
            // "B". Otherwise a tip is shown.
            Long subId = Long.valueOf(this.getPageCache().get(KEY_SUBID));

            if (QueryServiceHelper.exists(FORM_KEM_SUBSCRIBE, new QFilter("id", "=", subId)
                .and(new QFilter(KEY_STATUS, "=", "B")).toArray())) {
                // The subscription node's stored output is parsed back into a NodeOutput and
                // becomes the source that the whole subscription is rerun with.
                NodeOutput sourceNodeOutput =
                        JacksonUtil.readValue(getModel().getValue(KEY_SUB_OUTPUT_TAG).toString(),
                            NodeOutput.class);
                try {
                    SubscriberManager.retrySub(subId, sourceNodeOutput);
                    this.getView().showSuccessNotification(ResManager
                        .loadKDString("执行成功。", "KemLogDetailFormPlugin_6", ISC_KEM_FORMPLUGIN));
                } catch (Exception e) {
                    // On failure the exception is only logged and a generic tip is shown; the page
                    // data is not rebuilt on this path.
                    LOGGER.warn(e);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("执行失败。", "KemLogDetailFormPlugin_7", ISC_KEM_FORMPLUGIN));
                }
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("执行失败，该订阅可能未启用或已被删除。", "KemLogDetailFormPlugin_8", ISC_KEM_FORMPLUGIN));
            }
        }
    }

    /**
     * The input tab is activated first for every card. The event card then switches to the output
     * tab, because clickEventCard hides the input tab.
     */
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        // All four registered controls are cast to EntryGrid and told apart only by their key.
        EntryGrid entry = (EntryGrid) evt.getSource();

        Tab tab = this.getControl("tabap");
        tab.activeTab(KEY_TAB_INPUT);

        if (entry.getKey().equals(KEY_EVENT_ENTRY)) {
            clickEventCard();
            tab.activeTab(KEY_TAB_OUTPUT);
        } else if (entry.getKey().equals(KEY_SUB_ENTRY)) {
            clickSubCard();
        } else if (entry.getKey().equals(KEY_TARGET_ENTRY)) {
            clickTargetCard();
        } else if (entry.getKey().equals(KEY_TARGET_ENTRY_T)) {
            clickTargetRow();
        }

    }

    /**
     * Colours the event and subscription title areas from their status codes. For example, an
     * evnt_status of "1" gives changeFlexColor(event_text_flex, 1). A null status leaves that area
     * unchanged.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object evnt = getModel().getValue(KEY_EVNT_STATUS);
        Object sub = getModel().getValue(KEY_SUB_STATUS);

        if (null != evnt) {
            changeFlexColor(KEY_EVENT_TEXT_FLEX, Integer.parseInt(evnt.toString()));
        }

        if (null != sub) {
            changeFlexColor(KEY_SUB_TITLE_CON, Integer.parseInt(sub.toString()));
        }
    }

    /**
     * Only the Donothing operation with key "retry" is handled. The grid is sorted ascending by
     * retryseq, so its last row is the newest attempt, and a retry is offered only when that
     * attempt's status is not "1".
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof Donothing && ((Donothing) args.getSource()).getOperateKey().equals(OP_RETRY)) {
            // 重试
            int count = getModel().getEntryRowCount(KEY_TARGET_ENTRY_T) - 1;
            if (count >= 0
                && !getModel().getValue(KEY_TAR_STATUS_R, count).equals("1")) {
                // The confirmation text uses the attempt row's application, the event name from
                // row 0 and the subscription name cached by buildTargetEntryBySubId. The operation
                // is not cancelled on this branch; the retry itself runs only in confirmCallBack,
                // whose callback id "retry" is set here.
                String app = (String) getModel().getValue(KEY_TAR_APP_R, count);
                String evtName = (String) getModel().getValue(KEY_EVNT_NAME, 0);
                String subName = this.getPageCache().get("sub_name");

                this.getView()
                    .showConfirm(
                        String.format(
                            ResManager.loadKDString(
                                "您正在重新投递%1$s订阅投递%2$s应用的%3$s事件消息",
                                "KemLogDetailFormPlugin_10", ISC_KEM_FORMPLUGIN),
                            subName, app, evtName),
                        ResManager.loadKDString(
                            "请确认操作无误！", "KemLogDetailFormPlugin_11", ISC_KEM_FORMPLUGIN),
                        MessageBoxOptions.OKCancel, ConfirmTypes.Default, new ConfirmCallBackListener("retry", this));
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString(
                        "仅投递失败的情况下可手工重试。", "KemLogDetailFormPlugin_9", ISC_KEM_FORMPLUGIN));
                args.setCancel(true);
            }

        }
    }

    /**
     * The detail operation opens kem_nodelog for the attempt row that is currently selected.
     * Refresh reloads the attempts through clickTargetCard first, so that rebuildFocusTargetRow
     * then works on the freshly built grid.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        if (args.getOperateKey().equals(OP_DETAIL)) {
            int index = getModel().getEntryCurrentRowIndex(KEY_TARGET_ENTRY_T);
            DynamicObject tar = getModel().getEntryEntity(KEY_TARGET_ENTRY_T).get(index);
            FormOpener.showLogForm(this, "kem_nodelog", null,
                tar.get(KEY_TAR_NODELOGID), "pageId_detail");
        } else if (args.getOperateKey().equals(OP_REFRESH)) {
            clickTargetCard();
            rebuildFocusTargetRow();
        }
    }

    /**
     * Runs the target retry only when the user answered "Yes" to the "retry" confirmation.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);

        if (evt.getCallBackId().equals(OP_RETRY) && evt.getResultValue().equals("Yes")) {
            // targetId is read from the target card row that is currently selected. subInstanceId
            // is the log id from the show parameter, and the subscription id comes from the page
            // cache.
            long targetId = (Long) getModel().getValue(KEY_TARGETID, getModel().getEntryCurrentRowIndex(KEY_TARGET_ENTRY));
            Long subId = Long.valueOf(this.getPageCache().get(KEY_SUBID));
            Long subInstanceId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam(ID).toString());

            // As with reexecute, the subscription must still exist with status "B". The retry
            // source is the subscription node's output, parsed back into a NodeOutput.
            if (QueryServiceHelper.exists(FORM_KEM_SUBSCRIBE, new QFilter("id", "=", subId)
                .and(new QFilter(KEY_STATUS, "=", "B")).toArray())) {
                NodeOutput sourceNodeOutput =
                        JacksonUtil.readValue(getModel().getValue(KEY_SUB_OUTPUT_TAG).toString(),
                            NodeOutput.class);
                try {
                    SubscriberManager.retryTarget(subInstanceId, subId, sourceNodeOutput, targetId, 0);
                    this.getView().showSuccessNotification(ResManager
                        .loadKDString("执行成功。", "KemLogDetailFormPlugin_6", ISC_KEM_FORMPLUGIN));
                } catch (Exception e) {
                    LOGGER.warn(e);
                    this.getView().showTipNotification(
                        ResManager.loadKDString("执行失败。", "KemLogDetailFormPlugin_7", ISC_KEM_FORMPLUGIN));
                }
            } else {
                this.getView().showTipNotification(
                    ResManager.loadKDString("执行失败，该订阅可能未启用或已被删除。", "KemLogDetailFormPlugin_8", ISC_KEM_FORMPLUGIN));
            }

            // Runs whether the retry succeeded, failed or was refused. The model and the custom
            // control are rebuilt with cmd "refresh", and the invoked refresh operation then
            // reloads the attempt grid in afterDoOperation.
            dataBuilder();
            buildDataForCustom("refresh");
            getView().invokeOperation("refresh");
        }
    }

    /**
     * Handles events from the custom control. entryRowClick carries JSON with a type and an index,
     * and type "source" or "sub" selects card 0 of its entry. For "target", the index sent by
     * buildTargetCardData picks the card; for example, a target with seq 3 was sent index 2, so
     * selectCard(2) runs. A plain "click" selects the event card.
     */
    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        String eventName = e.getEventName();
        String value = e.getEventArgs();
        if (eventName.equals("entryRowClick")) {
            JSONObject data = JSONObject.parseObject(value);
            if (data.get("type").equals("source")) {
                CardEntry entry = this.getControl(KEY_EVENT_ENTRY);
                entry.selectCard(0);
            } else if (data.get("type").equals("sub")) {
                CardEntry entry = this.getControl(KEY_SUB_ENTRY);
                entry.selectCard(0);
            } else if (data.get("type").equals("target")) {
                CardEntry entry = this.getControl(KEY_TARGET_ENTRY);
                entry.selectCard(Integer.valueOf(data.get("index").toString()));
            }
        } else if (eventName.equals("click")) {
            CardEntry entry = this.getControl(KEY_EVENT_ENTRY);
            entry.selectCard(0);
        }
    }

    /**
     * Copies the event row's time and cost into the shared header; for example, a cost of 35
     * becomes "35ms". The event has no input, so null is passed for it while the input tab is
     * hidden.
     */
    private void clickEventCard() {
        IDataModel model = getModel();
        Label title = getControl(KEY_TITLE);
        title.setText(
            ResManager.loadKDString("事件触发", "KemLogDetailFormPlugin_0", ISC_KEM_FORMPLUGIN));
        model.setValue(KEY_OPDATE, model.getValue(KEY_EVNT_OPTIME, 0));
        model.setValue(KEY_COST, model.getValue(KEY_EVNT_COST, 0) + "ms");
        model.setValue(KEY_STATUS, model.getValue(KEY_EVNT_STATUS));

        buildCodeEdits(model.getValue(KEY_EVT_MESSAGE_TAG), null, model.getValue(KEY_EVT_OUTPUT_TAG));
        getView().setVisible(Boolean.TRUE, new String[] {KEY_EVENT_NAME, KEY_FIELDSETPANELAP, "flex_sub"});
        getView().setVisible(Boolean.FALSE, new String[] {KEY_TARGET_ROW_FLEX, KEY_TAB_INPUT,
            BTN_REEX_TARGET, BTN_REFRESH_TARGET, "target_flex1"});
        // Embeds the subscription layout without the match flag. The other two card entries are
        // then deselected so that only one card looks active.
        showSubForm(false);
        CardEntry subEntry = this.getControl(KEY_SUB_ENTRY);
        subEntry.selectRows(-1);
        CardEntry tarEntry = this.getControl(KEY_TARGET_ENTRY);
        tarEntry.selectRows(-1);
    }

    /**
     * Same steps as the event card, but it uses the subscription row's time, cost, status and all
     * three payloads, shows the input tab and embeds the layout with the match flag.
     */
    private void clickSubCard() {
        IDataModel model = getModel();
        Label title = getControl(KEY_TITLE);
        title.setText(
            ResManager.loadKDString("事件匹配", "KemLogDetailFormPlugin_1", ISC_KEM_FORMPLUGIN));
        model.setValue(KEY_OPDATE, model.getValue(KEY_SUB_OPTIME, 0));
        model.setValue(KEY_COST, model.getValue(KEY_SUB_COST, 0) + "ms");
        model.setValue(KEY_STATUS, model.getValue(KEY_SUB_STATUS));

        getView().setVisible(Boolean.TRUE, new String[] {KEY_TAB_INPUT, KEY_FIELDSETPANELAP, "flex_sub"});
        getView().setVisible(Boolean.FALSE, new String[] {KEY_EVENT_NAME, KEY_TARGET_ROW_FLEX,
            BTN_REEX_TARGET, BTN_REFRESH_TARGET, "target_flex1"});
        buildCodeEdits(model.getValue(KEY_SUB_MESSAGE_TAG), model.getValue(KEY_SUB_INPUT_TAG),
            model.getValue(KEY_SUB_OUTPUT_TAG));
        showSubForm(true);
        CardEntry evtEntry = this.getControl(KEY_EVENT_ENTRY);
        evtEntry.selectRows(-1);
        CardEntry tarEntry = this.getControl(KEY_TARGET_ENTRY);
        tarEntry.selectRows(-1);
    }

    /**
     * Shows the target panels and hides the event and subscription ones. Status "9" on the
     * selected target card means it was not executed (see getStatusString), so the code editors
     * are blanked and no attempts are loaded. Any other status lists the attempts. Both paths then
     * embed that target's config form.
     */
    private void clickTargetCard() {
        Label title = getControl(KEY_TITLE);
        title.setText(
            ResManager.loadKDString("事件目标", "KemLogDetailFormPlugin_2", ISC_KEM_FORMPLUGIN));

        getView().setVisible(Boolean.TRUE, new String[] {KEY_TARGET_ROW_FLEX, KEY_TAB_INPUT,
            BTN_REEX_TARGET, BTN_REFRESH_TARGET, "target_flex1"});
        getView().setVisible(Boolean.FALSE, new String[] {KEY_EVENT_NAME, KEY_FIELDSETPANELAP, "flex_sub"});

        int index = getModel().getEntryCurrentRowIndex(KEY_TARGET_ENTRY);
        if (getModel().getValue(KEY_TARGET_STATUS_R, index).equals("9")) {
            this.getView().showTipNotification(ResManager.loadKDString("当前节点未执行，无执行情况！", "KemLogListPlugin_1",
                ISC_KEM_FORMPLUGIN));
            buildCodeEdits("", "", "");
        } else {
            buildTargetLogRows();
        }
        CardEntry evtEntry = this.getControl(KEY_EVENT_ENTRY);
        evtEntry.selectRows(-1);
        CardEntry subEntry = this.getControl(KEY_SUB_ENTRY);
        subEntry.selectRows(-1);
        openTargetInContainer(null, null, index);
    }

    /**
     * Shows the message, input and output of the attempt row that was clicked in the code editors.
     */
    private void clickTargetRow() {
        int index = getModel().getEntryCurrentRowIndex(KEY_TARGET_ENTRY_T);
        buildCodeEdits(getModel().getValue(KEY_TAR_MESSAGE_TAG, index),
            getModel().getValue(KEY_TAR_INPUT_TAG, index),
            getModel().getValue(KEY_TAR_OUTPUT_TAG, index));
    }

    /**
     * Status 0 maps to "#ff0000", 1 to "#18BC71" and any other value to "#7f7f7f". The colour is
     * stored under "bc" with "sk" set to "0", and both are pushed into the control's metadata.
     */
    private void changeFlexColor(String flexKey, int type) {
        Map<String, Object> map = new HashMap<>();
        if (0 == type) {
            map.put("bc", "#ff0000");
        } else if (1 == type) {
            map.put("bc", "#18BC71");
        } else {
            map.put("bc", "#7f7f7f");
        }

        map.put("sk", "0");
        this.getView().updateControlMetadata(flexKey, map);
    }

    /**
     * Does nothing when the log cannot be loaded. subid is cached first because reexecute, retry
     * and showSubForm read it later. The target rows must exist before the node logs are read,
     * because targetDataBuilder matches attempts to them by target id.
     */
    private void dataBuilder() {
        DynamicObject log = getLogDataById();
        if (log != null) {
            getPageCache().put("subid", log.get("subid").toString());
            eventDataBuilder(log);
            buildTargetEntryBySubId(log.getLong("subid"));

            // Node logs are dispatched by their trimmed nodetype: 1 is the event, 2 the
            // subscription, 4 a delivery attempt, and 3 is ignored. A later event or subscription
            // log overwrites the fields that an earlier one set in row 0.
            DynamicObjectCollection nodeLogs = getNodeLogsByLogId(log.getLong("id"), null);
            List<DynamicObject> targetLogs = new ArrayList<>();
            if (null != nodeLogs && nodeLogs.size() > 0) {
                for (DynamicObject nodeLog : nodeLogs) {
                    String nodeType = nodeLog.getString(KEY_NODETYPE).trim();
                    if (nodeType.equals("1")) {
                        // 事件
                        eventNodeDataBuilder(nodeLog);
                    } else if (nodeType.equals("2")) {
                        // 订阅
                        subDataBuilder(nodeLog);
                    } else if (nodeType.equals("3")) {
                        // 目标查询
                    } else if (nodeType.equals("4")) {
                        // 目标投递
                        targetLogs.add(nodeLog);
                    }
                }

                if (targetLogs.size() > 0) {
                    targetDataBuilder(targetLogs);
                }

            }
        }
    }

    // 获取事件日志
    private DynamicObject getLogDataById() {
        if (null != this.getView().getFormShowParameter().getCustomParam(ID)) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType("kem_log");
            // Every field of the kem_log metadata plus its primary key name is joined into a
            // comma-separated select list.
            Set<String> fields = new HashSet<>(type.getAllFields().keySet());
            fields.add(type.getPrimaryKey().getName());
            String pk = this.getView().getFormShowParameter().getCustomParam(ID).toString();
            QFilter filter = new QFilter("id", "=", Long.valueOf(pk));
            DynamicObjectCollection objects =
                    LogORM.create().query("kem_log", String.join(",", fields),
                        new QFilter[] {filter}, 1, 0);
            if (objects.size() > 0) {
                return objects.get(0);
            }
        } else {
            return null;
        }
        return null;
    }

    // 获取节点日志
    private DynamicObjectCollection getNodeLogsByLogId(Long logId, Long nodeId) {
        DynamicObjectCollection logs = new DynamicObjectCollection();
        if (null != logId) {
            QFilter qFilter = new QFilter(KEY_LOGID, "=", logId);

            if (null != nodeId) {
                qFilter.and(new QFilter(KEY_NODEID, "=", nodeId));
            }

            MainEntityType type = MetadataServiceHelper.getDataEntityType("kem_nodelog");
            Set<String> fields = new HashSet<>(type.getAllFields().keySet());
            fields.add(type.getPrimaryKey().getName());
            // The message, input and output fields are added to the select list explicitly.
            fields.add(KEY_MESSAGE_TAG);
            fields.add(KEY_INPUT_TAG);
            fields.add(KEY_OUTPUT_TAG);

            // Up to 2000 node logs are read, as the open log list reads those of a log, so that a
            // run retried many times still shows its event, subscription and newest attempts.
            logs = LogORM.create().query("kem_nodelog", String.join(",", fields), qFilter.toArray(),
                2000, 0);
        }

        return logs;
    }

    /**
     * Sets the event base data from the log's eventid, caches the data source number for the event
     * card summary and writes the event name into row 0.
     */
    private void eventDataBuilder(DynamicObject log) {
        if (log != null) {
            getModel().setValue(KEY_EVENT_NAME, log.getLong(KEY_EVENTID));
            getPageCache().put(KEY_DATASOURCENUMBER, log.getString(KEY_DATASOURCENUMBER));
            getModel().setValue(KEY_EVNT_NAME, log.getString(KEY_EVENTNAME), 0);

        }
    }

    /**
     * Fills row 0 of the event fields from the event node log, including its message and output
     * payloads.
     */
    private void eventNodeDataBuilder(DynamicObject nodeLog) {
        if (nodeLog != null) {
            getModel().setValue(KEY_EVNT_OPTIME, nodeLog.get(KEY_OPDATE), 0);
            getModel().setValue(KEY_EVNT_COST, nodeLog.getInt(KEY_COST), 0);
            getModel().setValue(KEY_EVNT_STATUS, nodeLog.get(KEY_STATUS), 0);

            getModel().setValue(KEY_EVT_MESSAGE_TAG, nodeLog.get(KEY_MESSAGE_TAG), 0);
            getModel().setValue(KEY_EVT_OUTPUT_TAG, nodeLog.get(KEY_OUTPUT_TAG), 0);

        }
    }

    /**
     * Fills row 0 of the subscription fields from the subscription node log.
     */
    private void subDataBuilder(DynamicObject nodeLog) {
        if (nodeLog != null) {
            getModel().setValue(KEY_SUB_OPTIME, nodeLog.getDate(KEY_OPDATE), 0);
            getModel().setValue(KEY_SUB_COST, nodeLog.get(KEY_COST), 0);
            getModel().setValue(KEY_SUB_STATUS, nodeLog.get(KEY_STATUS), 0);
            getModel().setValue(KEY_SUB_MESSAGE_TAG, nodeLog.get(KEY_MESSAGE_TAG), 0);
            getModel().setValue(KEY_SUB_OUTPUT_TAG, nodeLog.get(KEY_OUTPUT_TAG), 0);
            getModel().setValue(KEY_SUB_INPUT_TAG, nodeLog.get(KEY_INPUT_TAG), 0);

            // When the event output is present and the subscription output is JSON with a "status"
            // key, that key replaces the stored status. For example, {"status":false} gives "0"
            // and {"status":"TRUE"} gives "1", since Boolean.parseBoolean ignores case and treats
            // any other value as false.
            String outputText = DataUtil.s(nodeLog.get(KEY_OUTPUT_TAG));
            if (null != getModel().getValue(KEY_EVT_OUTPUT_TAG) && JacksonUtil.isJson(outputText)) {
                Map<String, Object> out = KemParamsBuildUtil.jsonToMap(outputText);

                if (null != out.get(KEY_STATUS)) {
                    getModel().setValue(KEY_SUB_STATUS,
                        Boolean.parseBoolean(out.get(KEY_STATUS).toString()) ? "1" : "0", 0);
                }
            }
        }
    }

    // 创建订阅配置预览信息
    private void buildTargetEntryBySubId(Long subId) {
        DynamicObject sub = BusinessDataServiceHelper.loadSingle(subId, FORM_KEM_SUBSCRIBE);
        if (null != sub) {
            getPageCache().put(KEY_TRIGGERTYPE, sub.getString(KEY_TRIGGERTYPE));

            if (sub.getString(KEY_TRIGGERTYPE).equals("1")) {
                getModel().setValue(KEY_EVENT_TITLE,
                    ResManager.loadKDString("事件触发", "KemLogDetailFormPlugin_0", ISC_KEM_FORMPLUGIN));
            } else {
                getModel().setValue(KEY_EVENT_TITLE,
                    ResManager.loadKDString("定时触发", "KemSubscribeDetailPlugin_4", ISC_KEM_FORMPLUGIN));

                getPageCache().put(KEY_TRIGGERTIMETYPE, sub.getString(KEY_TRIGGERTIMETYPE));
                getPageCache().put(KEY_TRIGGERPERIODUNIT, sub.getString(KEY_TRIGGERPERIODUNIT));
                getPageCache().put(KEY_PERIOD, sub.getString(KEY_PERIOD));
                getPageCache().put(KEY_TRIGGERPERIOD, sub.getString(KEY_TRIGGERPERIOD));
            }
            // Stores the subscription's match description and name; the name is used in the retry
            // confirmation text.
            getModel().setValue("sub_match", sub.getLocaleString("matchscriptdesc").getLocaleValue(), 0);
            getPageCache().put("sub_name", sub.getString(KEY_NAME));

            // 投递目标
            DynamicObjectCollection targets = sub.getDynamicObjectCollection("target_entry");
            if (targets.size() > 0) {
                for (DynamicObject target : targets) {
                    // Existing target rows are reused by position and new rows are created only
                    // beyond them, so a rebuild after a retry overwrites rows instead of adding
                    // duplicates. With 3 targets and 3 existing rows, rows 0–2 are rewritten; on
                    // first load each target creates its own row.
                    int index = targets.indexOf(target) < getModel().getEntryRowCount(KEY_TARGET_ENTRY)
                            ? targets.indexOf(target) : getModel().createNewEntryRow(KEY_TARGET_ENTRY);
                    DynamicObject typeDy = target.getDynamicObject(KEY_ACTIONTYPE);
                    String type = typeDy.getString(KEY_NUMBER);
                    String typeName = typeDy.getString(KEY_NAME);
                    getModel().setValue(KEY_TARGETID, target.getPkValue(), index);
                    // The three title fields all receive the action type name.
                    getModel().setValue("taget_title0", typeName, index);
                    getModel().setValue("taget_title1", typeName, index);
                    getModel().setValue("taget_title9", typeName, index);
                    getModel().setValue(KEY_ACTIONID, target.get(KEY_ACTIONID), index);
                    getModel().setValue(KEY_ACTIONNAME, target.get(KEY_ACTIONNAME), index);
                    getModel().setValue(KEY_ACTIONNUMBER, target.get(KEY_ACTIONNUMBER), index);
                    getModel().setValue(KEY_ACTIONCONFIG_TAG, target.getString(KEY_ACTIONCONFIG_TAG), index);
                    getModel().setValue(KEY_ACTIONDATASOURCEID, target.get(KEY_ACTIONDATASOURCEID), index);
                    getModel().setValue(KEY_TARGET_TYPE,
                        target.getDynamicObject(KEY_ACTIONTYPE).getString(KEY_NAME), index);
                    // The action type's config form number is stored per row;
                    // openTargetInContainer later opens it.
                    getModel().setValue("actionconfigform",
                        target.getDynamicObject(KEY_ACTIONTYPE).getDynamicObject("actionconfigform").get(KEY_NUMBER),
                        index);
                    getModel().setValue(KEY_ACTIONTYPE, type, index);
                    // The summary text depends on the action type. For "restapi" it is the
                    // url_path of the isc_apic_webapi row whose id is the target's actionid, set
                    // only if that row and path exist. For "msg" it is the action name. For
                    // "iscsf" nothing is set.
                    if (type.equals("restapi")) {
                        DynamicObject api = QueryServiceHelper.queryOne(FORM_ISC_APIC_WEBAPI,
                            "id," + KEY_URL_PATH, new QFilter(ID, "=", target.getLong(KEY_ACTIONID)).toArray());
                        if (null != api && null != api.get(KEY_URL_PATH)) {
                            getModel().setValue(KEY_TARGET_T_S, api.getString(KEY_URL_PATH), index);
                        }
                    } else if (type.equals("iscsf")) {

                    } else if (type.equals("msg")) {
                        getModel().setValue(KEY_TARGET_T_S, target.getString(KEY_ACTIONNAME), index);
                    }
                }

            }
        }
    }

    /**
     * Groups the delivery logs by nodeid and matches each group to a target row whose targetid
     * equals that node id. Target rows without logs keep their time, count and status fields
     * unchanged.
     */
    private void targetDataBuilder(List<DynamicObject> targetLogs) {
        Map<Long, List<DynamicObject>> nodeMap =
                targetLogs.stream().collect(Collectors.groupingBy(it -> it.getLong(KEY_NODEID)));
        DynamicObjectCollection targets = getModel().getEntryEntity(KEY_TARGET_ENTRY);
        for (int i = 0; i < targets.size(); i++) {
            List<DynamicObject> tarRowlogs = nodeMap.get(targets.get(i).getLong(KEY_TARGETID));
            DynamicObject nodelog = null;

            if (null != tarRowlogs) {
                // When there are several attempts, the one with the highest retryseq supplies the
                // time and status, and the group size becomes the count. For example, retryseq
                // values 1, 2 and 3 give count 3 and the status of attempt 3.
                if (tarRowlogs.size() == 1) {
                    nodelog = tarRowlogs.get(0);
                } else {
                    List<DynamicObject> sortsLogs =
                            tarRowlogs.stream()
                                .sorted(Comparator.comparing(a -> a.getInt(KEY_RETRYSEQ), Comparator.reverseOrder()))
                                .collect(Collectors.toList());
                    nodelog = sortsLogs.get(0);
                }
                getModel().setValue(KEY_TARGET_OPTIME, nodelog.getDate(KEY_OPDATE), i);
                getModel().setValue(KEY_TARGET_COUNT, tarRowlogs.size(), i);
                getModel().setValue(KEY_TARGET_STATUS_R, nodelog.get(KEY_STATUS), i);
            }
        }
    }

    // 创建代码框
    private void buildCodeEdits(Object message, Object input, Object output) {
        CodeEdit messageCode = this.getControl(KEY_CODE_MESSAGE);
        messageCode.setText(message.toString());

        CodeEdit inputCode = this.getControl(KEY_CODE_INPUT);
        String inputText = String.valueOf(input);

        CodeEdit outputCode = this.getControl(KEY_CODE_OUTPUT);
        String outputText = String.valueOf(output);

        // pretty
        if (null != input && JacksonUtil.isJson(inputText)) {
            inputText = KemParamsBuildUtil.toJSONString(inputText);
        }

        if (null != output && JacksonUtil.isJson(outputText)) {
            outputText = KemParamsBuildUtil.toJSONString(outputText);
        }

        inputCode.setText(inputText);
        outputCode.setText(outputText);
    }

    /**
     * Clears the attempt grid first so that repeated clicks do not add to it. Attempts are then
     * loaded for the selected target card, using its targetid as the node id. When there are none,
     * the method returns and leaves the grid empty and the code editors as they were.
     */
    private void buildTargetLogRows() {
        IDataModel model = getModel();
        model.deleteEntryData(KEY_TARGET_ENTRY_T);
        int currRow = model.getEntryCurrentRowIndex(KEY_TARGET_ENTRY);
        Long nodeId = model.getEntryEntity(KEY_TARGET_ENTRY).get(currRow).getLong(KEY_TARGETID);
        // The log id parameter may arrive as a String or as a Long, and it is converted to a Long
        // either way.
        Object idParam = this.getView().getFormShowParameter().getCustomParam(ID);
        Long logId = 0L;
        if (idParam instanceof String) {
            logId = Long.valueOf((String) this.getView().getFormShowParameter().getCustomParam(ID));
        } else {
            logId = (Long) this.getView().getFormShowParameter().getCustomParam(ID);
        }

        DynamicObjectCollection nodeLogs = getNodeLogsByLogId(logId, nodeId);

        if ((nodeLogs.size()) <= 0) {
            return;
        }
        // Attempts are sorted ascending by retryseq, so row 0 is the first attempt and the last
        // row is the newest; beforeDoOperation and rebuildFocusTargetRow depend on this order.
        List<DynamicObject> sortsLogs =
                nodeLogs.stream().sorted(Comparator.comparing(a -> a.getInt(KEY_RETRYSEQ))).collect(Collectors.toList());
        String app = model.getValue("taget_title0", currRow).toString();
        String type = model.getValue(KEY_TARGET_TYPE, currRow).toString();
        String ts = model.getValue(KEY_TARGET_T_S, currRow).toString();

        for (DynamicObject nodeRow : sortsLogs) {
            int index = getModel().createNewEntryRow(KEY_TARGET_ENTRY_T);
            // Each row is labelled with its retryseq; for example, retryseq 2 gives "第2次".
            // Application, type and summary text are copied from the target card, and status,
            // time, cost and payloads from the node log.
            model.setValue(KEY_TAR_COUNT_R,
                String.format(ResManager.loadKDString("第%s次", "KemLogDetailFormPlugin_3", ISC_KEM_FORMPLUGIN),
                    nodeRow.getInt(KEY_RETRYSEQ)),
                index);
            model.setValue(KEY_TAR_APP_R, app, index);
            model.setValue(KEY_TAR_TYPE_R, type, index);
            model.setValue(KEY_TAR_DATA_R, ts, index);
            model.setValue(KEY_TAR_STATUS_R, nodeRow.get(KEY_STATUS), index);
            model.setValue(KEY_TAR_OPTIME_R, nodeRow.get(KEY_OPDATE), index);
            model.setValue(KEY_TAR_COST_R, nodeRow.get(KEY_COST) + "ms", index);

            model.setValue(KEY_TAR_MESSAGE_TAG, nodeRow.get(KEY_MESSAGE_TAG), index);
            model.setValue(KEY_TAR_INPUT_TAG, nodeRow.get(KEY_INPUT_TAG), index);
            model.setValue(KEY_TAR_OUTPUT_TAG, nodeRow.get(KEY_OUTPUT_TAG), index);
            model.setValue(KEY_TAR_NODELOGID, nodeRow.get(ID), index);
            model.setValue(KEY_TAR_RETRYTYPE, nodeRow.get(KEY_RETRYTYPE), index);
        }
        // Simulates a click on row 0 and selects it, so the code editors show the first attempt.
        EntryGrid entryGrid = this.getControl(KEY_TARGET_ENTRY_T);
        entryGrid.entryRowClick(0);
        entryGrid.selectRows(new int[] {0}, 0);
    }

    /**
     * Called only after the refresh operation, once clickTargetCard has rebuilt the grid. An empty
     * grid leaves the target card unchanged.
     */
    private void rebuildFocusTargetRow() {
        DynamicObjectCollection attemptRows = getModel().getEntryEntity(KEY_TARGET_ENTRY_T);
        if (attemptRows.size() <= 0) {
            return;
        }

        EntryGrid entryGrid = this.getControl(KEY_TARGET_ENTRY_T);
        // The last grid row is the newest attempt. Its time and status, and the number of grid rows
        // as the attempt count, are copied back onto the selected target card.
        entryGrid.entryRowClick(attemptRows.size() - 1);
        entryGrid.selectRows(attemptRows.size() - 1);

        DynamicObject lastAttempt = attemptRows.get(attemptRows.size() - 1);

        int currRow = getModel().getEntryCurrentRowIndex(KEY_TARGET_ENTRY);
        getModel().setValue(KEY_TARGET_OPTIME, lastAttempt.get(KEY_TAR_OPTIME_R), currRow);
        getModel().setValue(KEY_TARGET_COUNT, attemptRows.size(), currRow);
        getModel().setValue(KEY_TARGET_STATUS_R, lastAttempt.get(KEY_TAR_STATUS_R), currRow);
    }

    /**
     * The two parameters are overwritten from the given row, so the values passed in are not used.
     * The datasource field holds base data, and only its Id is passed on; it is 0 when the field
     * is empty.
     */
    private void openTargetInContainer(String actionconfigform, String number, int row) {
        actionconfigform = getModel().getValue("actionconfigform", row).toString();
        number = getModel().getValue(KEY_ACTIONTYPE, row).toString();

        Map<String, Object> actionData = new HashMap<>();
        actionData.put(KEY_ACTIONCONFIG_TAG, getModel().getValue(KEY_ACTIONCONFIG_TAG, row));
        Object source = getModel().getValue(KEY_ACTIONDATASOURCEID, row);

        Long datasourceid = 0L;
        if (source != null) {
            DynamicObject data = (DynamicObject) getModel().getValue(KEY_ACTIONDATASOURCEID, row);
            datasourceid = data.getLong("Id");
        }
        actionData.put(KEY_ACTIONDATASOURCEID, datasourceid);
        actionData.put(KEY_ACTIONID, getModel().getValue(KEY_ACTIONID, row));
        actionData.put(KEY_ACTIONNAME, getModel().getValue(KEY_ACTIONNAME, row));
        actionData.put(KEY_ACTIONNUMBER, getModel().getValue(KEY_ACTIONNUMBER, row));

        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(actionconfigform);
        showParameter.setCustomParams(actionData);
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey(KEY_TARGET_FLEX);
        // The page id comes from the row that is selected in the card entry, not from row. A row
        // without a stored id gets a new UUID.
        String pageId = getTargetPageId();
        if ("".equals(pageId)) {
            pageId = UUID.randomUUID().toString();
        }
        // Returns early when the selected row's page id is the one last shown. For example, after
        // opening target 0 with page A, returning to target 0 does nothing; opening target 1
        // creates page B, and going back to target 0 shows its form again under page A.
        if (this.getPageCache().get("pageId") != null && pageId.equals(this.getPageCache().get("pageId"))) {
            return;
        }

        // The page id is stored both in the page cache, for the early-return check above, and in
        // the row's pagecache field, so it is reused the next time that row is selected.
        showParameter.setPageId(pageId);
        this.getPageCache().put("pageId", pageId);
        this.getModel().setValue(KEY_PAGECACHE, pageId, row);
        this.getView().setVisible(true, new String[] {"target_flex1"});

        this.getView().showForm(showParameter);
    }

    /**
     * Returns the stored page id of the selected target card, or "" when no card is selected or
     * the row has none.
     */
    private String getTargetPageId() {
        int index = selectRowIndex();
        if (index >= 0 && null != getModel().getValue(KEY_PAGECACHE, index)) {
            return getModel().getValue(KEY_PAGECACHE, index).toString();
        } else {
            return "";
        }
    }

    /**
     * Returns the first selected target card row, or -1 when none is selected.
     */
    private int selectRowIndex() {
        CardEntry entry = this.getControl(KEY_TARGET_ENTRY);
        int[] rows = entry.getSelectRows();
        if (rows.length > 0) {
            return rows[0];
        }

        return -1;
    }

    /**
     * Sends the custom control one payload: the event card (id 1), the subscription card (id 2)
     * and the target cards from id 3 on, plus cmd ("init" or "refresh"), the current time and
     * isInstancs.
     */
    private void buildDataForCustom(String cmd) {
        Map<String, Object> json = new HashMap<>();
        List<Map<String, Object>> datas = new ArrayList<>();
        buildCardData(datas, 1);
        buildCardData(datas, 2);
        buildTargetCardData(datas);
        json.put("datas", datas);
        json.put("cmd", cmd);
        json.put("opdate", new Date());
        json.put("isInstancs", "true");

        CustomControl customcontrolap = this.getControl("customcontrolap");
        customcontrolap.setData(json);
    }

    /**
     * Embeds kem_subscribe_layout for the cached subscription in flex_sub. The match_log parameter
     * is added only when it is opened from the subscription card.
     */
    private void showSubForm(boolean isMatch) {
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId("kem_subscribe_layout");
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flex_sub");
        showParameter.setPkId(this.getPageCache().get("subid"));
        if (isMatch) {
            showParameter.setCustomParam("match_log", "match_log");
        }
        this.getView().showForm(showParameter);
    }

    /**
     * index 1 builds the event card and any other value the subscription card. The card status is
     * "success" only when the matching status field of row 0 equals "1", and "fail" otherwise.
     */
    private void buildCardData(List<Map<String, Object>> datas, int index) {
        boolean isEventCard = index == 1;
        Map<String, Object> card = new HashMap<>();
        card.put("id", index);
        card.put(KEY_STATUS,
            getModel().getValue(isEventCard ? KEY_EVNT_STATUS : KEY_SUB_STATUS, 0).equals("1")
                    ? "success"
                    : "fail");
        card.put("type", isEventCard ? "source" : "sub");
        card.put("index", 0);

        Map<String, Object> data = new HashMap<>();
        data.put(KEY_TITLE, getModel().getValue(isEventCard ? KEY_EVENT_TITLE : "sub_title", 0));
        data.put(KEY_STATUS,
            getModel().getValue(isEventCard ? KEY_EVNT_STATUS : KEY_SUB_STATUS, 0).equals("1")
                    ? "success"
                    : "fail");
        List<Map<String, Object>> info = new ArrayList<>();
        if (isEventCard) {
            // A cached trigger type of "2" describes the timed schedule. Any other value, or none,
            // lists the data source and then the event.
            if (null != this.getPageCache().get(KEY_TRIGGERTYPE)
                && this.getPageCache().get(KEY_TRIGGERTYPE).equals("2")) {
                // 定时触发
                Map<String, Object> triggerKv = new HashMap<>();
                if (this.getPageCache().get(KEY_TRIGGERTIMETYPE).equals("1")) {
                    triggerKv.put(LAB,
                        ResManager.loadKDString("固定周期", "KemSubscribeDetailPlugin_13", ISC_KEM_FORMPLUGIN));
                    // A fixed period shows the unit's combo item name from kem_subscribe metadata.
                    // For example, period "5" gives "每隔 5 " followed by that name. Any other time
                    // type shows the raw cron text.
                    String unit = ((ComboProp) MetadataServiceHelper
                        .getDataEntityType(FORM_KEM_SUBSCRIBE).getProperty(KEY_TRIGGERPERIODUNIT))
                            .getItemByName(this.getPageCache().get(KEY_TRIGGERPERIODUNIT));
                    String str =
                            String
                                .format(
                                    ResManager.loadKDString("每隔 %1$s %2$s",
                                        "KemSubscribeDetailPlugin_14", ISC_KEM_FORMPLUGIN),
                                    this.getPageCache().get(KEY_PERIOD), unit);
                    triggerKv.put(VAL, str);
                } else {
                    triggerKv.put(LAB, "Cron");
                    triggerKv.put(VAL, this.getPageCache().get(KEY_TRIGGERPERIOD));
                }

                info.add(triggerKv);
            } else {
                Map<String, Object> eventKv = new HashMap<>();
                eventKv.put(LAB, ResManager.loadKDString("事件", "KemSubscribeDetailPlugin_7", ISC_KEM_FORMPLUGIN));
                eventKv.put(VAL, getModel().getValue(KEY_EVNT_NAME, 0));

                Map<String, Object> sourceKv = new HashMap<>();
                sourceKv.put(LAB, ResManager.loadKDString("数据源", "KemSubscribeDetailPlugin_5", ISC_KEM_FORMPLUGIN));
                sourceKv.put(VAL, getPageCache().get(KEY_DATASOURCENUMBER));
                info.add(sourceKv);
                info.add(eventKv);
            }
        }
        // The subscription card lists its rule description and a pass or fail result, both based
        // on the subscription status; both kinds of card then list time and cost.
        if (!isEventCard) {
            Map<String, Object> ruleKv = new HashMap<>();
            ruleKv.put(LAB, ResManager.loadKDString("规则说明", "KemSubscribeDetailPlugin_6", ISC_KEM_FORMPLUGIN));
            ruleKv.put(VAL, getModel().getValue("sub_match"));

            Map<String, Object> resultKv = new HashMap<>();
            resultKv.put(LAB, ResManager.loadKDString("过滤结果", "KemLogDetailFormPlugin_21", ISC_KEM_FORMPLUGIN));
            resultKv.put(VAL,
                getModel().getValue(isEventCard ? KEY_EVNT_STATUS : KEY_SUB_STATUS, 0).equals("1")
                        ? ResManager.loadKDString("通过", "KemLogDetailFormPlugin_22", ISC_KEM_FORMPLUGIN)
                        : ResManager.loadKDString("不通过", "KemLogDetailFormPlugin_23", ISC_KEM_FORMPLUGIN));

            info.add(ruleKv);
            info.add(resultKv);
        }

        Map<String, Object> timeKv = new HashMap<>();
        timeKv.put(LAB, ResManager.loadKDString("执行时间", "KemLogDetailFormPlugin_12", ISC_KEM_FORMPLUGIN));
        timeKv.put(VAL, getModel().getValue(isEventCard ? KEY_EVNT_OPTIME : KEY_SUB_OPTIME, 0));
        info.add(timeKv);

        Map<String, Object> costKv = new HashMap<>();
        costKv.put(LAB, ResManager.loadKDString("执行耗时", "KemLogDetailFormPlugin_13", ISC_KEM_FORMPLUGIN));
        costKv.put(VAL, getModel().getValue(isEventCard ? KEY_EVNT_COST : KEY_SUB_COST, 0) + "ms");
        info.add(costKv);

        data.put("info", info);
        card.put("data", data);
        datas.add(card);
    }

    /**
     * Builds one card per target row, with ids counting up from 3. The index sent back in custom
     * events is seq minus 1; for example, seq 1 gives 0 and seq 3 gives 2. seq 0 is sent as the
     * string "0".
     */
    private void buildTargetCardData(List<Map<String, Object>> datas) {
        DynamicObjectCollection targets = getModel().getEntryEntity(KEY_TARGET_ENTRY);
        int index = 3;
        for (DynamicObject tar : targets) {
            Map<String, Object> card = new HashMap<>();
            card.put("id", index);
            card.put(KEY_STATUS, getStatusString(tar.getInt(KEY_TARGET_STATUS_R)));
            card.put("type", "target");
            card.put("index", tar.getInt("seq") == 0 ? "0" : (tar.getInt("seq") - 1));

            Map<String, Object> data = new HashMap<>();
            data.put(KEY_TITLE, tar.get("taget_title0"));
            data.put(KEY_STATUS, getStatusString(tar.getInt(KEY_TARGET_STATUS_R)));

            List<Map<String, Object>> info = new ArrayList<>();
            Object actionconfig = tar.get(KEY_ACTIONCONFIG_TAG);
            // The target's action config is parsed from JSON and handed, with the action type, to
            // KemSubscribeDetailPlugin.swtichTargetTypeBuilder, which adds the type-specific info.
            // Execution time and count follow it.
            Map<String, Object> map = KemParamsBuildUtil.jsonToMap(actionconfig.toString());

            KemSubscribeDetailPlugin.swtichTargetTypeBuilder(info, tar.getString(KEY_ACTIONTYPE), tar, map);

            Map<String, Object> timeKv = new HashMap<>();
            timeKv.put(LAB, ResManager.loadKDString("执行时间", "KemLogDetailFormPlugin_12", ISC_KEM_FORMPLUGIN));
            timeKv.put(VAL, tar.get(KEY_TARGET_OPTIME));
            info.add(timeKv);

            Map<String, Object> countKv = new HashMap<>();
            countKv.put(LAB, ResManager.loadKDString("执行次数", "KemLogDetailFormPlugin_18", ISC_KEM_FORMPLUGIN));
            countKv.put(VAL, tar.get(KEY_TARGET_COUNT));
            info.add(countKv);

            data.put("info", info);
            card.put("data", data);
            datas.add(card);
            index = index + 1;
        }

    }

    /**
     * Maps 0 to "fail", 1 to "success" and 9 to "unexecuted". Any other code keeps the initial
     * "success"; for example, 5 gives "success".
     */
    private String getStatusString(int status) {
        String val = "success";
        switch (status) {
            case 0:
                val = "fail";
                break;
            case 1:
                val = "success";
                break;
            case 9:
                val = "unexecuted";
                break;
            default:
                break;
        }
        return val;
    }

}
