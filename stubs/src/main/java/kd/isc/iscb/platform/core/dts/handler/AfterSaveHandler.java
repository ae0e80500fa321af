// Stand-in for the integration platform's import hook: runs on each imported object after it is saved.
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

public interface AfterSaveHandler {
	void handle(DynamicObject dataObject);
}
