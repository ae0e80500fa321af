/*
 * Embeds, when its form is created, the list of kem_event records (kem_event_doc list layout)
 * inside this form's "flexpanelap" panel, passing doc = 1 as a custom parameter to the opened
 * list.
 */
package kd.isc.kem.form.plugin.event.doc;

import java.util.EventObject;

import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class KemCommonFormPlugin extends AbstractFormPlugin {


    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        //弹出表单
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("kem_event");
        showParameter.setFormId("kem_event_doc");
        // InContainer together with the target key places the list inside this form's own panel
        // instead of a separate page.
        showParameter.getOpenStyle().setShowType(ShowType.InContainer);
        showParameter.getOpenStyle().setTargetKey("flexpanelap");
        //增加自定义参数
        showParameter.setCustomParam("doc",1);
        this.getView().showForm(showParameter);

    }
}
