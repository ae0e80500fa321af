/*
 * Embeds a target-configuration child form in this dialog, then sends the child's values back to
 * the parent form as a JSON object holding typeId and an actionconfig_tag config.
 * afterCreateNewData opens the child named by the "formid" custom parameter and caches its page id
 * under "pageId". Later handlers find the child view through that cached id, so they only work
 * after the child has been shown. On OK, beforeClick syncs script text, checks message receivers
 * and runs the child's "check" operation, and click then builds and returns the data. The script
 * model instead returns its data through closedCallBack when the child closes.
 */
package kd.isc.kem.form.plugin.sub;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.form.util.KemParamsBuildUtil;

public class KemSubTargetTablePlugin extends AbstractFormPlugin {

    /**
     * Resource group used by every localized message lookup in this class.
     */
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Only "btnok" gets a click listener, so click and beforeClick react only to that key.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter formParam = this.getView().getFormShowParameter();
        FormShowParameter newParam = new FormShowParameter();
        // The child receives this form's custom parameters, so it can read values such as the
        // saved actionconfig_tag.
        newParam.setCustomParams(formParam.getCustomParams());

        //根据当前页面pageid 和 formid 拼接 唯一pageid
        String formid = (String)formParam.getCustomParam("formid");
        newParam.setFormId(formid);

        // The id is this page's id followed by the formid; for example, page "p1" with formid
        // "kem_target_api_model" gives "p1kem_target_api_model". It is cached because beforeClick,
        // scriptRowData, msgUserCheck and buildTargetData all look up the child view by it.
        String pageId = formParam.getPageId() + formParam.getCustomParam("formid");
        newParam.setPageId(pageId);
        // 缓存pageid
        this.getPageCache().put("pageId", pageId);

        // The child is drawn inside this form's "target_flex" container rather than in a separate
        // window.
        newParam.getOpenStyle().setShowType(ShowType.InContainer);
        newParam.getOpenStyle().setTargetKey("target_flex");

        //回调函数
        if (formid.equals("kem_target_script_model")){
            // For the script model, this form's own operate panel is hidden and the child gets an
            // "operatepanel1" flag. The close callback carries formid as its action id, which
            // closedCallBack matches to return the child's data.
            getView().setVisible(false, "operatepanel");
            newParam.setCustomParam("operatepanel1", "operatepanel1");
            newParam.setCloseCallBack(new CloseCallBack(this, formid));
        }
        this.getView().showForm(newParam);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            JSONObject data = new JSONObject();
            // typeId is passed through unchanged from this form's own custom parameters.
            data.put("typeId", this.getView().getFormShowParameter().getCustomParam("typeId"));
            this.buildTargetData(data);
            // Every build branch puts an "actionconfig_tag" object into data (the API one only with
            // a data source, which the child's check requires).
            data.getJSONObject("actionconfig_tag").put("targetType", this.getView().getFormShowParameter().getCustomParam("typeNumber"));
            this.getView().returnDataToParent(data);
            this.getView().close();
        }
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control control = (Control)evt.getSource();
        String key = control.getKey();
        if (key.equals("btnok")) {
            // The editor text must be in the child model before "check" runs, or the check would
            // see stale script fields.
            this.scriptRowData();
            msgUserCheck(evt);
            // Cancelling in msgUserCheck does not skip this step, so the child's check still runs
            // and may show its own result as well.
            OperationResult result = getView().getView(getPageCache().get("pageId")).invokeOperation("check");
            // A null result counts as a pass.
            if (result != null && !result.isSuccess()) {
                if (null != result && !result.isSuccess()) {
                    getView().showOperationResult(result);
                }
                evt.setCancel(true);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // If the child closed without returning data, this dialog closes too and nothing goes to
        // the parent.
        if (evt.getReturnData() != null) {
            // Only the script model's action id is handled here; data returned under any other
            // action id leaves this dialog open.
            if (evt.getActionId().equals("kem_target_script_model")){
                Map<Object, Object> map = (Map<Object, Object>)evt.getReturnData();
                JSONObject data = new JSONObject();
                data.put("typeId", this.getView().getFormShowParameter().getCustomParam("typeId"));
                JSONObject config = new JSONObject();
                config.put("remark", map.get("remark"));
                // The child returns its script under "script_tag", and it is stored under "script"
                // in the config.
                config.put("script", map.get("script_tag"));
                config.put("targetType", this.getView().getFormShowParameter().getCustomParam("typeNumber"));
                data.put("actionconfig_tag", config);
                this.getView().returnDataToParent(data);
                this.getView().close();
            }
        } else {
            this.getView().close();
        }
    }

    private void scriptRowData() {
        FormShowParameter formParam = this.getView().getFormShowParameter();
        String formid = (String)formParam.getCustomParam("formid");
        // This applies to any formid containing "script", and only while the child view can still
        // be found.
        if (formid.contains("script") && getView().getView(getPageCache().get("pageId")) != null) {
            IFormView view = getView().getView(getPageCache().get("pageId"));
            // The same "codeeditap" text goes into both the script_tag and script fields; null
            // text leaves the model unchanged.
            CodeEdit edit = view.getControl("codeeditap");
            String text = edit.getText();
            if (null != text) {
                view.getModel().setValue("script_tag", edit.getText());
                view.getModel().setValue("script", edit.getText());
            }
        }
    }

    private void msgUserCheck(BeforeClickEvent evt){
        FormShowParameter formParam = this.getView().getFormShowParameter();
        String formid = (String)formParam.getCustomParam("formid");
        if (formid.contains("msg") && getView().getView(getPageCache().get("pageId")) != null) {
            IFormView view = getView().getView(getPageCache().get("pageId"));
            DynamicObject data = view.getModel().getDataEntity();
            // Receiver type "0" needs at least one msg_user row or a param_user value. Type "1"
            // needs param_user_ext or msg_user_ext. The two tests are independent, and each one
            // cancels the click when it fails.
            if (data.getString("msg_user_type").equals("0") && data.getDynamicObjectCollection("msg_user").isEmpty() && ObjectUtil.isEmpty(view.getModel().getValue("param_user"))){
                getView().showTipNotification(ResManager.loadKDString("请至少维护一个消息接收人。",
                    "KemSubTargetTablePlugin_0", ISC_KEM_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
            }
            if (data.getString("msg_user_type").equals("1") && ObjectUtil.isEmpty(view.getModel().getValue("param_user_ext")) && ObjectUtil.isEmpty(view.getModel().getValue("msg_user_ext"))){
                getView().showTipNotification(ResManager.loadKDString("请至少维护一个消息接收人。",
                    "KemSubTargetTablePlugin_0", ISC_KEM_FORMPLUGIN, new Object[0]));
                evt.setCancel(true);
            }
        }
    }


    /**
     * 构建 目标 data 数据
     * @param data
     */
    private void buildTargetData(JSONObject data){
        FormShowParameter formParam = this.getView().getFormShowParameter();
        String formid = (String)formParam.getCustomParam("formid");
        // This reads the embedded child's model, not this form's model.
        IDataModel model = this.getView().getView(getPageCache().get("pageId")).getModel();
        // The branches are tested in order and the first substring match wins. A formid that
        // matches no branch leaves data without an actionconfig_tag.
        if (formid.contains("kem_target_api_model")){
            // api 数据 构建
            KemParamsBuildUtil.buildApiTargetData(data, model);
        } else if (formid.contains("kem_target_sf_model")){
            KemParamsBuildUtil.buildiscSfTargetData(data, model);
        } else if (formid.contains("msg")){
            // 消息数据 构建
            KemParamsBuildUtil.buildMsgTargetData(data, model);
        } else if (formid.contains("script")){
            KemParamsBuildUtil.buildScriptTargetData(data, model);
        } else if (formid.contains("webhook")){
            // 推送：表单的值写回保存的配置，配置中表单没有的密钥等保留
            JSONObject hook = storedConfig(formParam);
            // The URL field is written under both "url" and "webhookurl".
            hook.put("url", model.getValue("webhookurl"));
            hook.put("webhookurl", model.getValue("webhookurl"));
            hook.put("webhookname", model.getValue("webhookname"));
            hook.put("signtype", model.getValue("signtype"));
            hook.put("encrypttype", model.getValue("encrypttype"));
            hook.put("request_script", model.getValue("request_script"));
            // The remark is read from the "request_script_tag" field.
            hook.put("request_script_remark", model.getValue("request_script_tag"));
            data.put("actionconfig_tag", hook);
            data.put("actionname", model.getValue("webhookname"));
        } else if (formid.contains("pbc")){
            // 组装流：表单的编码、名称、描述写回保存的配置
            JSONObject pbc = storedConfig(formParam);
            pbc.put("number", model.getValue("number"));
            pbc.put("name", model.getValue("name"));
            pbc.put("desc", model.getValue("desc"));
            data.put("actionconfig_tag", pbc);
            data.put("actionname", model.getValue("name"));
        }
    }

    /**
     * 目标已保存的配置，没有时为空对象
     */
    private static JSONObject storedConfig(FormShowParameter formParam) {
        // A non-empty saved config is read as JSON text through toString. An empty one gives a
        // fresh object, so the webhook and pbc branches start from nothing.
        Object config = formParam.getCustomParam("actionconfig_tag");
        return ObjectUtil.isEmpty(config) ? new JSONObject() : JSONObject.parseObject(config.toString());
    }

}
