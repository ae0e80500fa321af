/*
 * Shows a node log's message, input and output tags in three code editors. Each value that
 * JacksonUtil recognises as JSON is reformatted through KemParamsBuildUtil.toJSONString first.
 */
package kd.isc.kem.form.plugin.log;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.CodeEdit;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.form.util.KemParamsBuildUtil;

public class KemNodeLogPlugin extends AbstractBillPlugIn {
    private static final String KEY_MESSAGE_TAG = "message_tag";
    private static final String KEY_INPUT_TAG = "input_tag";
    private static final String KEY_OUTPUT_TAG ="output_tag";
    private static final String KEY_CODEMESSAGE = "codemessage";
    private static final String KEY_CODEINPUT = "codeinput";
    private static final String KEY_CODEOUTPUT = "codeoutput";
  
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        IDataModel model = getModel();
        // A null field becomes the four-letter text null here rather than an empty value, so the
        // emptiness check below does not catch it.
        String msg = String.valueOf(model.getValue(KEY_MESSAGE_TAG));
        String input = String.valueOf(model.getValue(KEY_INPUT_TAG));
        String output = String.valueOf( model.getValue(KEY_OUTPUT_TAG));
    
        final CodeEdit codeMsg = this.getControl(KEY_CODEMESSAGE);
        final CodeEdit codeinput = this.getControl(KEY_CODEINPUT);
        final CodeEdit  codeoutput = this.getControl(KEY_CODEOUTPUT);
        
        // Each value is checked for emptiness and JSON on its own; text that is not JSON is shown
        // unchanged.
        if(!ObjectUtils.isEmpty(msg) && JacksonUtil.isJson(msg)) {
            msg = KemParamsBuildUtil.toJSONString(msg);
        }
        if(!ObjectUtils.isEmpty(input) && JacksonUtil.isJson(input)) {
            input = KemParamsBuildUtil.toJSONString(input);
        }
        if(!ObjectUtils.isEmpty(output) && JacksonUtil.isJson(output)) {
            output = KemParamsBuildUtil.toJSONString(output);
        }
        codeMsg.setText(msg);
        codeinput.setText(input);
        codeoutput.setText(output);
    }
   
}
