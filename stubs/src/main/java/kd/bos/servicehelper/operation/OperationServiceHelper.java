// Stand-in for the host platform's operation service: runs an operation on stored rows. An operation key the
// form lists runs the operation of its type; submit, unsubmit and audit set the bill status field to B, A
// and C, enable and disable set "enable" to "1" and "0", save saves again, delete deletes; others do nothing.
package kd.bos.servicehelper.operation;

import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;

public class OperationServiceHelper {
	public static OperationResult executeOperate(String operationKey, String entityName, Object[] pks, OperateOption option) {
		MainEntityType type = Store.type(entityName);
		String operation = operationKey;
		for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityName)) {
			if (operationKey.equals(op.get("key")) && op.get("type") != null) {
				operation = (String) op.get("type");
			}
		}
		OperationResult result = new OperationResult();
		StringBuilder missing = new StringBuilder();
		for (Object pk : pks) {
			DynamicObject row = Store.loadOne(type, pk);
			if (row == null) {
				missing.append(missing.length() == 0 ? "" : ", ").append(pk);
				continue;
			}
			if ("delete".equals(operation)) {
				Store.delete(type, pk);
			} else {
				apply(operation, row);
				Store.save(row);
			}
			result.getSuccessPkIds().add(row.getPkValue());
		}
		result.setSuccess(missing.length() == 0);
		result.setMessage(missing.length() == 0 ? "操作成功" : "数据不存在：" + missing);
		return result;
	}

	private static void apply(String operation, DynamicObject row) {
		String status = null;
		for (IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
			if (p instanceof BillStatusProp && status == null) {
				status = p.getName();
			}
		}
		switch (operation) {
		case "submit":
		case "unsubmit":
		case "audit":
			if (status != null) {
				row.set(status, "submit".equals(operation) ? "B" : "audit".equals(operation) ? "C" : "A");
			}
			break;
		case "enable":
		case "disable":
			row.set("enable", "enable".equals(operation) ? "1" : "0");
			break;
		default:
			break;
		}
	}
}
