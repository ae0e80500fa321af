// Stand-in for the host platform's hyperlink listener of an entry grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {
	void hyperLinkClick(HyperLinkClickEvent evt);
}
