// Stand-in for the integration platform's form helper: error messages and the import dialog.
package kd.isc.iscb.formplugin.util;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.plugin.AbstractListPlugin;

public class FormOpener {
	private FormOpener() {
	}

	/** Shows the exception's message (its class name when it has none) as an error. */
	public static void showErrorMessage(IFormView view, Throwable e) {
		view.showErrorNotification(e.getMessage() != null ? e.getMessage() : e.toString());
	}

	/** Opens the import dialog (isc_dts_import) for the entity, modal; its close comes back as "import". */
	public static void openImportForm(AbstractListPlugin plugin, IFormView view, String entity) {
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId("isc_dts_import");
		parameter.setCustomParam("entity", entity);
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		parameter.setCloseCallBack(new CloseCallBack(plugin, "import"));
		view.showForm(parameter);
	}
}
