/*
 * Drives an event-definition form by wiring button, grid-cell and F7 listeners and keeping the
 * business-object, operation and biz_type fields consistent as they change. Loading or copying
 * puts the stored script into the code editor. For event type "5" with biz_type "1", it also finds
 * the integration object by number, name and data source, then refills isc_bizobject and its
 * operation combo. The field picker returns dotted field paths. Each path becomes a single chain
 * of nodes that mergeTreeRows walks level by level, reusing existing data_entry rows and passing
 * parent ids through the page cache keys fstid and notfstid.
 */
package kd.isc.kem.form.plugin.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.base.BaseModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.form.util.DataTypeUtil;
import kd.isc.kem.form.util.FormOpener;

/**
 * 中台消息 插件类
 *
 */
public class KemEventBasePlugin extends AbstractKemEventBasePlugin implements CellClickListener, BeforeF7SelectListener {

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only open and close change anything in click below; a click on changewebhook gets no
		// handling in this class beyond the superclass call.
		this.addClickListeners(new String[]{"changewebhook","open","close"});
		EntryGrid bodyGrid = this.getView().getControl("web_req_body");
		bodyGrid.addCellClickListener(this);
		BasedataEdit group = this.getControl("group");
		group.addBeforeF7SelectListener(this);
		BasedataEdit isc_bizobject = this.getControl("isc_bizobject");
		isc_bizobject.addBeforeF7SelectListener(this);
	}
	

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		Object type = this.getView().getFormShowParameter().getCustomParam("eventtype");
		// String concatenation stores the text "null" when no eventtype parameter was passed;
		// setFieldMustInput and buildBillEntityData compare this value with "5".
		this.getModel().setValue("eventtype", type + "");
	}
	
	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// The editor text is set before buildBillEntityData runs, and neither step depends on the
		// other.
		buildParamsByJson();
		buildBillEntityData();
	}
	
	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		buildParamsByJson();
		buildBillEntityData();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 绑定完成后，设置控件是否必录
		setFieldMustInput();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String name = e.getProperty().getName();
		// Changes to webapiid get no handling in this method beyond the superclass call.
		if (!name.equals("webapiid")) {
			if (name.equals("number")) {
				this.getPageCache().put("number", this.getModel().getValue("number").toString());
			}
			else if (name.equals("isc_bizobject")) {
                this.getModel().setValue("isc_operation", null);
                this.getModel().setValue("operation", null);
                // 业务对象改变，重建操作下拉项并清空下面表格数据
                buildOpMulCombo();
                this.getModel().deleteEntryData("data_entry");
            }
            else if (name.equals("isc_operation")) {
                // operation mirrors the chosen isc_operation; buildBillEntityData later reads it
                // to restore isc_operation after a load.
                this.getModel().setValue("operation", this.getModel().getValue("isc_operation"));
            }
            else if (name.equals("biz_type")) {
            	// Required markers are recomputed before the fields are cleared, so they match the
            	// new biz_type.
            	setFieldMustInput();
                Object type = this.getModel().getValue("biz_type");
                // With "1", the object picker drives the form, so only its operation is cleared.
                // With any other value, the object and its data source are cleared instead. Both
                // paths then clear operation and the typed number and name.
                if (type.equals("1")) {
                	this.getModel().setValue("isc_operation", null);
                }
                else {
                	this.getModel().setValue("isc_bizobject", null);
                	this.getModel().setValue("datasourceid", null);
                }
                this.getModel().setValue("operation", null);
                this.getModel().setValue("bizobjectnumber", "");
                this.getModel().setValue("bizobjectname", "");
            }
		}

	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (operateKey.equals("getprop")) {
			Object bizobject = this.getModel().getValue("isc_bizobject");
			if (bizobject == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象。",
						"KemEventBasePlugin_11", "isc-kem-formplugin", new Object[0]));
			} else {
				long bizObjectId = ((DynamicObject) bizobject).getLong("id");
				// An object with id 0 gets the same tip as no object and opens no picker.
				if (bizObjectId == 0) {
					this.getView().showTipNotification(ResManager.loadKDString("请先选择源集成对象。",
							"KemEventBasePlugin_11", "isc-kem-formplugin", new Object[0]));
					return;
				}
				HashMap<String, Object> param = new HashMap<String, Object>(3);
				param.put("id", bizObjectId);
				param.put("$type", "reader_field");
				param.put("$row", 0);
				// The picker's result comes back to closedCallBack under action id reader_field
				// and is merged into data_entry by buildParamEntry.
				FormOpener.showForm(this, "kem_isc_field_slected" ,null, param, "reader_field");
			}
		}
	}

	@Override
	public void cellClick(CellClickEvent evt) {
		String field = evt.getFieldKey();
		Map<String, Object> params = new HashMap<String, Object>();
		// Only real rows of the value column open the editor; a row of -1 is ignored.
		if (field.equals("req_b_param_value") && evt.getRow()!=-1) {
			params.put("paramtype", 1);
			params.put("type", 0);
			params.put("lab", 1);
			// An empty cell passes no current value.
			String value = (String) this.getModel().getValue("req_b_param_value",evt.getRow());
			if (StringUtil.isNotEmpty(value)) {
				params.put("paravalue",value);
			}
			// The edited value returns to closedCallBack under action id kem_params_value.
			FormOpener.showForm(this, "kem_params_value", 
					ResManager.loadKDString("输入参数值", "KemSubscribeBasePlugin_2", "isc-kem-formplugin", new Object[0]), 
					params, "kem_params_value");
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {

	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control)evt.getSource();
		if (!control.getKey().equals("changewebhook")) {
			// open and close swap visibility, so exactly one of the two buttons shows, and
			// api_script is visible only while close is.
			if (control.getKey().equals("open")) {
				this.getView().setVisible(Boolean.TRUE, new String[] {"close", "api_script"});
				this.getView().setVisible(Boolean.FALSE, new String[] {"open"});
			}
			else if (control.getKey().equals("close")) {
				this.getView().setVisible(Boolean.FALSE, new String[] {"close", "api_script"});
				this.getView().setVisible(Boolean.TRUE, new String[] {"open"});
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// A dialog closed without data, or the changewebhook action, changes nothing.
		if (null == evt.getReturnData() || "changewebhook".equals(evt.getActionId())) {
			return;
		}
		if ("kem_params_value".equals(evt.getActionId())) {
			// The value is written to whichever web_req_body row is current when the dialog
			// closes.
			int index = this.getModel().getEntryCurrentRowIndex("web_req_body");
			String datas = (String)evt.getReturnData();
			this.getModel().setValue("req_b_param_value", datas, index);
		}
		else if ("reader_field".equals(evt.getActionId())) {
			buildParamEntry(evt.getReturnData());
		}
	}
	
	/**
	 * 窗口关闭，数据是否改变禁用
	 */
	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Closing the form skips the unsaved-changes prompt.
		e.setCheckDataChange(false);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();
		if (name.equals("group")) {
			DynamicObject group = (DynamicObject) this.getModel().getValue("group");
			if (group != null) {
				// The filter uses the data source of the group already chosen, and is added to
				// both the list and its tree; with no group chosen, no filter is added.
				QFilter qFilter = new QFilter("datasourceid.id", "=", group.getLong("datasourceid.id"));
				evt.getCustomQFilters().add(qFilter);
                ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
                showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
			}
		}
		else if (name.equals("isc_bizobject")) {
			ListShowParameter showParameter = (ListShowParameter)evt.getFormShowParameter();
            showParameter.setFormId("bos_listf7");
            if (null != this.getModel().getValue("datasourceid")) {
            	// Business objects are limited to those whose group matches the chosen data
            	// source; with none chosen, all are listed.
            	showParameter.getListFilterParameter().getQFilters().add(new QFilter("group.id", "=", ((DynamicObject)this.getModel().getValue("datasourceid")).get("Id")));
            }
		}
	}

	private void buildDataEntryByApi(DynamicObject api) {
	}

	private static Object getParamExample(String paramName, String example, boolean isMul, String paramtype) {
		return null;
	}

	private Map<String, Integer> getParentRowIndex(DynamicObject resp) {
		return null;
	}

	private void buildParamsByJson() {
		// Copies the stored script field value into the code editor control.
		CodeEdit edit = getControl(KEY_CODEEDITAP);
		edit.setText((String) getModel().getValue(KEY_REQUESTSCRIPT_TAG));
	}

	private void buildOpMulCombo() {
		// Each row of event_entryentity becomes one item, with event_label as the caption and
		// event_number as the value; with no object chosen, the existing items are left unchanged.
		if (null != this.getModel().getValue("isc_bizobject")) {
            DynamicObject bizObject = (DynamicObject)this.getModel().getValue("isc_bizobject");
            MulComboEdit ed = this.getControl("isc_operation");
            List<ComboItem> items = new ArrayList<ComboItem>();
            for (DynamicObject op : bizObject.getDynamicObjectCollection("event_entryentity")) {
                ComboItem item = new ComboItem();
                item.setCaption(new LocaleString(op.getString("event_label")));
                item.setValue(op.getString("event_number"));
                items.add(item);
            }
            ed.setComboItems(items);
        }
	}
	
	/**
	 * 设置控件是否必录
	 */
	private void setFieldMustInput() {
		BaseModel model = (BaseModel)this.getModel();
		// Only event type "5" sets these flags; any other type leaves them as they are.
		if (model.getValue("eventtype").equals("5")) {
			TextEdit number = this.getControl("bizobjectnumber");
			TextEdit name = this.getControl("bizobjectname");
			number.setMustInput(true);
			name.setMustInput(true);
			
			String bizType = model.getValue("biz_type").toString();
			BasedataEdit edit = this.getControl("isc_bizobject");
			ComboEdit iscOp = this.getControl("isc_operation");
			TextEdit op = this.getControl("operation");
			// Example: with biz_type "1", isc_bizobject and isc_operation are required and
			// operation is optional; with any other value, only operation is required.
			boolean isIscObject = bizType.equals("1");
			edit.setMustInput(isIscObject);
			iscOp.setMustInput(isIscObject);
			op.setMustInput(!isIscObject);
		}
	}
	
	/**
	 * 集成业务对象模式下，根据数据对应的集成对象回填业务对象，并构建操作下拉框数据
	 */
	private void buildBillEntityData() {
		if (this.getModel().getValue("eventtype").equals("5") && this.getModel().getValue("biz_type").equals("1")) {
			// The object is matched on full_name, name and data source group; queryOne yields one
			// row or null, and on null the form keeps its typed values.
			QFilter qFilter = new QFilter("full_name", "=", this.getModel().getValue("bizobjectnumber")) 
					.and(new QFilter("name", "=", this.getModel().getValue("bizobjectname"))
					.and(new QFilter("group.id", "=", ((DynamicObject)this.getModel().getValue("datasourceid")).get("Id"))));
			DynamicObject meta = QueryServiceHelper.queryOne("isc_metadata_schema", "Id", qFilter.toArray());
			if (null != meta) {
				this.getModel().setValue("isc_bizobject", meta.get("Id"));
				buildOpMulCombo();
				// The combo items must be rebuilt before this call so the saved operation matches
				// one of the new items.
				this.getModel().setValue("isc_operation", this.getModel().getValue("operation"));
			}
		}
	}
	
	/**
	 * 刷新参数表
	 * @param data 选择字段界面返回的数据
	 */
	private void buildParamEntry(Object data) {
		// The picker data is a map whose resultList holds one map per field. Each field is merged
		// on its own, and the grid is refreshed once at the end.
		for (Object row : (List<?>) ((Map<?, ?>) data).get("resultList")) {
			buildTreeRow(((Map<?, ?>) row).get("full_number").toString(), (Map<?, ?>) row);
		}
		this.getView().updateView("data_entry");
	}
	
	/**
	 * 构建树结构行数据
	 */
	private void buildTreeRowData(Map map, int index) {
		// Each value is read with toString, so every one of these keys must be present and
		// non-null in the row map.
		String number  = map.get("number").toString();
		String is_primary_key = map.get("is_primary_key").toString();
		String full_name  = map.get("full_name").toString();
		String name = map.get("name").toString();
		String data_type  = map.get("data_type").toString();
		String data_schema  = map.get("data_schema").toString();
		String remark  = map.get("remark").toString();
		String value = map.get("value").toString();
		String full_number = map.get("full_number").toString();
		String required = map.get("required").toString();
		
		// 根据数据类型切换参数类型
		String type = DataTypeUtil.convertType(data_type);
		this.getModel().setValue("paratype", type, index);
		// Example: required "true" gives "1"; any other text gives "0".
		this.getModel().setValue("isrequired", required.equals("true") ? "1" : "0", index);
		// paradesc gets full_name here, but mergeTreeRows may overwrite it with a matching
		// property's label.
		this.getModel().setValue("paradesc", full_name, index);
		this.getModel().setValue("data_example",data_schema, index);
		this.getModel().setValue("full_number", full_number, index);
	}
	
	/**
	 * 对象树结构
	 *
	 */
	private static class Node {
		/**
		 * Each node built by generateHierarchy holds one path segment and a children list with
		 * exactly one element, which is null after the last segment.
		 */
		private String name;
		private List<Node> children;
	
		Node(String name) {
			this.name = name;
			children = new ArrayList<>();
		}
	}
	
	/**
	 * 构建对象树节点
	 * @param full_number 以点分隔的字段路径
	 * @param map 数据表数据集合
	 */
	public void buildTreeRow(String full_number, Map map) {
		// Example: "order.lines.qty" splits on literal dots into order → lines → qty → null.
		Node root = generateHierarchy(full_number.split("\\."), 0);
		// Example: merging "a.b" and then "a.c" creates a and b, then reuses a (fstid = a's Id)
		// and inserts c under it, so a appears once.
		mergeTreeRows(root, 0, -1, map);
	}

	private Node generateHierarchy(String[] parts, int index) {
		if (index >= parts.length) {
			return null;
		}
	
		Node node = new Node(parts[index]);
		// The null child of the last segment is the signal mergeTreeRows uses to clear both cache
		// keys.
		node.children.add(generateHierarchy(parts, index + 1));
	
		return node;
	}

	/**
	 * Merges one dotted path into the data_entry tree, reusing rows that already exist. The page
	 * cache keys fstid and notfstid pass the matched parent's id down one level, and each is
	 * removed once read, or past the leaf, which has no level below to read it.
	 */
	private void mergeTreeRows(Node node, int level, int index, Map map) {
		if (node == null) {
			this.getPageCache().remove("fstid");
			this.getPageCache().remove("notfstid");
			return;
		}
		
		// 是否为新建的行
		boolean isFirst = true;
		if (level == 0) { // 一级字段
			Map<String, Object> rowIndex = this.checkHasFieldFirst(node.name);
			if (rowIndex != null) { // 第一级已经存在
				// The row index is the row's seq minus one.
				index = (int)rowIndex.get("rowIndex");
				this.getPageCache().put("fstid", rowIndex.get("Id").toString());
				isFirst = false;
			}
			else {
				// A new top-level field is appended to the end of the entry.
				index = this.getModel().createNewEntryRow("data_entry");
				buildTreeRowData(map, index);
			}
		}
		else { // 其它级
			// 上级为新建行，直接插入下级行
			if (null == this.getPageCache().get("fstid") &&
					null == this.getPageCache().get("notfstid")) {
				// Neither key is set when the parent row was created in this same walk, so no
				// existing child can match. A row is inserted by passing the parent's row index to
				// insertEntryRow.
				index = this.getModel().insertEntryRow("data_entry", index);
				buildTreeRowData(map, index);
			}
			else {
				// 第一级存在，或者递归的某一级存在
				Long pid = 0L;
				if (null != this.getPageCache().get("fstid")) {
					pid = Long.valueOf(this.getPageCache().get("fstid"));
					this.getPageCache().remove("fstid");
				}
				// notfstid is read after fstid, so if both were set its id would be the one used;
				// each key is removed as it is read.
				if (null != this.getPageCache().get("notfstid")) {
					pid = Long.valueOf(this.getPageCache().get("notfstid"));
					this.getPageCache().remove("notfstid");
				}
				// A child is reused only when both its name and its pid match the parent's id.
				Map<String, Object> rowIndex = this.getRowIndexById(node.name, pid);
				if (rowIndex != null) { // 第N级已经存在
					index = (int)rowIndex.get("rowIndex");
					// Storing this row's id lets the next level look for its own child under it.
					this.getPageCache().put("notfstid", rowIndex.get("Id").toString());
					isFirst = false;
				}
				else {
					index = this.getModel().insertEntryRow("data_entry", index);
					buildTreeRowData(map, index);
				}
			}
		}
		
		if (index >= 0) {
			// isFirst stays true only for rows created in this call, so reused rows keep their
			// existing name, level and type.
			if (isFirst) {
				this.getModel().setValue("paraname", node.name, index);
				this.getModel().setValue("paranumber", node.name, index);
				// Levels start at 1 for top-level fields, which is the level checkHasFieldFirst
				// filters on.
				this.getModel().setValue("paralevel", level + 1, index);
				
				DynamicObject schema = this.getModel().getDataEntity().getDynamicObject("isc_bizobject");
				DynamicObjectCollection props = schema.getDynamicObjectCollection("prop_entryentity");
				for (DynamicObject prop : props) {
					if (prop.getString("prop_name").equals(this.getModel().getValue("paraname", index))) {
						// A property whose prop_name equals the segment overrides the row's type
						// and sets its number and description to the property's label.
						this.getModel().setValue("paratype", DataTypeUtil.convertType(prop.get("data_type")), index);
						this.getModel().setValue("paranumber", prop.get("prop_label"), index);
						this.getModel().setValue("paradesc", prop.get("prop_label"), index);
					}
				}
			}
		}
		
		for (Node child : node.children) {
			// The row index of this node is passed down, so its single child is placed relative to
			// this row.
			mergeTreeRows(child, level + 1, index, map);
		}
	}
	
	/**
	 * 检查第一级是否存在
	 * @param name 第一级名称
	 * @return 存在的情况返回该行数据
	 */
	private Map<String, Object> checkHasFieldFirst(String name) {
		Map<String, Object> map = new HashMap<>();
		DynamicObjectCollection rows = this.getModel().getEntryEntity("data_entry");
		// Only top-level rows (paralevel 1) are searched, so a nested field with the same name is
		// never matched.
		List<DynamicObject> lvs = rows.stream().filter(row -> row.getInt("paralevel") == 1)
				.collect(Collectors.toList());
		for (DynamicObject lv : lvs) {
			if (lv.getString("paraname").equals(name)) {
				map.put("Id", lv.getLong("Id"));
				// The first row with a matching name wins, and its index is its seq minus one.
				map.put("rowIndex", lv.getInt("seq") - 1);
				return map;
			}
		}
		return null;
	}
	
	/**
	 * 根据名称、id查询行是否存在
	 * @param name 名称
	 * @param parentId id
	 * @return 存在返回行数据
	 */
	private Map<String, Object> getRowIndexById(String name, Long parentId) {
		Map<String, Object> map = new HashMap<>();
		DynamicObjectCollection rows = this.getModel().getEntryEntity("data_entry");
		for (DynamicObject row : rows) {
			// getLong returns a primitive, so == unboxes parentId and compares values, not
			// references.
			if (row.getLong("pid") == parentId && row.getString("paraname").equals(name)) {
				map.put("Id", row.getLong("Id"));
				map.put("rowIndex", row.getInt("seq") - 1);
				return map;
			}
		}
		return null;
	}
	
	/**
	 * 遍历各行的下级行
	 */
	private void rebuildDataType() {
		DynamicObjectCollection datas = this.getModel().getEntryEntity("data_entry");
		for (int i = 0; i < datas.size(); ++i) {
			Long id = datas.get(i).getLong("Id");
			for (DynamicObject data : datas) {
				if (data.getLong("pid") == id) {
					
				}
			}
		}
	}
}
