/*
 * Shows the JSON text passed in the form's custom parameter "param" as pretty-printed JSON in the
 * code editor "codeeditap" once the form's new data is created.
 */
package kd.isc.kem.form.plugin.event;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.EventObject;

import kd.bos.form.control.CodeEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.kem.common.util.JacksonUtil;

public class KemParamPreviewFormPlugin extends AbstractFormPlugin {
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        CodeEdit edit = this.getControl("codeeditap");
        Object param = this.getView().getFormShowParameter().getCustomParam("param");
        // The text is parsed by Jackson into plain maps and lists, then written again by fastjson
        // with indentation, null-valued keys kept and dates formatted, so the editor shows
        // readable output instead of the raw string.
        edit.setText(JSON.toJSONString(JacksonUtil.readValue(param.toString(), Object.class), SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue, SerializerFeature.WriteDateUseDateFormat));


    }

}
