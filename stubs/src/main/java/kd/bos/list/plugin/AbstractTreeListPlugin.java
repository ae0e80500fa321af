// Stand-in for the host platform's tree list plugin base: the list's tree and its hooks.
package kd.bos.list.plugin;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;

public class AbstractTreeListPlugin extends AbstractListPlugin {
	public ITreeListView getTreeListView() {
		return (ITreeListView) getView();
	}

	public ITreeModel getTreeModel() {
		return getTreeListView().getTreeModel();
	}

	public void beforeBuildTreeNode(BeforeBuildTreeNodeEvent e) {
	}

	public void treeNodeClick(TreeNodeEvent e) {
	}
}
