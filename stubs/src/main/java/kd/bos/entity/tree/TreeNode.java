// Stand-in for the host platform's tree node: id, parent id, text and children, with display flags.
// A plain bean, so SerializationUtils turns it into JSON and back.
package kd.bos.entity.tree;

import java.util.ArrayList;
import java.util.List;

public class TreeNode {
	private String id;
	private String parentid;
	private String text;
	private Object data;
	private List<TreeNode> children;
	private boolean checkable = true;
	private boolean isOpened;
	private boolean expend;
	private String icon;
	private String longNumber;
	private String type;

	public TreeNode() {
	}

	public TreeNode(String parentId, String id, String text) {
		this.parentid = parentId;
		this.id = id;
		this.text = text;
	}

	public TreeNode(String parentId, String id, String text, Object data) {
		this(parentId, id, text);
		this.data = data;
	}

	public void addChild(TreeNode child) {
		if (children == null) {
			children = new ArrayList<>();
		}
		children.add(child);
	}

	public void addChildren(List<TreeNode> nodes) {
		for (TreeNode node : nodes) {
			addChild(node);
		}
	}

	/** This node or a descendant with that id; null when none. */
	public TreeNode getTreeNode(String nodeId) {
		return getTreeNode(nodeId, Integer.MAX_VALUE);
	}

	/** This node or a descendant at most depth levels down with that id; null when none. */
	public TreeNode getTreeNode(String nodeId, int depth) {
		if (nodeId != null && nodeId.equals(id)) {
			return this;
		}
		if (children == null || depth <= 0) {
			return null;
		}
		for (TreeNode child : children) {
			TreeNode found = child.getTreeNode(nodeId, depth - 1);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentid() {
		return parentid;
	}

	public void setParentid(String parentid) {
		this.parentid = parentid;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public List<TreeNode> getChildren() {
		return children;
	}

	public void setChildren(List<TreeNode> children) {
		this.children = children;
	}

	public boolean isCheckable() {
		return checkable;
	}

	public void setCheckable(boolean checkable) {
		this.checkable = checkable;
	}

	public boolean getIsOpened() {
		return isOpened;
	}

	public void setIsOpened(boolean isOpened) {
		this.isOpened = isOpened;
	}

	public boolean isExpend() {
		return expend;
	}

	public void setExpend(boolean expend) {
		this.expend = expend;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public String getLongNumber() {
		return longNumber;
	}

	public void setLongNumber(String longNumber) {
		this.longNumber = longNumber;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
