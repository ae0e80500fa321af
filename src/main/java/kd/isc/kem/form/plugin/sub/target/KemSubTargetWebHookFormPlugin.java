/*
 * Loads a webhook target form from the JSON config in the show parameters when a new record is
 * created, mapping the config's keys onto the form's fields. When shown under an
 * inherited-subscribe or log-detail parent, the name field and both panels are made read-only.
 */
package kd.isc.kem.form.plugin.sub.target;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 推送插件
 *
 */
public class KemSubTargetWebHookFormPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        Map<String, Object> actionData = showParameter.getCustomParams();
        // An empty parameter map is skipped, just like a missing one.
        if (null != actionData && actionData.size()>0) {
            Object config = actionData.get("actionconfig_tag");
            if (!ObjectUtils.isEmpty(config)) {
                JSONObject data = JSONObject.parseObject(config.toString());
                this.getModel().setValue("webhookname", data.get("webhookname"));
                // The JSON key "url" fills the webhookurl field, and "request_script_remark" fills
                // request_script_tag further down.
                this.getModel().setValue("webhookurl", data.get("url"));
                this.getModel().setValue("signtype", data.get("signtype"));
                this.getModel().setValue("encrypttype", data.get("encrypttype"));
                this.getModel().setValue("request_script", data.get("request_script"));
                this.getModel().setValue("request_script_tag", data.get("request_script_remark"));
            }
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        if (null != this.getView().getParentView()) {
            // Unlike the service-flow form, a plain kem_subscribe parent leaves these fields
            // editable.
            if(this.getView().getParentView().getEntityId().equals("kem_subscribe_inh") || this.getView().getParentView().getEntityId().equals("kem_log_detail")){
                this.getView().setEnable(Boolean.FALSE,"webhookname","flexpanelap","flexpanelap2");
            }
        }
    }
}
