// Stand-in for the host platform's view of a tree list.
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {
	ITreeModel getTreeModel();

	TreeView getTreeView();

	void refresh();
}
