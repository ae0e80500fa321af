// Stand-in for the host platform's anchor item: a control key and its caption, with optional children.
package kd.bos.entity;

public class AnchorItems {
	private final String key;
	private final String text;
	private final Object children;

	public AnchorItems(String key, String text, Object children) {
		this.key = key;
		this.text = text;
		this.children = children;
	}

	public String getKey() {
		return key;
	}

	public String getText() {
		return text;
	}

	public Object getChildren() {
		return children;
	}
}
