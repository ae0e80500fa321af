// Stand-in for the integration platform's import and export hook registry: entity number to handler class name.
package kd.isc.iscb.platform.core.dts.handler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PostHandlerFactory {
	private static final Map<String, String> HANDLERS = new ConcurrentHashMap<>();
	private static final Map<String, String> AFTER_SAVE_HANDLERS = new ConcurrentHashMap<>();
	private static final Map<String, String> EXPORT_HANDLERS = new ConcurrentHashMap<>();

	static {
		// the platform's own entries for the event-mesh module, which registers only its post handlers itself
		AFTER_SAVE_HANDLERS.put("kem_subscribe", "kd.isc.kem.form.plugin.dts.handle.KemSubscribeAfterSaveHandler");
		EXPORT_HANDLERS.put("kem_subscribe", "kd.isc.kem.form.plugin.dts.handle.KemSubscribeExportHandler");
	}

	private PostHandlerFactory() {
	}

	/** The shared, mutable map of PostHandler class names by entity number. */
	public static Map<String, String> getHandlers() {
		return HANDLERS;
	}

	/** The shared, mutable map of AfterSaveHandler class names by entity number. */
	public static Map<String, String> getAfterSaveHandlers() {
		return AFTER_SAVE_HANDLERS;
	}

	/** The shared, mutable map of ExportHandler class names by entity number. */
	public static Map<String, String> getExportHandlers() {
		return EXPORT_HANDLERS;
	}

	/** A new instance of the handler class registered for the entity in the map, or null. */
	public static <T> T newHandler(Map<String, String> map, String entity, Class<T> type) {
		String className = map.get(entity);
		if (className == null) {
			return null;
		}
		try {
			return type.cast(Class.forName(className).getDeclaredConstructor().newInstance());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create handler " + className, e);
		}
	}
}
