/*
 * Fills the message queue detail form with the raw message and error text stored in t_kem_queue
 * for the bound record's id. The message is pretty-printed when it parses as JSON and shown as
 * stored otherwise. The error box is prefixed with this server's instance id and the current
 * request's trace id.
 */
package kd.isc.kem.form.plugin.log;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.form.control.CodeEdit;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.kem.common.constants.ConfigConstant;
import kd.isc.kem.common.util.JacksonUtil;

/**
 * 订阅消息详情，供查看消息数据和分析错误原因
 *
 */
public class KemMsgQueueFormPlugin extends AbstractBillPlugIn {

    private static final Log LOG = LogFactory.getLog(KemMsgQueueFormPlugin.class);

    public static final String FDATA = "fdata";

    public static final String FERRMSG = "ferrmsg";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Object id = getModel().getValue("id");
        String sql = "select fdata, ferrmsg from t_kem_queue where fid = ?";
        @SuppressWarnings("unchecked")
        Map<String, String> data = DB.query(ConfigConstant.DB_ROUTE, sql, new Object[]{id}, it -> {
            Map<String, String> map = new HashMap<>(2);
            // If no row matches the id, the map stays empty, so both later lookups return null.
            if (it.next()) {
                map.put(FDATA, it.getString(FDATA));
                map.put(FERRMSG, it.getString(FERRMSG));
            }
            return map;
        });

        CodeEdit msgData = getView().getControl("msgdata");
        String text;
        try {
            text = JacksonUtil.writeValueAsPrettyString(JacksonUtil.readTree(data.get(FDATA)));
        } catch (Exception ex) {
            LOG.error(ex);
            text = data.get(FDATA);
        }
        msgData.setText(text);

        CodeEdit errorMsg = getView().getControl("errormsg");
        // These ids belong to the server and request rendering this form, not necessarily to those
        // that produced the error.
        errorMsg.setText("InstanceId：" + Instance.getInstanceId()
                + "\r\nTraceId：" + RequestContext.get().getTraceId()
                + "\r\n" + data.get(FERRMSG));
    }
}
