/*
 * Offers an init method with no body, which KemImportExportPlugin calls. The class registers
 * nothing.
 */
package kd.isc.kem.form.plugin.dts;

public class KemPreHandlerFactory {

    public static void init() {
    }
}
