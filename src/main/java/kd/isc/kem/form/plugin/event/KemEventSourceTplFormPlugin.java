/*
 * Adds no behaviour; every hook falls back to AbstractFormPlugin defaults.
 */
package kd.isc.kem.form.plugin.event;

import kd.bos.form.plugin.AbstractFormPlugin;

public class KemEventSourceTplFormPlugin extends AbstractFormPlugin {

}
