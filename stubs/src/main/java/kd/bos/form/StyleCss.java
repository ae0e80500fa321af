// Stand-in for the host platform's inline style of an opened form.
package kd.bos.form;

public class StyleCss {
	private String width;

	public String getWidth() {
		return width;
	}

	public void setWidth(String width) {
		this.width = width;
	}
}
