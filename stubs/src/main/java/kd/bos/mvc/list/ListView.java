// Stand-in for the host platform's list view: the rows of the bill form's entity that pass the list's
// filters (and, in a tree list, the current node), the rows ticked and focused, the list's operations
// on them, and the bill form a row opens in. Opened as a lookup, it returns the rows picked.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeBuildTreeNodeEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.Session;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ListView extends FormView implements ITreeListView, TreeNodeClickListener {
	/** Id of a tree list's root node, above the tree entity's top rows. */
	public static final String ROOT = "root";
	private static final Set<String> ROW_OPS = Set.of("submit", "unsubmit", "audit", "delete", "enable", "disable");

	private final ListShowParameter listParam;
	private final String billFormId;
	private final TreeView treeView = new TreeView();
	private final BillList billList = new BillList();
	private final TreeListModel treeModel;
	private final List<DynamicObject> rows = new ArrayList<>();
	private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
	private final List<FilterColumn> filterColumns = new ArrayList<>();
	private int current = -1;

	public ListView(Session session, ListShowParameter param, FormView parent) {
		super(session, param, parent);
		listParam = param;
		billFormId = param.getBillFormId() != null ? param.getBillFormId()
				: meta.containsKey("billForm") ? meta.getString("billForm") : param.getFormId();
		treeView.bind(this, "treeview");
		billList.bind(this, "billlistap");
		JSONObject tree = meta.getJSONObject("tree");
		treeModel = tree == null ? null : new TreeListModel(tree.getString("entity"), tree.getString("field"), treeView);
		treeView.addTreeNodeClickListener(this);
	}

	@Override
	protected String pluginsKey() {
		return "listPlugins";
	}

	private void fireList(Consumer<AbstractListPlugin> hook) {
		fire(p -> {
			if (p instanceof AbstractListPlugin) {
				hook.accept((AbstractListPlugin) p);
			}
		});
	}

	/** afterCreateNewData, the filter columns (filterContainerInit), the tree, then the rows. */
	@Override
	protected void loadData() {
		fire(p -> p.afterCreateNewData(new EventObject(this)));
		JSONArray columns = meta.getJSONArray("filterColumns");
		for (int i = 0; columns != null && i < columns.size(); i++) {
			filterColumns.add(new FilterColumn(columns.getString(i)));
		}
		FilterContainerInitArgs init = new FilterContainerInitArgs(this, filterColumns);
		fireList(p -> p.filterContainerInit(init));
		if (treeModel != null) {
			buildTree();
		}
		loadRows();
	}

	/** Builds the tree from the tree entity's rows that pass the tree filters; the current node stays when it still exists. */
	private void buildTree() {
		BeforeBuildTreeNodeEvent e = new BeforeBuildTreeNodeEvent(this);
		fire(p -> {
			if (p instanceof AbstractTreeListPlugin) {
				((AbstractTreeListPlugin) p).beforeBuildTreeNode(e);
			}
		});
		List<QFilter> filters = new ArrayList<>(treeModel.getTreeFilter());
		filters.addAll(listParam.getTreeFilterParameter().getQFilters());
		MainEntityType treeType = EntityMetadataCache.getDataEntityType(treeModel.getEntity());
		TreeNode root = new TreeNode("", ROOT, treeType.getDisplayName().toString());
		Map<String, TreeNode> nodes = new LinkedHashMap<>();
		Map<TreeNode, String> parents = new HashMap<>();
		for (DynamicObject row : BusinessDataServiceHelper.load(treeModel.getEntity(), "id,number,name,parent", filters.toArray(new QFilter[0]))) {
			TreeNode node = new TreeNode(ROOT, String.valueOf(row.getPkValue()), row.getString("name"));
			node.setLongNumber(row.getString("number"));
			nodes.put(node.getId(), node);
			DynamicObject parent = row.containsProperty("parent") ? row.getDynamicObject("parent") : null;
			parents.put(node, parent == null ? ROOT : String.valueOf(parent.getPkValue()));
		}
		for (TreeNode node : nodes.values()) {
			TreeNode parent = nodes.getOrDefault(parents.get(node), root);
			node.setParentid(parent.getId());
			parent.addChild(node);
		}
		Object currentNode = treeModel.getCurrentNodeId();
		treeModel.setRoot(root);
		treeModel.setCurrentNodeId(currentNode != null && root.getTreeNode(currentNode.toString()) != null ? currentNode : ROOT);
	}

	/** Reloads the rows: the list's filters, the plugins' (setFilter), the current node's; ticked rows stay ticked. */
	public void loadRows() {
		List<QFilter> filters = new ArrayList<>(listParam.getListFilterParameter().getQFilters());
		SetFilterEvent e = new SetFilterEvent(this, filters);
		fireList(p -> p.setFilter(e));
		Object order = null;
		if (treeModel != null) {
			TreeNode node = treeModel.getRoot().getTreeNode(String.valueOf(treeModel.getCurrentNodeId()));
			if (node != null && node != treeModel.getRoot()) {
				List<Object> ids = new ArrayList<>();
				collectIds(node, ids);
				filters.add(new QFilter(treeModel.getField() + ".id", "in", ids));
			}
			filters.addAll(treeModel.getTreeListFilter());
			order = treeModel.getQueryParas().get("order");
		}
		Set<Object> ticked = Arrays.stream(selected.getPrimaryKeyValues()).map(String::valueOf).collect(Collectors.toSet());
		rows.clear();
		rows.addAll(Arrays.asList(BusinessDataServiceHelper.load(billFormId, "id," + String.join(",", columns()), filters.toArray(new QFilter[0]))));
		if (order != null) {
			String[] by = order.toString().trim().split("\\s+");
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Comparator<DynamicObject> c = Comparator.comparing(r -> (Comparable) r.get(by[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
			rows.sort(by.length > 1 && "desc".equalsIgnoreCase(by[1]) ? c.reversed() : c);
		}
		selected.clear();
		current = -1;
		for (int i = 0; i < rows.size(); i++) {
			if (ticked.contains(String.valueOf(rows.get(i).getPkValue()))) {
				selected.add(rowInfo(i));
				current = i;
			}
		}
	}

	private static void collectIds(TreeNode node, List<Object> ids) {
		try {
			ids.add(Long.valueOf(node.getId()));
		} catch (NumberFormatException e) {
			ids.add(node.getId());
		}
		if (node.getChildren() != null) {
			node.getChildren().forEach(c -> collectIds(c, ids));
		}
	}

	/** The columns the list shows: "listFields" of the metadata, else the bill's head fields. */
	private List<String> columns() {
		JSONArray listed = meta.getJSONArray("listFields");
		if (listed != null) {
			return listed.toJavaList(String.class);
		}
		MainEntityType bill = EntityMetadataCache.getDataEntityType(billFormId);
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty p : bill.getProperties()) {
			if (p instanceof FieldProp && !(p instanceof EntryProp) && !(p instanceof MulBasedataProp) && p != bill.getPrimaryKey()) {
				names.add(p.getName());
			}
		}
		return names;
	}

	public List<DynamicObject> getRows() {
		return rows;
	}

	private ListSelectedRow rowInfo(int i) {
		DynamicObject row = rows.get(i);
		return new ListSelectedRow(row.getPkValue(), row.containsProperty("number") ? row.getString("number") : null);
	}

	/** The user ticks these rows (by index); the last one becomes the focused row. */
	public void select(int... indexes) {
		selected.clear();
		current = -1;
		for (int i : indexes) {
			if (i < 0 || i >= rows.size()) {
				throw new IllegalArgumentException("no row " + i);
			}
			selected.add(rowInfo(i));
			current = i;
		}
	}

	public ListSelectedRowCollection getSelectedRows() {
		return selected;
	}

	public ListSelectedRow getCurrentSelectedRowInfo() {
		return current < 0 ? null : rowInfo(current);
	}

	public String getBillFormId() {
		return billFormId;
	}

	public List<FilterColumn> getFilterColumns() {
		return filterColumns;
	}

	@Override
	protected ListSelectedRowCollection selectedRows() {
		ListSelectedRowCollection copy = new ListSelectedRowCollection();
		copy.addAll(selected);
		return copy;
	}

	// ---- the tree ----

	/** A tree list's tree is its control "treeview". */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		return "treeview".equals(key) && treeModel != null ? (T) treeView : super.getControl(key);
	}

	@Override
	public TreeListModel getTreeModel() {
		return treeModel;
	}

	@Override
	public TreeView getTreeView() {
		return treeView;
	}

	/** Rebuilds the tree and reloads the rows. */
	@Override
	public void refresh() {
		if (treeModel != null) {
			buildTree();
		}
		loadRows();
	}

	/** A node of the tree list was clicked: it becomes the current node, the plugins hear it, the rows follow it. */
	@Override
	public void treeNodeClick(TreeNodeEvent e) {
		if (treeModel == null) {
			return;
		}
		treeModel.setCurrentNodeId(String.valueOf(e.getNodeId()));
		treeModel.getTreeListFilter().clear();
		fire(p -> {
			if (p instanceof AbstractTreeListPlugin && !treeView.hasClickListener(p)) {
				((AbstractTreeListPlugin) p).treeNodeClick(e);
			}
		});
		loadRows();
	}

	// ---- the user's actions and the list's operations ----

	/** The user clicks a row's hyperlink: billListHyperLinkClick, then (not cancelled) the row opens in its bill form. */
	@Override
	public void link(String field, int row) {
		select(row);
		HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(billList, field, row));
		fireList(p -> p.billListHyperLinkClick(args));
		if (!args.isCancel()) {
			showBill(rows.get(row).getPkValue());
		}
	}

	/** Opens a row (or, for null, a new one) in the bill form, after beforeShowBill (cancel stops it). */
	public void showBill(Object pk) {
		BillShowParameter p = new BillShowParameter();
		p.setFormId(billFormId);
		p.setPkId(pk);
		p.setBillStatus(pk == null ? BillOperationStatus.ADDNEW : status(rows.get(current)));
		p.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		if (treeModel != null) {
			p.setCustomParam("tree_parent_id", treeModel.getCurrentNodeId());
			if (pk == null && !ROOT.equals(treeModel.getCurrentNodeId())) {
				p.setCustomParam(treeModel.getField(), treeModel.getCurrentNodeId());
			}
		}
		BeforeShowBillFormEvent e = new BeforeShowBillFormEvent(this, p);
		fireList(l -> l.beforeShowBill(e));
		if (!e.isCancel()) {
			showForm(p);
		}
	}

	/** A bill opens in the status of its row: saved, submitted or audited. */
	private BillOperationStatus status(DynamicObject row) {
		for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(billFormId).getProperties()) {
			if (p instanceof BillStatusProp && row.containsProperty(p.getName())) {
				String s = row.getString(p.getName());
				return "B".equals(s) ? BillOperationStatus.SUBMIT : "C".equals(s) ? BillOperationStatus.AUDIT : BillOperationStatus.EDIT;
			}
		}
		return BillOperationStatus.EDIT;
	}

	/** A tree list's own buttons: btnnew, btnedit and btndel add a child to, edit or delete the current node of the tree. */
	@Override
	protected void runBoundOperation(String key) {
		Object node = treeModel == null ? null : treeModel.getCurrentNodeId();
		if (node == null || !Set.of("btnnew", "btnedit", "btndel").contains(key)) {
			super.runBoundOperation(key);
		} else if ("btndel".equals(key)) {
			showOperationResult(OperationServiceHelper.executeOperate("delete", treeModel.getEntity(), new Object[] { Long.valueOf(node.toString()) },
					OperateOption.create()));
			refresh();
		} else {
			BaseShowParameter p = new BaseShowParameter();
			p.setFormId(treeModel.getEntity());
			p.getOpenStyle().setShowType(ShowType.Modal);
			if ("btnedit".equals(key)) {
				p.setPkId(Long.valueOf(node.toString()));
				p.setBillStatus(BillOperationStatus.EDIT);
			} else if (!ROOT.equals(node)) {
				p.setCustomParam("parent", node);
			}
			showForm(p);
		}
	}

	/** The user confirms a lookup: the rows ticked go back to the opener and the list closes. */
	public void returnSelected() {
		returnDataToParent(selectedRows());
		close();
	}

	@Override
	protected void operate(String opType, String operateKey, OperationResult result) {
		if (ROW_OPS.contains(opType) || "modify".equals(opType)) {
			if (selected.isEmpty()) {
				result.setSuccess(false);
				result.setMessage("请选择要执行的数据。");
			} else if ("modify".equals(opType)) {
				showBill(getCurrentSelectedRowInfo().getPrimaryKeyValue());
			} else {
				copy(OperationServiceHelper.executeOperate(opType, billFormId, selected.getPrimaryKeyValues(), OperateOption.create()), result);
				loadRows();
			}
		} else if ("new".equals(opType)) {
			showBill(null);
		} else if ("refresh".equals(opType)) {
			refresh();
		} else if ("close".equals(opType)) {
			close();
		} else {
			// an operation the list does not run itself succeeds on the ticked rows
			result.getSuccessPkIds().addAll(Arrays.asList(selected.getPrimaryKeyValues()));
		}
	}

	/** A bill this list opened has closed: the rows are reloaded. */
	@Override
	public void childClosed(FormView child) {
		if (child.getFormShowParameter() instanceof BillShowParameter) {
			refresh();
		}
	}

	@Override
	protected String state() {
		return listParam.isLookUp() ? " (lookup: select rows, then return)" : " (list)";
	}

	@Override
	protected void describeBody(StringBuilder sb) {
		for (FilterColumn c : filterColumns) {
			if (c.getDefaultValue() != null) {
				sb.append("\n  filter ").append(c.getFieldName()).append(" = ").append(c.getDefaultValue());
			}
		}
		if (treeModel != null) {
			sb.append("\n  tree:").append(treeView.describe());
		}
		sb.append("\n  rows: ").append(rows.size());
		Set<Object> ticked = new HashSet<>(Arrays.asList(selected.getPrimaryKeyValues()));
		for (int i = 0; i < rows.size(); i++) {
			sb.append("\n    ").append(i == current ? "*" : " ").append('[').append(i).append("] ")
					.append(ticked.contains(rows.get(i).getPkValue()) ? "[x] " : "").append(row(rows.get(i), columns()));
		}
	}
}
