// Stand-in for the integration platform's import dialog (form isc_dts_import): the user gives the path
// of an export file and confirms with btnok.
package kd.isc.iscb.formplugin.util;

import java.nio.file.Path;
import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;

public class ImportFormPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("btnok");
	}

	/** Imports the file into the entity of the custom parameter "entity", refreshes the list and closes with the number imported. */
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if (!"btnok".equals(((Control) evt.getSource()).getKey())) {
			return;
		}
		String path = (String) getModel().getValue("filepath");
		if (path == null || path.isBlank()) {
			getView().showTipNotification(ResManager.loadKDString("请填写导入文件的路径。", "ImportFormPlugin_0",
					"isc-iscb-platform-formplugin"));
			return;
		}
		try {
			int count = ExportAndImportFormUtil.importFile((String) getView().getFormShowParameter().getCustomParam("entity"),
					Path.of(path.trim()));
			getView().showSuccessNotification(ResManager.loadKDString("已导入{0}条数据。", "ImportFormPlugin_1",
					"isc-iscb-platform-formplugin", count));
			getView().returnDataToParent(count);
			getView().getParentView().invokeOperation("refresh");
			getView().close();
		} catch (RuntimeException e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}
}
