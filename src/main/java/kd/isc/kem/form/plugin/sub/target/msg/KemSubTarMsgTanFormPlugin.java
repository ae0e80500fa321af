/*
 * A small editor dialog for free text. On opening, it loads the "data" custom parameter into the
 * code editor. Each change of com_field appends that field's value to the end of the editor text.
 * The OK button hands the editor text back to the parent view and closes the dialog.
 */
package kd.isc.kem.form.plugin.sub.target.msg;

import java.util.EventObject;

import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

public class KemSubTarMsgTanFormPlugin extends AbstractFormPlugin {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, click is never raised for btnok, and the text would never
        // reach the parent.
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        CodeEdit codeEdit = this.getControl("codeeditap");
        String data = (String)this.getView().getFormShowParameter().getCustomParam("data");
        codeEdit.setText(data);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (control.getKey().equals("btnok")) {
            CodeEdit codeEdit = this.getControl("codeeditap");
            this.getView().returnDataToParent(codeEdit.getText());
            this.getView().close();
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (name.equals("com_field")) {
            CodeEdit codeEdit = this.getControl("codeeditap");
            String text = codeEdit.getText();
            StringBuilder value = new StringBuilder();
            // A null editor text is treated as empty, so appending to a blank editor does not
            // start with the word null.
            value.append(text == null ? "" : text);
            value.append(this.getModel().getValue("com_field"));
            codeEdit.setText(value.toString());
        }

    }
}
