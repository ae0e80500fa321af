package kd.isc.kem.form.util;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KemScriptDetailPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // Sources are applied in order: the plain remark, then the saved actionconfig_tag, then
        // the plain script. Later ones overwrite earlier ones, so a script passed directly wins
        // over the one saved in the config, in the editor, the page cache and both script fields.
        super.afterCreateNewData(e);
        FormShowParameter showParameter = this.getView().getFormShowParameter();
        if(null != showParameter.getCustomParam("remark")){
            this.getModel().setValue("remark",showParameter.getCustomParam("remark").toString());
        }
        Map<String, Object> actionData = showParameter.getCustomParams();
        if(null != actionData){
            Object config = actionData.get("actionconfig_tag");
            if (!ObjectUtils.isEmpty(config)) {
                // The config is expected to be a JSON text with "remark" and "script". The script
                // goes to the editor, the page cache and both script fields so they all stay the
                // same.
                JSONObject data = JSONObject.parseObject(config.toString());
                this.getModel().setValue("remark",data.get("remark"));
                CodeEdit edit = this.getControl("codeeditap");
                edit.setText(data.getString("script"));
                this.getPageCache().put("script",data.getString("script"));
                this.getModel().setValue("script",data.getString("script"));
                this.getModel().setValue("script_tag",data.getString("script"));
            }
        }

        if(null != showParameter.getCustomParam("script")){
            CodeEdit edit = this.getControl("codeeditap");
            edit.setText((String)showParameter.getCustomParam("script"));
            this.getPageCache().put("script",(String)showParameter.getCustomParam("script"));
            this.getModel().setValue("script",showParameter.getCustomParam("script"));
            this.getModel().setValue("script_tag",showParameter.getCustomParam("script"));
        }

    }

}
