/*
 * Adds no behaviour; every hook falls back to AbstractBasePlugIn defaults.
 */
package kd.isc.kem.form.plugin.event;

import kd.bos.base.AbstractBasePlugIn;

public class KemEventSourceBasePlugin extends AbstractBasePlugIn {

}
