// Stand-in for the integration platform's zip export: writes the operation's objects to a zip at once
// (no dialog here) and shows its path.
package kd.isc.iscb.formplugin.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;

public class ExportUtil {
	private ExportUtil() {
	}

	/** Exports the objects of the entity the operation succeeded on to a zip holding the export file. */
	public static void showExportForm(AbstractListPlugin plugin, AfterDoOperationEventArgs evt, String entity) {
		DynamicObject[] objects = BusinessDataServiceHelper.load(evt.getOperationResult().getSuccessPkIds().toArray(),
				EntityMetadataCache.getDataEntityType(entity));
		ExportAndImportFormUtil.export(plugin.getView(), objects, true);
	}
}
