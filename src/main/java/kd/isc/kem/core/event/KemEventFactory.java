package kd.isc.kem.core.event;

/**
 * Access to the runtime's event service.
 */
public final class KemEventFactory {
	/**
	 * One service exists for the whole class loader, so its subscription cache is shared by all
	 * callers.
	 */
	private static final EventService SERVICE = new EventService();

	private KemEventFactory() {
	}

	public static EventService getEventService() {
		return SERVICE;
	}
}
