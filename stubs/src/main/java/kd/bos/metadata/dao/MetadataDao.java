// Stand-in for the host platform's metadata store: the entity metadata read from forms/<id>.json.
package kd.bos.metadata.dao;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.entity.EntityMetadata;

public class MetadataDao {
	public static Object readRuntimeMeta(String id, MetaCategory category) {
		return new EntityMetadata(EntityMetadataCache.getDataEntityType(id));
	}

	/** Forms have no master/extension split here: a form is its own master. */
	public static String getMasterId(String id) {
		return id;
	}

	public static String getNumberById(String id) {
		return id;
	}
}
