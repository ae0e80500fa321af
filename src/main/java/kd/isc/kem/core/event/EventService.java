package kd.isc.kem.core.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.core.subscribe.SubscriberManager;

/**
 * Publishes events to subscriptions. Subscriptions, with their events, are read from the store
 * once and kept until clearCache, which the forms call after changing an event or a subscription.
 */
public class EventService {
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	/**
	 * Entries are keyed by subscription id and live until clearCache. A changed subscription is
	 * not seen before then.
	 */
	private final Map<Long, DynamicObject> subscriptions = new ConcurrentHashMap<>();

	/** Forgets the subscriptions and events read so far; the next run reads them afresh. */
	public void clearCache() {
		// Every entry is dropped, not only the changed subscription.
		subscriptions.clear();
	}

	/** Runs the subscription on the event data at once; the run's kem_log id is in the result. */
	public List<EventPubInfo> publishBySubId(long subId, Map<String, Object> data) {
		DynamicObject log = SubscriberManager.run(getSubscription(subId), data, "Publish");
		// There is always exactly one entry, because a single subscription runs once.
		return List.of(new EventPubInfo((Long) log.getPkValue()));
	}

	/** The subscription (kem_subscribe) with its event and targets; KemException when there is none. */
	public DynamicObject getSubscription(long subId) {
		// computeIfAbsent stores nothing when the load gives null. A missing subscription is
		// looked up again on every call, never cached.
		DynamicObject sub = subscriptions.computeIfAbsent(subId,
				id -> BusinessDataServiceHelper.loadSingle(id, "kem_subscribe"));
		if (sub == null) {
			throw new KemException((Throwable) null, ISC_KEM_FORMPLUGIN, "订阅不存在：{0}", String.valueOf(subId));
		}
		return sub;
	}
}
