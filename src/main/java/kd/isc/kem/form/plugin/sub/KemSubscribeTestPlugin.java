/*
 * Test dialog that publishes a sample event to one subscription and reports the result to the
 * parent form. afterCreateNewData fills the code editor with a JSON preview of the event's
 * data_entry parameters and caches the same text as "param". For trigger type "2" it only caches
 * the trigger type. When the test button is clicked, the editor text is parsed into a map and
 * published by the subId custom parameter. The first sub-instance id goes back to the parent, its
 * log row is marked "Mock", and the dialog closes.
 */
package kd.isc.kem.form.plugin.sub;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.util.LogUtil;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.core.event.EventPubInfo;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.form.util.ParamDataPreviewUtil;

public class KemSubscribeTestPlugin extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(KemSubscribeTestPlugin.class);
    private static final String KEY_DATA_ENTRY = "data_entry";
    private static final String KEY_EVENTID = "eventId";
    private static final String KEY_CODEEDITAP = "codeeditap";
    private static final String BTN_TEST = "test";
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("test");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object triggertype = this.getView().getFormShowParameter().getCustomParam("triggertype");
        // Trigger type "2" skips building the preview, so the editor stays empty.
        if (triggertype != null && triggertype.equals("2")) {
            this.getPageCache().put("triggertype", "2");
            return;
        }
        Object eventId = this.getView().getFormShowParameter().getCustomParam("eventid");
        // Without an eventid nothing is cached, so a later test has no cached param or trigger
        // type to fall back on.
        if (ObjectUtil.isEmpty(eventId)) {
            this.getView().showMessage("eventid is null");
            return;
        }
        DynamicObject event = BusinessDataServiceHelper.loadSingle(eventId, "kem_event");
        this.getPageCache().put("eventNumber", event.getString("number"));
        Object param = ParamDataPreviewUtil.getCustomParams("data_entry",
            event.getDynamicObjectCollection("data_entry"));
        // Null values are written out, so parameters without a value still appear in the editor;
        // dates are written as formatted strings.
        String paramJson = JSON.toJSONString(param,
            new SerializerFeature[] {SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat});
        this.getPageCache().put("param", paramJson);
        CodeEdit edit = this.getControl("codeeditap");
        edit.setText(paramJson);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (control.getKey().equals("test")) {
            CodeEdit edit = this.getControl("codeeditap");
            String code = edit.getText();
            // Null editor text falls back to the preview cached at creation.
            if (code == null) {
                code = this.getPageCache().get("param");
            }
            JSONObject jsonObj = null;
            try {
                // A missing or non-Long subId throws here and is reported by the catch below.
                long subId = (Long)this.getView().getFormShowParameter().getCustomParam("subId");
                Map<String, Object> map = null;
                List<EventPubInfo> eventPubInfoList = null;
                // The code is still null only when neither the editor nor the cache had text,
                // which happens for trigger type "2".
                if (null == code && this.getPageCache().get("triggertype").equals("2")) {
                    this.getView().getParentView().getModel();
                    map = null;
                    this.getView().showTipNotification(
                        ResManager.loadKDString("定时触发的事件订阅暂不支持测试", "KemSubscribeTestPlugin_0", "isc-kem-formplugin", new Object[0]));
                    return;
                }
                // Text that is not valid JSON throws, and the catch reports it as a failed test.
                jsonObj = JSON.parseObject(code);
                map = jsonObj.getInnerMap();
                // A null or empty result list means nothing was published, and a failure tip is
                // shown.
                eventPubInfoList = KemEventFactory.getEventService().publishBySubId(subId, map);
                if (!ObjectUtil.isEmpty(eventPubInfoList)) {
                    if (eventPubInfoList.size() > 0) {
                        // Only the first sub-instance id is returned, even when several were
                        // published.
                        this.getView().returnDataToParent(eventPubInfoList.get(0).getSubInstanceId());
                        try {
                            // Waits one second so the log row for the new instance exists before
                            // it is queried; a row written later is not marked.
                            Thread.sleep(Long.parseLong("1000"));
                        } catch (InterruptedException e) {
                            LogUtil.info(LOGGER, e.getMessage());
                        }
                        // The log row is looked up by the sub-instance id.
                        QFilter filter = new QFilter("id", "=", eventPubInfoList.get(0).getSubInstanceId());
                        DynamicObjectCollection found = LogORM.create()
                            .query("kem_log", "id,opdesc", new QFilter[] {filter}, 10, 0);
                        if (!found.isEmpty()) {
                            DynamicObject log = found.get(0);
                            // Setting opdesc to "Mock" marks the log entry as coming from this
                            // test.
                            log.set("opdesc", "Mock");
                            List<DynamicObject> logs = new ArrayList<>();
                            logs.add(log);
                            LogORM.create().update(logs);
                        }
                        // The dialog closes only after a successful publish; on failure it stays
                        // open for another try.
                        this.getView().close();
                    }
                } else {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("测试失败。", "KemOpenSubBasePlugin_4", "isc-kem-formplugin", new Object[0]));
                }
            } catch (RuntimeException e) {
                // Any runtime error shows a failure tip and also the exception message.
                this.getView().showTipNotification(
                    ResManager.loadKDString("测试失败。", "KemOpenSubBasePlugin_4", "isc-kem-formplugin", new Object[0]));
                this.getView().showMessage(e.getMessage());
            }
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
    }
}
