package kd.isc.kem.core.subscribe.model;

import java.util.Map;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Input of a target attempt, stored as JSON in the target node log's input_tag. Its data holds the
 * event's payload under "originalData".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TargetInput {
	/**
	 * Null when the stored JSON has no data field; other fields of the stored input are skipped on
	 * reading instead of failing it.
	 */
	private Map<String, Object> data;

	public Map<String, Object> getData() {
		return data;
	}

	public void setData(Map<String, Object> data) {
		this.data = data;
	}
}
