// Stand-in for the integration platform's export hook, registered by entity in PostHandlerFactory.getExportHandlers().
package kd.isc.iscb.platform.core.dts.handler.export;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public interface ExportHandler {
	/** The entity this handler applies to. */
	String getEntityName();

	/** Further objects to export with this one (exported before it); may be null. */
	List<DynamicObject> getInDirectRefs(DynamicObject dataObject);

	/** Fields left out of the export, as "field" or "entry.field". */
	Set<String> getExcludedFields();
}
