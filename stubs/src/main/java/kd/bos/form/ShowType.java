// Stand-in for the host platform's way a form opens.
package kd.bos.form;

public enum ShowType {
	MainNewTabPage, Modal, InContainer, NonModal, Floating
}
