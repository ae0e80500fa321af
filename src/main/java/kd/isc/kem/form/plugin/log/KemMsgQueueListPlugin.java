/*
 * Turns a click on a queue row's subinstanceid link into the log detail form. It reads
 * fsubinstanceid for the row's fid from t_kem_queue and passes it to
 * KemLogListPlugin.showLogDetail.
 */
package kd.isc.kem.form.plugin.log;

import kd.bos.db.DB;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.isc.kem.common.constants.ConfigConstant;

/**
 * 订阅消息队列列表插件
 */
public class KemMsgQueueListPlugin extends AbstractListPlugin {

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        if ("subinstanceid".equals(args.getFieldName())) {
            BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
            Object id = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            String sql = "select fsubinstanceid from t_kem_queue where fid = ?";
            // Yields null when no row matches, and showLogDetail then opens nothing; the default
            // link action is still cancelled.
            Long subInstanceId = DB.query(ConfigConstant.DB_ROUTE, sql, new Object[]{id},
                    it -> it.next() ? (Long) it.getObject("fsubinstanceid") : null);

            args.setCancel(true);
            KemLogListPlugin.showLogDetail(getView(), subInstanceId);
        }
    }
}
