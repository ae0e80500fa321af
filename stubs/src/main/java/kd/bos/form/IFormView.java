// Stand-in for the host platform's form view: an opened form with its model, controls and messages.
package kd.bos.form;

import java.util.Map;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
	String getPageId();

	String getEntityId();

	FormShowParameter getFormShowParameter();

	IDataModel getModel();

	IPageCache getPageCache();

	IFormView getParentView();

	/** The open view of that page id, or null. */
	IFormView getView(String pageId);

	<T extends Control> T getControl(String key);

	void setVisible(Boolean visible, String... keys);

	void setEnable(Boolean enable, String... keys);

	void showForm(FormShowParameter parameter);

	void returnDataToParent(Object data);

	void close();

	OperationResult invokeOperation(String operateKey);

	void showTipNotification(String message);

	void showSuccessNotification(String message);

	void showErrorNotification(String message);

	void showMessage(String message);

	void showOperationResult(OperationResult result);

	void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack);

	void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack);

	void openUrl(String url);

	void updateView(String key);

	void updateControlMetadata(String key, Map<String, Object> metadata);

	void sendFormAction(IFormView view);
}
