// Stand-in for the host platform's buttons of a confirmation.
package kd.bos.form;

public enum MessageBoxOptions {
	OK, OKCancel, YesNo, YesNoCancel
}
