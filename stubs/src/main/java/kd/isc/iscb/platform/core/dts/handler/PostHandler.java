// Stand-in for the integration platform's import hook: runs on each imported object before it is saved.
package kd.isc.iscb.platform.core.dts.handler;

import kd.bos.dataentity.entity.DynamicObject;

public interface PostHandler {
	void handle(DynamicObject dataObject);
}
