/*
 * Stops the log bill form from opening unless the caller set the isDefault custom parameter,
 * whatever its value.
 */
package kd.isc.kem.form.plugin.log;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.PreOpenFormEventArgs;

public class KemLogFormPlugin extends AbstractBillPlugIn {
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        if (null == e.getFormShowParameter().getCustomParam("isDefault")) {
            e.setCancel(true);
        }
    }
}
