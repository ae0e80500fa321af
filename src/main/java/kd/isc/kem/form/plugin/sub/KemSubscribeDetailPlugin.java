/*
 * Shows a read-only event subscription as cards and panels, and offers modify and test actions. On
 * load, afterLoadData fills one trigger row and one rule row from header fields, then
 * buildDataForCustom sends card data for the trigger, the rule and each target row to a custom
 * control. Clicks on entry rows, on the custom control's cards or on the base-info panel go
 * through changeDataTitle and swap which detail panel is visible. Modify checks the developer id,
 * asks for confirmation, runs the "unsubmit" operation and reopens the record in the editable
 * form. Test opens a test form whose closing opens a result form, and that result form's closing
 * opens a log detail form.
 */
package kd.isc.kem.form.plugin.sub;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.isc.util.dt.D;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ConfigurationUtil;
import kd.isc.kem.form.util.FormOpener;
import kd.isc.kem.form.util.KemParamsBuildUtil;

/**
 * 订阅详情
 *
 */
@SuppressWarnings({"unused"})
public class KemSubscribeDetailPlugin extends AbstractBasePlugIn implements RowClickEventListener, Consumer<BeforeF7ViewDetailEvent> {

    // Toolbar and button keys; BTN_MODIFY and BTN_TEST are the toolbar items matched in
    // beforeItemClick and itemClick, and BTN_TEST is also the action id that closedCallBack
    // matches.
    private static final String BTN_BOXCLOSE = "boxclose";
    private static final String BTN_BOXOPEN = "boxopen";
    private static final String BTN_TEST = "test";
    private static final String BTN_MODIFY = "modify";
    private static final String KEY_ISVID = "isvid";

    // Panels swapped by the box close and box open buttons: closing shows closeflex and hides
    // dataflex, opening does the reverse.
    private static final String KEY_CLOSEFLEX = "closeflex";
    private static final String KEY_DATAFLEX = "dataflex";

    // Header number and name, and the rule-entry fields that afterLoadData copies them into.
    private static final String KEY_NUMBER = "number";
    private static final String KEY_NAME = "name";
    private static final String KEY_NUMBER1 = "number1";
    private static final String KEY_NAME1 = "name1";
    private static final String KEY_DATATITLE = "datatitle";
    // 订阅基本信息 传参
    private static final String KEY_CONPEL = "conpel";

    // 触发事件flex
    private static final String KEY_SOURCEFLEX = "sourceflex";
    // 触发事件详情
    private static final String KEY_SOURCEFLEX_S = "sourceflex_s";
    // 订阅信息详情
    private static final String KEY_FS_BASEINFO1 = "fs_baseinfo1";
    // 订阅目标Entry
    private static final String KEY_TARGET_ENTRY = "target_entry";
    // 订阅规则Entry
    private static final String KEY_SUB_ENTRY1 = "sub_entry1";
    // 触发事件Entry
    private static final String KEY_SOU_ENTRY = "sou_entry";
    // 订阅规则flex
    private static final String KEY_SUBFLEX = "subflex";
    // 订阅规则详情
    private static final String KEY_SUBFLEX1 = "subflex1";
    // 订阅目标flex
    private static final String KEY_TAGET_FLEX1 = "taget_flex1";
    // 事件字段
    private static final String KEY_EVENTID = "eventid";
    // lab字段
    private static final String LAB = "lab";
    // LAB and VAL are the two keys of every label-value item in a card's "info" list.
    private static final String VAL = "val";
    // Resource project name passed to every ResManager.loadKDString call in this class.
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(BTN_BOXCLOSE, BTN_BOXOPEN, KEY_CONPEL, KEY_SOURCEFLEX, KEY_SUBFLEX);
        CardEntry entry = getView().getControl(KEY_TARGET_ENTRY);
        entry.addRowClickListener(this);
        CardEntry sub = getView().getControl(KEY_SUB_ENTRY1);
        sub.addRowClickListener(this);
        CardEntry soc = getView().getControl(KEY_SOU_ENTRY);
        soc.addRowClickListener(this);
        BasedataEdit event = getControl(KEY_EVENTID);
        event.addBeforeF7ViewDetailListener(this);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);

        // The modify button stays visible only when srcsubtype holds "0".
        if (!getModel().getValue("srcsubtype").equals("0")) {
            getView().setVisible(false, BTN_MODIFY);
        }

        // The rule entry shows the subscription itself, so its single row copies the header name
        // and number.
        int index = getModel().createNewEntryRow(KEY_SUB_ENTRY1);
        IDataModel model = getModel();
        model.setValue(KEY_NAME1, model.getValue(KEY_NAME), index);
        model.setValue(KEY_NUMBER1, model.getValue(KEY_NUMBER), index);

        int sourceIndex = getModel().createNewEntryRow(KEY_SOU_ENTRY);
        // A trigger type of "1" is event-triggered; its event must be set, its data source may be
        // empty. Any other value is shown as a timed trigger.
        if (model.getValue("triggertype").equals("1")) {
            model.setValue("sourcename", ResManager.loadKDString("事件触发", "KemSubscribeDetailPlugin_12", ISC_KEM_FORMPLUGIN), sourceIndex);
            model.setValue("evntname", ((DynamicObject) model.getValue(KEY_EVENTID)).getString("name"), sourceIndex);
            DynamicObject source = (DynamicObject) model.getValue("eventdatasourceid");
            model.setValue("event_type", source == null ? null : source.getString("name"), sourceIndex);
        } else {
            model.setValue("sourcename", ResManager.loadKDString("定时触发", "KemSubscribeDetailPlugin_4", ISC_KEM_FORMPLUGIN), sourceIndex);
            model.setValue("evntname", "", sourceIndex);
            model.setValue("event_type", ResManager.loadKDString("定时触发", "KemSubscribeDetailPlugin_4", ISC_KEM_FORMPLUGIN), sourceIndex);
        }


        // Must come after both rows are filled: buildCardData reads sourcename, event_type and
        // evntname from row 0 of the trigger entry.
        buildDataForCustom("init");

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);

        if ("prod".equals(ConfigurationUtil.getString("env.type"))) {
            getView().setVisible(false, BTN_TEST);
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        if (control.getKey().equals(BTN_BOXCLOSE)) {
            getView().setVisible(true, KEY_CLOSEFLEX);
            getView().setVisible(false, KEY_DATAFLEX);
        } else if (control.getKey().equals(BTN_BOXOPEN)) {
            getView().setVisible(false, KEY_CLOSEFLEX);
            getView().setVisible(true, KEY_DATAFLEX);

        } else if (control.getKey().equals(KEY_CONPEL)) {
            changeDataTitle(ResManager.loadKDString("订阅信息", "KemSubscribeDetailPlugin_1", ISC_KEM_FORMPLUGIN));
            getView().setVisible(false, KEY_SOURCEFLEX_S, KEY_SUBFLEX1, KEY_TAGET_FLEX1);
            getView().setVisible(true, KEY_FS_BASEINFO1);
        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowClick(evt);
        EntryGrid grid = (EntryGrid) evt.getSource();

        if (grid.getKey().equals(KEY_TARGET_ENTRY)) {
            changeDataTitle(ResManager.loadKDString("事件目标", "KemSubscribeDetailPlugin_3", ISC_KEM_FORMPLUGIN));
            getView().setVisible(false, KEY_SOURCEFLEX_S, KEY_FS_BASEINFO1, KEY_SUBFLEX1);
            getView().setVisible(true, KEY_TAGET_FLEX1);

            CardEntry subEntry = getControl(KEY_SUB_ENTRY1);
            // Passing -1 leaves no row selected in the entries the user did not click.
            subEntry.selectRows(-1);
            CardEntry souEntry = getControl(KEY_SOU_ENTRY);
            souEntry.selectRows(-1);
        } else if (grid.getKey().equals(KEY_SUB_ENTRY1)) {
            changeDataTitle(ResManager.loadKDString("订阅规则", "KemSubscribeDetailPlugin_2", ISC_KEM_FORMPLUGIN));
            getView().setVisible(false, KEY_SOURCEFLEX_S, KEY_FS_BASEINFO1, KEY_TAGET_FLEX1);
            getView().setVisible(true, KEY_SUBFLEX1);

            CardEntry targetEntry = getControl(KEY_TARGET_ENTRY);
            targetEntry.selectRows(-1);
            CardEntry souEntry = getControl(KEY_SOU_ENTRY);
            souEntry.selectRows(-1);
        } else if (grid.getKey().equals(KEY_SOU_ENTRY)) {
            changeDataTitle(ResManager.loadKDString("触发事件", "KemSubscribeDetailPlugin_0", ISC_KEM_FORMPLUGIN));
            getView().setVisible(false, KEY_FS_BASEINFO1, KEY_SUBFLEX1, KEY_TAGET_FLEX1);
            getView().setVisible(true, KEY_SOURCEFLEX_S);

            CardEntry targetEntry = getControl(KEY_TARGET_ENTRY);
            targetEntry.selectRows(-1);
            CardEntry subEntry = getControl(KEY_SUB_ENTRY1);
            subEntry.selectRows(-1);
        }
    }


    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (evt.getItemKey().equals(BTN_MODIFY)) {
            if (checkIsLocalIsv(evt)) {
                return;
            }
            getView().showConfirm(ResManager.loadKDString("订阅撤销后才能修改，撤销后该订阅将无法接收事件消息，请确认是否撤销？", "KemSubscribeDetailPlugin_11", ISC_KEM_FORMPLUGIN),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(BTN_MODIFY));
        } else if (evt.getItemKey().equals(BTN_TEST)) {
            // Cancelling here for trigger type "2" keeps itemClick, and so doTest, from running.
            // Other non-"1" types still reach the test form even though afterLoadData labels them
            // as timed triggers.
            if (getModel().getValue("triggertype").equals("2")) {
                getView().showTipNotification(ResManager.loadKDString("定时触发的事件订阅暂不支持测试", "KemSubscribeTestPlugin_0", ISC_KEM_FORMPLUGIN));
                evt.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        if (evt.getItemKey().equals(BTN_TEST)) {
            doTest();
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getCallBackId().equals(BTN_MODIFY) && evt.getResultValue().equals("Yes")) {
            OperationResult result = this.getView().invokeOperation("unsubmit");
            if (result.isSuccess()) {
                // Reopens the same record, by its primary key, in the kem_subscribe form on a new
                // main tab, then closes this detail view so that only the editable copy remains.
                BaseShowParameter showParameter = new BaseShowParameter();
                showParameter.setFormId("kem_subscribe");
                showParameter.setPkId(getModel().getDataEntity().get("Id"));
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
                getView().close();
            }
        }


    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (evt.getReturnData() != null) {
            if (evt.getActionId().equals(BTN_TEST)) {
                Map<String, Object> params = new HashMap<>();
                params.put("id", evt.getReturnData());
                FormOpener.showForm(this, "kem_sub_test_result", null, params, "result");
            } else if (evt.getActionId().equals("result")) {
                Map<String, Object> params = new HashMap<>();
                // The log form's parameter key is "Id", while the test-result form above takes
                // "id".
                params.put("Id", evt.getReturnData());
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("kem_log_detail");
                showParameter.setCustomParams(params);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                getView().showForm(showParameter);
            }
        }
    }

    /**
     * f7弹框事件
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public void accept(BeforeF7ViewDetailEvent evt) {
        DynamicObject openEvent = QueryServiceHelper.queryOne("kem_event_open", "Id,bizobjectid",
                new QFilter("id", "=", evt.getPkId()).toArray());
        if (!ObjectUtils.isEmpty(openEvent.get("bizobjectid"))) {
            evt.setCancel(true);
            BaseShowParameter showParameter = new BaseShowParameter();
            showParameter.setFormId("kem_event_open");
            showParameter.setPkId(evt.getPkId());
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);
        // 自定义卡片点击事件
        String eventName = e.getEventName();
        String value = e.getEventArgs();
        if (eventName.equals("entryRowClick")) {
            JSONObject data = JSONObject.parseObject(value);

            if (data.get("type").equals("source")) {
                CardEntry entry = getControl(KEY_SOU_ENTRY);
                entry.selectCard(0);
            } else if (data.get("type").equals("sub")) {
                CardEntry entry = getControl(KEY_SUB_ENTRY1);
                entry.selectCard(0);
            } else if (data.get("type").equals("target")) {
                CardEntry entry = getControl(KEY_TARGET_ENTRY);
                entry.selectCard(Integer.valueOf(data.get("index").toString()));
            }
        } else if (eventName.equals("click") && value.equals("baseinfo")) {
            changeDataTitle(ResManager.loadKDString("订阅信息", "KemSubscribeDetailPlugin_1", ISC_KEM_FORMPLUGIN));
            getView().setVisible(false, KEY_SOURCEFLEX_S, KEY_SUBFLEX1, KEY_TAGET_FLEX1);
            getView().setVisible(true, KEY_FS_BASEINFO1);
        }
    }

    // 触发测试
    private void doTest() {
        // Builds the parameters for kem_subscribe_test. The action id "test" is what
        // closedCallBack uses to open the result form once the test form returns data.
        Map<String, Object> params = new HashMap<>();
        params.put("triggertype", getModel().getValue("triggertype"));

        params.put("subId", getModel().getDataEntity().get("id"));
        // The event and its data source ids are passed only when an event is set; the data source
        // may be empty.
        if (null != getModel().getValue(KEY_EVENTID)) {
            params.put("eventid", ((DynamicObject) getModel().getValue(KEY_EVENTID)).get("id"));
            DynamicObject source = (DynamicObject) getModel().getValue("eventdatasourceid");
            params.put("eventdatasourceid", source == null ? null : source.get("id"));
        }
        FormOpener.showForm(this, "kem_subscribe_test", null, params, "test");
    }

    private void changeDataTitle(String title) {
        // Sets the text of the datatitle label above the detail panels.
        Label label = getControl(KEY_DATATITLE);
        label.setText(title);
    }

    /**
     * 本开发商的数据才可以修改
     */
    private boolean checkIsLocalIsv(BeforeItemClickEvent args) {
        String isvid = ISVServiceHelper.getISVInfo().getId();
        if (!getModel().getValue(KEY_ISVID).equals(isvid)) {
            getView().showTipNotification(ResManager.loadKDString("非本开发商的数据不允许修改，请复制创建新的事件订阅数据进行修改。", "KemSubscribeBasePlugin_10", ISC_KEM_FORMPLUGIN));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    // 初始化布局构建new card
    private void buildDataForCustom(String cmd) {

        Map<String, Object> json = new HashMap<>();
        List<Map<String, Object>> datas = new ArrayList<>();
        buildCardData(datas, 1);
        buildCardData(datas, 2);
        buildTargetCardData(datas);
        json.put("datas", datas);
        json.put("cmd", cmd);
        json.put("opdate", new Date());
        json.put("isInstancs", "false");

        CustomControl customcontrolap = getControl("customcontrolap");
        customcontrolap.setData(json);
    }


    @SuppressWarnings("unchecked")
    private void buildCardData(List<Map<String, Object>> datas, int index) {
        // Index 1 builds the trigger card and any other value builds the rule card. Inside the
        // isSource branch the ternaries that test isSource always take their true side.
        boolean isSource = index == 1;

        Map<String, Object> card = new HashMap<>();
        card.put("id", index);

        card.put("type", isSource ? "source" : "sub");
        card.put("index", 0);

        Map<String, Object> data = new HashMap<>();
        data.put("title", isSource ? getModel().getValue("sourcename", 0)
                : ResManager.loadKDString("订阅规则", "KemSubscribeDetailPlugin_2", ISC_KEM_FORMPLUGIN));

        List<Map<String, Object>> info = new ArrayList<>();
        if (isSource) {
            if (getModel().getValue("triggertype").equals("1")) {
                Map<String, Object> kv1 = new HashMap<>();
                kv1.put(LAB, ResManager.loadKDString("数据源", "KemSubscribeDetailPlugin_5", ISC_KEM_FORMPLUGIN));
                kv1.put(VAL, getModel().getValue("event_type", 0));
                info.add(kv1);

                Map<String, Object> kv = new HashMap<>();
                kv.put(LAB, isSource ? ResManager.loadKDString("事件", "KemSubscribeDetailPlugin_7", ISC_KEM_FORMPLUGIN)
                        : ResManager.loadKDString("订阅编码", "KemSubscribeDetailPlugin_8", ISC_KEM_FORMPLUGIN));
                kv.put(VAL, getModel().getValue(isSource ? "evntname" : KEY_NUMBER1, 0));
                info.add(kv);

            } else {
                Map<String, Object> kv1 = new HashMap<>();
                // Trigger time type "1" is shown as a fixed period. Any other value shows the raw
                // triggerperiod under the label "Cron".
                if (getModel().getValue("triggertimetype").equals("1")) {
                    kv1.put(LAB, ResManager.loadKDString("固定周期", "KemSubscribeDetailPlugin_13", ISC_KEM_FORMPLUGIN));
                    // 单位显示
                    String unit = ((ComboProp) MetadataServiceHelper.getDataEntityType("kem_subscribe")
                            .getProperty("triggerperiodunit"))
                            .getItemByName(getModel().getValue("triggerperiodunit").toString());
                    String periodText = String.format(ResManager.loadKDString("每隔 %1$s %2$s", "KemSubscribeDetailPlugin_14", ISC_KEM_FORMPLUGIN),
                            getModel().getValue("period"), unit);
                    kv1.put(VAL, periodText);
                } else {
                    kv1.put(LAB, "Cron");
                    kv1.put(VAL, getModel().getValue("triggerperiod").toString());
                }
                info.add(kv1);
            }

        } else {
            Map<String, Object> kv1 = new HashMap<>();
            kv1.put(LAB, ResManager.loadKDString("规则说明", "KemSubscribeDetailPlugin_6", ISC_KEM_FORMPLUGIN));
            // Reads the value of matchscriptdesc in the current locale from the localized field.
            kv1.put(VAL, getModel().getDataEntity().getLocaleString("matchscriptdesc").getLocaleValue());
            info.add(kv1);
        }


        data.put("info", info);
        card.put("data", data);
        datas.add(card);
    }

    @SuppressWarnings("unchecked")
    private void buildTargetCardData(List<Map<String, Object>> datas) {
        DynamicObjectCollection targets = getModel().getEntryEntity(KEY_TARGET_ENTRY);

        int index = 3;

        for (DynamicObject tar : targets) {
            Map<String, Object> card = new HashMap<>();
            card.put("id", index);
            card.put("type", "target");
            // Converts the row's seq into the row index used by selectCard in customEvent: seq 1
            // gives 0 and seq 3 gives 2, while seq 0 is sent as the string "0".
            card.put("index", tar.getInt("seq") == 0 ? "0" : tar.getInt("seq") - 1);
            Map<String, Object> data = new HashMap<>();
            DynamicObject type = tar.getDynamicObject("actiontype");

            Object actionconfig = tar.get("actionconfig_tag");

            // The target's action configuration text is parsed into a map; only the script,
            // webhook and pbc builders read it.
            Map<String, Object> map = KemParamsBuildUtil.jsonToMap(actionconfig.toString());
            data.put("title", type.getString("name"));

            // The action type's number chooses which label-value items swtichTargetTypeBuilder
            // adds.
            String number = type.getString(KEY_NUMBER);

            List<Map<String, Object>> info = new ArrayList<>();

            swtichTargetTypeBuilder(info, number, tar, map);
            data.put("info", info);
            card.put("data", data);
            datas.add(card);

            index++;
        }

    }

    // 根据不同类型组装的内容不一样，这里抽象一个公共方法
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void swtichTargetTypeBuilder(List<Map<String, Object>> info, String number, DynamicObject tar,
                                               Map<String, Object> map) {
        // Appends the label-value items for one target card, choosing by action-type number and
        // reading only its arguments. The order in which items are added is the order they are
        // shown in. Any number not listed falls to default, which shows the raw actiontype object
        // and the action name.
        switch (number) {
            case "restapi":
                Map<String, Object> kvRestapi = new HashMap<>();
                kvRestapi.put(LAB, ResManager.loadKDString("数据源", "KemSubscribeDetailPlugin_5", ISC_KEM_FORMPLUGIN));
                // "-" is shown when the target has no data source.
                String val = "-";
                if (null != tar.get("actiondatasourceid")) {
                    DynamicObject actiondatasourceid = tar.getDynamicObject("actiondatasourceid");
                    val = actiondatasourceid.getString(KEY_NAME);
                }

                kvRestapi.put(VAL, val);
                Map<String, Object> kvRestapi1 = new HashMap<>();
                kvRestapi1.put(LAB, ResManager.loadKDString("API名称", "KemSubscribeDetailPlugin_15", ISC_KEM_FORMPLUGIN));
                kvRestapi1.put(VAL, D.s(tar.get("actionname")));
                info.add(kvRestapi);
                info.add(kvRestapi1);
                break;
            case "msg":
                Map<String, Object> kvMsg = new HashMap<>();
                kvMsg.put(LAB, ResManager.loadKDString("渠道", "KemSubscribeDetailPlugin_17", ISC_KEM_FORMPLUGIN));
                kvMsg.put(VAL, tar.getString("actionname"));
                info.add(kvMsg);
                break;
            case "iscsf":
                Map<String, Object> kvIscsf = new HashMap<>();
                kvIscsf.put(LAB, ResManager.loadKDString("流程名称", "KemSubscribeDetailPlugin_16", ISC_KEM_FORMPLUGIN));
                kvIscsf.put(VAL, tar.getString("actionname"));

                info.add(kvIscsf);
                break;
            case "script":
                Map<String, Object> kvScript = new HashMap<>();
                kvScript.put(LAB, ResManager.loadKDString("脚本备注", "KemSubscribeDetailPlugin_19", ISC_KEM_FORMPLUGIN));
                // Script, webhook and pbc take their values from the parsed configuration map, not
                // from the row fields.
                kvScript.put(VAL, map.get("remark"));

                info.add(kvScript);
                break;
            case "webhook":
                Map<String, Object> kvWebhook = new HashMap<>();
                kvWebhook.put(LAB, ResManager.loadKDString("业务方", "KemSubscribeDetailPlugin_20", ISC_KEM_FORMPLUGIN));
                kvWebhook.put(VAL, map.get("webhookname"));
                Map<String, Object> kvWebhook1 = new HashMap<>();
                kvWebhook1.put(LAB, ResManager.loadKDString("回调地址", "KemSubscribeDetailPlugin_21", ISC_KEM_FORMPLUGIN));
                kvWebhook1.put(VAL, map.get("url"));
                info.add(kvWebhook);
                info.add(kvWebhook1);
                break;
            case "pbc":
                Map<String, Object> kvpbc = new HashMap<>();
                kvpbc.put(LAB, ResManager.loadKDString("组装流编码", "KemSubscribeDetailPlugin_22", ISC_KEM_FORMPLUGIN));
                kvpbc.put(VAL, map.get(KEY_NUMBER));
                Map<String, Object> kvpbc1 = new HashMap<>();
                kvpbc1.put(LAB, ResManager.loadKDString("组装流名称", "KemSubscribeDetailPlugin_23", ISC_KEM_FORMPLUGIN));
                kvpbc1.put(VAL, map.get(KEY_NAME));

                info.add(kvpbc);
                info.add(kvpbc1);
                break;
            default:
                Map<String, Object> kvde = new HashMap<>();
                kvde.put(LAB, ResManager.loadKDString("类型", "KemSubscribeDetailPlugin_9", ISC_KEM_FORMPLUGIN));
                kvde.put(VAL, tar.get("actiontype"));

                Map<String, Object> kvde1 = new HashMap<>();
                kvde1.put(LAB, ResManager.loadKDString("对象", "KemSubscribeDetailPlugin_10", ISC_KEM_FORMPLUGIN));
                kvde1.put(VAL, tar.getString("actionname"));
                info.add(kvde);
                info.add(kvde1);
        }
    }

}
