/*
 * Backs the PBC target dialog: it restores `number`, `name` and `desc` from the JSON passed as
 * `actionconfig_tag`. It disables its panels when the parent view is `kem_subscribe_inh` or
 * `kem_log_detail`.
 */
package kd.isc.kem.form.plugin.sub.target;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KemSubTargetPBCFormPlugin extends AbstractFormPlugin {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> actionData = showParameter.getCustomParams();
		// Missing or empty custom params, or an empty config, leave the new record blank.
		if(null!= actionData && actionData.size() > 0) {
			Object config = actionData.get("actionconfig_tag");
			if (!ObjectUtils.isEmpty(config)) {
				JSONObject data = JSONObject.parseObject(config.toString());
				if(null != data) {
					this.getModel().setValue("number", data.get("number"));
					this.getModel().setValue("name", data.get("name"));
					this.getModel().setValue("desc", data.get("desc"));
				}
			}
		}
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 判断是否从目标下的某条数据进入，日志详情页面也和订阅详情页面查看交互等同
		if(null != this.getView().getParentView() && (this.getView().getParentView().getEntityId().equals("kem_subscribe_inh") || this.getView().getParentView().getEntityId().equals("kem_log_detail"))) {
			this.getView().setEnable(false, "webhookname","flexpanelap","flexpanelap2");
		}
	}
}
