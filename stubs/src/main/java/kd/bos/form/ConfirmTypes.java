// Stand-in for the host platform's kind of a confirmation.
package kd.bos.form;

public enum ConfirmTypes {
	Default, Save, Delete
}
