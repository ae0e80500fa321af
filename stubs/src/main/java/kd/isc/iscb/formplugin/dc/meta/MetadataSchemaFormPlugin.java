// Stand-in for the integration platform's integration object form plugin: opens a referenced schema.
package kd.isc.iscb.formplugin.dc.meta;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;

public class MetadataSchemaFormPlugin extends AbstractFormPlugin {
	/**
	 * Opens the isc_metadata_schema a property refers to: by id when its data type is a meta type
	 * ("meta", "list<meta>"), else by number within the data source. A tip when none is found.
	 */
	public static void openRefMeta(AbstractFormPlugin plugin, Object dataSourceId, String dataSchema, String dataType) {
		DynamicObject meta = dataType != null && dataType.contains("meta")
				? BusinessDataServiceHelper.loadSingle(D.l(dataSchema), "isc_metadata_schema")
				: BusinessDataServiceHelper.loadSingle("isc_metadata_schema",
						new QFilter("number", "=", dataSchema).and("group", "=", D.l(dataSourceId)).toArray());
		if (meta == null) {
			plugin.getView().showTipNotification(ResManager.loadKDString("编码为（{0}）的集成对象未找到。",
					"MetadataSchemaFormPlugin_0", "isc-iscb-platform-formplugin", dataSchema));
			return;
		}
		BaseShowParameter parameter = new BaseShowParameter();
		parameter.setFormId("isc_metadata_schema");
		parameter.setPkId(meta.getPkValue());
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		plugin.getView().showForm(parameter);
	}
}
