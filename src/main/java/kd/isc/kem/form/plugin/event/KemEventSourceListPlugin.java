/*
 * Adds no behaviour; every hook falls back to AbstractListPlugin defaults.
 */
package kd.isc.kem.form.plugin.event;

import kd.bos.list.plugin.AbstractListPlugin;

public class KemEventSourceListPlugin extends AbstractListPlugin {

}
