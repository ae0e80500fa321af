/*
 * Post handler for imported events. It sets the enable field to "0" on each object it handles.
 */
package kd.isc.kem.form.plugin.dts.handle;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dts.handler.PostHandler;

public class KemEventPostHandler implements PostHandler {

    public void handle(DynamicObject dataObject) {
        // 将导入的事件设置为暂停状态
        dataObject.set("enable", "0");
    }

}
