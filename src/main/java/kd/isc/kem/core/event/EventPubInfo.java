package kd.isc.kem.core.event;

/**
 * What publishing an event started: one subscription run, known by the id of its kem_log row.
 */
public class EventPubInfo {
	private final Long subInstanceId;

	/**
	 * The id is kept as given; nothing checks it here.
	 */
	public EventPubInfo(Long subInstanceId) {
		this.subInstanceId = subInstanceId;
	}

	/** The kem_log id of the run. */
	public Long getSubInstanceId() {
		return subInstanceId;
	}
}
