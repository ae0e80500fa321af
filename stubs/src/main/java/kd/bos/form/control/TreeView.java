// Stand-in for the host platform's tree control: its nodes, the focused and checked ones, and the click, check and expand listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckEvent;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {
	private final List<TreeNode> nodes = new ArrayList<>();
	private final Set<String> checked = new LinkedHashSet<>();
	private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
	private final List<TreeNodeCheckListener> checkListeners = new ArrayList<>();
	private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
	private String focus;
	private boolean multi;
	private boolean rootVisible = true;

	public void addTreeNodeClickListener(TreeNodeClickListener listener) {
		if (!clickListeners.contains(listener)) {
			clickListeners.add(listener);
		}
	}

	public boolean hasClickListener(Object listener) {
		return clickListeners.contains(listener);
	}

	public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
		checkListeners.add(listener);
	}

	public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
		queryListeners.add(listener);
	}

	/** Adds the node under its parent when the tree has it, else at the top (in place of a top node of its id). */
	public void addNode(TreeNode node) {
		TreeNode parent = find(node.getParentid());
		if (parent != null && parent != node) {
			parent.addChild(node);
		} else {
			nodes.removeIf(n -> n.getId().equals(node.getId()));
			nodes.add(node);
		}
	}

	public void addNodes(List<TreeNode> list) {
		list.forEach(this::addNode);
	}

	/** Shows this node as the whole tree. */
	public void setRootNode(TreeNode root) {
		nodes.clear();
		nodes.add(root);
	}

	public void deleteAllNodes() {
		nodes.clear();
		checked.clear();
		focus = null;
	}

	/** Redraws the node: a new one replaces the old one's text and children, which lose their check marks. */
	public void updateNode(TreeNode node) {
		TreeNode old = find(node.getId());
		if (old == null) {
			addNode(node);
		} else if (old != node) {
			checked.removeIf(id -> old.getTreeNode(id) != null);
			old.setText(node.getText());
			old.setChildren(node.getChildren());
		}
	}

	public TreeNode find(String id) {
		for (TreeNode n : nodes) {
			TreeNode found = n.getTreeNode(id);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public void focusNode(TreeNode node) {
		focus = node.getId();
	}

	public String getFocus() {
		return focus;
	}

	public void showNode(String id) {
		focus = id;
	}

	public void expand(String id) {
		TreeNode n = find(id);
		if (n != null) {
			n.setIsOpened(true);
		}
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	public void setRootVisible(boolean rootVisible) {
		this.rootVisible = rootVisible;
	}

	public void checkNodes(List<TreeNode> list) {
		list.forEach(n -> checked.add(n.getId()));
	}

	public void uncheckNodes(List<String> ids) {
		checked.removeAll(ids);
	}

	public Set<String> getChecked() {
		return checked;
	}

	/** A click on the node, by the user or the code: it takes the focus and the listeners are told. */
	public void treeNodeClick(String parentId, String nodeId) {
		focus = nodeId;
		TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
		new ArrayList<>(clickListeners).forEach(l -> l.treeNodeClick(e));
	}

	/** The user clicks a node; one whose children were never loaded (an empty list; a leaf has none) is expanded first. */
	public void click(String nodeId) {
		TreeNode n = find(nodeId);
		String parentId = n == null ? null : n.getParentid();
		if (n != null && n.getChildren() != null && n.getChildren().isEmpty() && !queryListeners.isEmpty()) {
			TreeNodeEvent e = new TreeNodeEvent(this, parentId, nodeId);
			queryListeners.forEach(l -> l.queryTreeNodeChildren(e));
			n.setIsOpened(true);
		}
		treeNodeClick(parentId, nodeId);
	}

	/** The user ticks or unticks a node. */
	public void check(String nodeId) {
		boolean now = checked.add(nodeId) || !checked.remove(nodeId);
		TreeNode n = find(nodeId);
		TreeNodeCheckEvent e = new TreeNodeCheckEvent(this, n == null ? null : n.getParentid(), nodeId, now);
		checkListeners.forEach(l -> l.treeNodeCheck(e));
	}

	@Override
	public String describe() {
		StringBuilder sb = new StringBuilder(multi ? "(multi)" : "");
		for (TreeNode n : nodes) {
			if (rootVisible || nodes.size() > 1 || n.getChildren() == null) {
				append(sb, n, 0);
			} else {
				n.getChildren().forEach(c -> append(sb, c, 0));
			}
		}
		return sb.toString();
	}

	private void append(StringBuilder sb, TreeNode n, int depth) {
		sb.append("\n    ").append("  ".repeat(depth)).append(n.getId().equals(focus) ? "* " : "- ")
				.append(checked.contains(n.getId()) ? "[x] " : "").append(n.getText()).append(" (").append(n.getId()).append(')');
		if (n.getChildren() != null) {
			n.getChildren().forEach(c -> append(sb, c, depth + 1));
		}
	}
}
