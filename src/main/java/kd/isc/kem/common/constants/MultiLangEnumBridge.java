package kd.isc.kem.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * A label kept in an enum constant. It stores only the resource coordinates and resolves the text
 * on each call, so the label follows the current user's language.
 */
public class MultiLangEnumBridge {

	private final String description;
	private final String resourceId;
	private final String project;

	public MultiLangEnumBridge(String description, String resourceId, String project) {
		this.description = description;
		this.resourceId = resourceId;
		this.project = project;
	}

	public String loadKDString() {
		// The three values are passed as stored, and ResManager picks the text for the current
		// language.
		return ResManager.loadKDString(description, resourceId, project);
	}
}
