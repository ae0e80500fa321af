/*
 * Post handler for imported subscriptions. If the stored subscription with the same primary key
 * has status B, it runs the unsubmit operation on that subscription. It then sets the in-memory
 * object's status to A. The database call happens before the field is set.
 */
package kd.isc.kem.form.plugin.dts.handle;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.isc.iscb.platform.core.dts.handler.PostHandler;
import kd.isc.iscb.platform.core.util.CommonUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.kem.common.exception.KemException;

/**
 * 订阅,设置为手动提交
 */
public class KemSubscribePostHandler implements PostHandler {
    @Override
    public void handle(DynamicObject dataObject) {
      Object pkValue = dataObject.getPkValue();
      unsubmitSub(pkValue);
      // 数据库编码B才是暂停
      dataObject.set("status", "A");
    }

    private static void unsubmitSub(Object pkValue) {
        // Reads only the status of the persisted row. A key that is not yet stored yields null, so
        // no unsubmit runs.
        DynamicObject one = QueryServiceHelper.queryOne("kem_subscribe", "status", new QFilter("id", "=", pkValue).toArray());
        if (one != null && "B".equals(one.getString("status"))) {
          OperationResult operationReturn = OperationServiceHelper.executeOperate("unsubmit", "kem_subscribe", new Object[]{pkValue}, OperateOption.create());
          try {
            // Anything thrown by the result check, Errors included, is wrapped in a KemException
            // carrying the subscription id. The status is then never set.
            CommonUtil.check(operationReturn);
          } catch (Throwable e) {
            throw new KemException(e, "isc-kem-formplugin", "subId {0} unsubmit error", D.s(pkValue));
          }
        }
    }
}
