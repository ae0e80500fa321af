package kd.isc.kem.form.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * One event parameter row (id, parent id, name) while the script tree is built: it keeps the tree
 * node made for it and its child parameters.
 */
public class KemEventParmDataModel {
	private final Long id;
	/**
	 * 0 marks a top-level parameter, as with ServiceFlowParam.
	 */
	private final long pid;
	private final String name;
	/**
	 * Kept in the order added and read only through toString.
	 */
	private final List<KemEventParmDataModel> children = new ArrayList<>();
	/**
	 * Null until the tree node for this row has been made.
	 */
	private TreeNode treeNode;

	public KemEventParmDataModel(Long id, long pid, String name) {
		this.id = id;
		this.pid = pid;
		this.name = name;
	}

	public Long getId() {
		return id;
	}

	public long getPid() {
		return pid;
	}

	public String getName() {
		return name;
	}

	public void addChild(KemEventParmDataModel child) {
		children.add(child);
	}

	public TreeNode getTreeNode() {
		return treeNode;
	}

	public void setTreeNode(TreeNode treeNode) {
		this.treeNode = treeNode;
	}

	/** The name followed by the children, e.g. "order[no[], lines[qty[]]]". */
	@Override
	public String toString() {
		// Relies on ArrayList.toString, so a leaf "no" prints as "no[]".
		return name + children;
	}
}
