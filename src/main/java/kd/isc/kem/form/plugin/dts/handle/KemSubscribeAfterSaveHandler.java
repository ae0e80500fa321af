/*
 * After-save handler for subscriptions. Its handle method has an empty body and changes nothing.
 */
package kd.isc.kem.form.plugin.dts.handle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dts.handler.AfterSaveHandler;

public class KemSubscribeAfterSaveHandler implements AfterSaveHandler {
    @Override
    public void handle(DynamicObject dataObject) {
    }
}
