/*
 * Helpers for opening forms from a form plugin. showForm opens a modal form that carries custom
 * parameters and, optionally, a close callback that reports back to the calling plugin under the
 * given key. showLogForm opens a bill record in view mode in a new main tab.
 */
package kd.isc.kem.form.util;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormOpener {
    private static FormShowParameter getFormShowParameter(AbstractFormPlugin form, String entity, String caption,
        Map<String, Object> params, String callback) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.setCaption(caption);
        // With a null callback, closing the opened form sends nothing back to the caller.
        if (callback != null) {
            p.setCloseCallBack(new CloseCallBack(form, callback));
        }
        return p;
    }

    public static void showForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback,
        boolean showClose) {
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.setShowClose(showClose);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    public static void showForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        // This overload always shows the close button.
        FormOpener.showForm(form, entity, caption, params, callback, true);
    }

    public static void showLogForm(AbstractFormPlugin form, String formId, String caption, Object pkId, String pageId) {
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        // Adding the record id to the page id gives each record its own page: "log" and 100 give
        // "log100".
        showParameter.setPageId(pageId + pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setBillStatus(BillOperationStatus.VIEW);
        // The opened bill receives isDefault = 1 as a custom parameter.
        showParameter.setCustomParam("isDefault", 1);
        form.getView().showForm(showParameter);

    }
}
