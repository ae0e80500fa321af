/*
 * Registers post handler class names by entity name in the map returned by
 * PostHandlerFactory.getHandlers. kem_event and kem_event_open both map to KemEventPostHandler,
 * and kem_subscribe maps to KemSubscribePostHandler. The entries are written in the static block.
 */
package kd.isc.kem.form.plugin.dts;

import java.util.Map;

import kd.isc.iscb.platform.core.dts.handler.PostHandlerFactory;
import kd.isc.kem.form.plugin.dts.handle.KemEventPostHandler;
import kd.isc.kem.form.plugin.dts.handle.KemSubscribePostHandler;

public class KemPostHandlerFactory {

    private KemPostHandlerFactory() {
        throw new UnsupportedOperationException();
    }

    private static final Map<String, String> POST_HANDLER = PostHandlerFactory.getHandlers();

    static {
        POST_HANDLER.put("kem_event", KemEventPostHandler.class.getName());
        POST_HANDLER.put("kem_event_open", KemEventPostHandler.class.getName());
        POST_HANDLER.put("kem_subscribe", KemSubscribePostHandler.class.getName());
    }

    /**
     * Has no body. Calling it triggers class initialization and thus the registrations above.
     */
    public static void init() {
    }

    private static Map<String, String> getHandlers() {
        return POST_HANDLER;
    }

    @SuppressWarnings("unused")
    private void notUse() {
        POST_HANDLER.clear();
    }

}
