package kd.isc.kem.core.subscribe.model;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Output of a run's node (event or subscription), stored as JSON in the node log's output_tag and
 * read back to retry from it. Properties other runtimes may add are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class NodeOutput {
	private boolean status;
	private Map<String, Object> data;

	/**
	 * Jackson maps JSON through these getters and setters. isStatus and setStatus give the name
	 * status, so renaming them changes the names output_tag holds.
	 */
	public boolean isStatus() {
		return status;
	}

	public void setStatus(boolean status) {
		this.status = status;
	}

	/** The data the node hands on, e.g. the event payload. */
	public Map<String, Object> getData() {
		// Null when the stored output had no data.
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
