/*
 * Shows preview text passed in by the opening form. After new data is created, a non-empty "data"
 * custom parameter is written as a string into the codeeditap editor; otherwise the editor is left
 * unchanged.
 */
package kd.isc.kem.form.util;

import java.util.EventObject;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.kem.common.util.ObjectUtil;

public class KemPreviewPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object data = this.getView().getFormShowParameter().getCustomParam("data");
        CodeEdit edit = this.getControl("codeeditap");
        if(!ObjectUtil.isEmpty(data)){
            edit.setText(data.toString());
        }

    }

}
