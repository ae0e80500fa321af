// Stand-in for the host platform's container control.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {
	private String backgroundImg;

	public void setBackgroundImg(String backgroundImg) {
		this.backgroundImg = backgroundImg;
	}

	@Override
	public String describe() {
		return backgroundImg == null ? null : "background " + backgroundImg;
	}
}
