/*
 * Locks the edit form of an action type whose number has a built-in target handler, disabling
 * save, the number field and the field set panel.
 */
package kd.isc.kem.form.plugin.setting;

import java.util.EventObject;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.mvc.base.BaseModel;
import kd.isc.kem.core.subscribe.handler.TargetHandle;

public class KemActiontypeBasePlugin extends AbstractBasePlugIn {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		BaseModel model = (BaseModel) this.getModel();
		// Records whose key is 0L are skipped, so only records with a saved key are checked.
		if (!model.getPKValue().equals(0L)) {
			String number = model.getValue("number").toString();
			if (null != TargetHandle.getTargetHandle(number)) {// 对应了内置动作类型
				this.getView().setEnable(Boolean.FALSE, new String[]{"bar_save", "number", "fieldsetpanelap"});// 无法保存，编码等置灰
			}

		}
	}

}
