// Stand-in for the host platform's metadata reader: a form's id is its number here.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;

public class MetadataReader {
	/** The id of the form of that number; null when there is none. */
	public String loadIdByNumber(String number, MetaCategory category) {
		return EntityMetadataCache.exists(number) ? number : null;
	}
}
