// Stand-in for the integration platform's common helper: fails on a failed operation result.
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.isc.iscb.util.except.IscBizException;

public class CommonUtil {
	private CommonUtil() {
	}

	/** Returns when the operation succeeded; else throws IscBizException with its message. */
	public static void check(OperationResult result) {
		if (result == null || !result.isSuccess()) {
			String message = result == null ? null : result.getMessage();
			throw new IscBizException(message != null ? message
					: ResManager.loadKDString("操作失败。", "CommonUtil_0", "isc-iscb-platform-core"));
		}
	}
}
