// Stand-in for the host platform's tree list model: the tree of a tree list (its root, current node
// and filters) over the rows of the tree's entity, and the list's query parameters.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.list.ITreeModel;
import kd.bos.orm.query.QFilter;

public class TreeListModel implements ITreeModel {
	private final String entity;
	private final String field;
	private final TreeView treeView;
	private final List<QFilter> treeFilter = new ArrayList<>();
	private final List<QFilter> treeListFilter = new ArrayList<>();
	private final Map<String, Object> queryParas = new HashMap<>();
	private TreeNode root;
	private Object currentNodeId;

	public TreeListModel(String entity, String field, TreeView treeView) {
		this.entity = entity;
		this.field = field;
		this.treeView = treeView;
	}

	/** The entity whose rows make the tree. */
	public String getEntity() {
		return entity;
	}

	/** The list's field that refers to the tree's rows. */
	public String getField() {
		return field;
	}

	@Override
	public TreeNode getRoot() {
		return root;
	}

	@Override
	public void setRoot(TreeNode root) {
		this.root = root;
		treeView.setRootNode(root);
	}

	@Override
	public Object getCurrentNodeId() {
		return currentNodeId;
	}

	@Override
	public void setCurrentNodeId(Object id) {
		currentNodeId = id;
		treeView.showNode(String.valueOf(id));
	}

	@Override
	public List<QFilter> getTreeFilter() {
		return treeFilter;
	}

	@Override
	public List<QFilter> getTreeListFilter() {
		return treeListFilter;
	}

	/** The list's query parameters; "order" ("field asc|desc") orders its rows. */
	public Map<String, Object> getQueryParas() {
		return queryParas;
	}
}
