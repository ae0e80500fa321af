// Stand-in for the host platform's field tree builder. The tree of an entity: a "billhead" node with a node
// per head field (id = field name; a reference field with its entity's fields, "field.sub", below), and a
// node per entry (id = entry name) with its fields, ids and references as in the head.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.metadata.entity.EntityMetadata;

public class FormTreeBuilder {
	public static TreeNode buildEntityFieldsTree(EntityMetadata metadata, EntityFieldTreeBuildOption option) {
		MainEntityType type = metadata.getEntityType();
		TreeNode root = new TreeNode("", type.getName(), type.getDisplayName().toString());
		TreeNode head = new TreeNode(root.getId(), "billhead", type.getDisplayName().toString());
		root.addChild(head);
		for (IDataEntityProperty p : type.getProperties()) {
			if (p instanceof EntryProp) {
				DynamicObjectType entry = ((EntryProp) p).getItemType();
				TreeNode node = new TreeNode(root.getId(), p.getName(), p.getDisplayName().toString());
				addFields(node, entry, "", option, false, true);
				root.addChild(node);
			} else if (p != type.getPrimaryKey()) {
				head.addChild(fieldNode(head.getId(), "", p, option, true));
			}
		}
		return root;
	}

	public static TreeNode buildRefEntityTree(String number, EntityFieldTreeBuildOption option) {
		return buildEntityFieldsTree(new EntityMetadata(EntityMetadataCache.getDataEntityType(number)), option);
	}

	private static void addFields(TreeNode parent, DynamicObjectType type, String prefix, EntityFieldTreeBuildOption option,
			boolean includePk, boolean expandReference) {
		for (IDataEntityProperty p : type.getProperties()) {
			if (!(p instanceof EntryProp) && (includePk || !"id".equals(p.getName()))) {
				parent.addChild(fieldNode(parent.getId(), prefix, p, option, expandReference));
			}
		}
	}

	private static TreeNode fieldNode(String parentId, String prefix, IDataEntityProperty p, EntityFieldTreeBuildOption option,
			boolean expandReference) {
		TreeNode node = new TreeNode(parentId, prefix + p.getName(), p.getDisplayName().toString());
		if (expandReference && p instanceof BasedataProp && EntityMetadataCache.exists(((BasedataProp) p).getBaseEntityId())) {
			addFields(node, ((BasedataProp) p).getDynamicComplexPropertyType(), p.getName() + ".", option,
					option.isIncludeBDPropPK(), false);
		}
		return node;
	}
}
