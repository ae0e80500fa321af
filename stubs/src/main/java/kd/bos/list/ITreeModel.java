// Stand-in for the host platform's tree model of a tree list: its root, current node and filters.
package kd.bos.list;

import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.orm.query.QFilter;

public interface ITreeModel {
	TreeNode getRoot();

	void setRoot(TreeNode root);

	Object getCurrentNodeId();

	void setCurrentNodeId(Object id);

	/** Filters on the tree's own rows; callers add to it. */
	List<QFilter> getTreeFilter();

	/** Filters the current node adds to the list's rows; callers add to it. */
	List<QFilter> getTreeListFilter();
}
