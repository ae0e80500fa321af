// Stand-in for the host platform's save service: writes objects to the store, new ones getting ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.Store;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {
	/** Saves the objects (upsert by id; a 0 or null id gets a new one) and returns them, saved. */
	public static Object[] save(DynamicObject[] objs) {
		for (DynamicObject obj : objs) {
			Store.save(obj);
		}
		return objs;
	}

	/**
	 * The entity name and option are ignored and every object counts as saved, unlike the
	 * platform's save operation, which validates and can fail.
	 */
	public static OperationResult saveOperate(String entityName, DynamicObject[] objs, OperateOption option) {
		OperationResult result = new OperationResult();
		for (DynamicObject obj : objs) {
			result.getSuccessPkIds().add(Store.save(obj).getPkValue());
		}
		return result;
	}
}
