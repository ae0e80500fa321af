/*
 * Shows the custom parameter id passed in by the opener in the subkey label. When the OK button is
 * clicked, it returns that same id to the parent view and closes.
 */
package kd.isc.kem.form.plugin.sub;

import java.util.EventObject;

import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KemSubscribeTestResultFormPlugin extends AbstractFormPlugin{
	private static final String BTN_OK="btnok";
	private static final String ID = "id";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_OK);
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object id=this.getView().getFormShowParameter().getCustomParam(ID);
		Label label=getControl("subkey");
		// The opener must set the id parameter, because toString is called on it without a null
		// check.
		label.setText(id.toString());
	}
	@Override	
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if(control.getKey().equals(BTN_OK)) {
			Object id=this.getView().getFormShowParameter().getCustomParam(ID);
			this.getView().returnDataToParent(id);
			this.getView().close();
		}
	}
}
