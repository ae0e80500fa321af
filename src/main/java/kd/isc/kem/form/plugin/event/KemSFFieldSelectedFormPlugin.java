/*
 * Drives a field-picker dialog over a metadata schema record. A lazily loaded tree walks the
 * schema's properties and the schemas they point to, and a grid lists the properties of the
 * clicked node. Ticking grid rows keeps two entries in step: the flat "selectedentry" list of
 * picked properties, and "data_entry", a parameter tree linked by id and pid with one row per
 * segment of a dotted full number. The page cache carries state between events: the root schema
 * id, its group as data source, the last ticked grid rows, and schema references keyed by property
 * name. The parent view's data_entry seeds this form on creation and is replaced from it when OK
 * is pressed, which also returns the picked rows as "resultList".
 */
package kd.isc.kem.form.plugin.event;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.dc.meta.MetadataSchemaFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.meta.MetaSchemaUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.connector.server.MetaType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.Pair;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.form.util.DataTypeUtil;

/**
 * Holds only static constants, so every value that must survive from one event to the next lives
 * in the page cache or in the form model.
 */
public class KemSFFieldSelectedFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener,
		TreeNodeQueryListener, RowClickEventListener, SearchEnterListener, HyperLinkClickListener {

	private final static String REMARK = "remark";
	private final static String DATA_TYPE = "data_type";
	private final static String PROP_LABEL = "prop_label";
	private final static String DATA_SCHEMA = "data_schema";
	private final static String PROP_NAME = "prop_name";
	private final static String PROP_ENTRYENTITY = "prop_entryentity";
	/**
	 * A node id carrying this suffix names a schema id directly; queryTreeNodeChildren loads that
	 * id after stripping the suffix, and treeNodeClick strips it as well.
	 */
	private final static String NAME_SUFFIX = "@TABLE";
	private final static String ISC_METADATA_SCHEMA = "isc_metadata_schema";
	private final static String PARAM_ROW = "$row";
	private final static String PARAM_TYPE = "$type";

	private final static String NUMBER = "number";
	private final static String FULL_NUMBER = "full_number";
	private final static String KEY_TREE = "treeviewap";
	private final static String KEY_ENTRY_ENTITY = "entryentity";
	private final static String KEY_SEARCH = "searchap";
	private final static String KEY_BTN_OK = "btnok";
	private final static String KEY_BTN_CANCEL = "btncancel";
	private final static String KEY_BTN_SYNC = "btn_sync";

	/**
	 * Schema types whose tree node may receive children in addTreeNodes even when it is not the
	 * root node.
	 */
	private final static Set<String> META_TYPES = new HashSet<>(
			Arrays.asList("TABLE", "VIEW", "ENTITY", "STRUCT", "meta"));
	private final static Set<String> NODE_TYPES = new HashSet<>(
			Arrays.asList("ENTRIES", "STRUCT", "REF", "SubHeadEntity", "meta", "list<meta>"));

	/**
	 * Page cache key for the id of the schema the dialog was opened with, written in afterBindData
	 * and read wherever the root node or root schema is needed.
	 */
	private final static String ROOT = "rootId";
	/**
	 * Page cache key for the root schema's group_id, used as the group when a nested schema is
	 * looked up by its number.
	 */
	private final static String DATA_SOURCE = "data_source";

	/**
	 * Level column of a data_entry row: 1 for a top-level segment, one more for each dotted
	 * segment below it.
	 */
	public final static String KEY_PARALEVEL = "paralevel";
	public final static String KEY_PARANAME = "paraname";
	public final static String KEY_PARANUMBER = "paranumber";
	public final static String KEY_DATA_ENTRY = "data_entry";


	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The tree needs both listeners: the query listener loads a node's children when it is
		// expanded, and the click listener refills the property grid.
		TreeView treeView = getView().getControl(KEY_TREE);
		treeView.addTreeNodeQueryListener(this);
		treeView.addTreeNodeClickListener(this);
		this.addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, KEY_BTN_SYNC, KEY_ENTRY_ENTITY);

		// Row clicks drive the selection diff in entryRowClick; the hyperlink listener added below
		// opens the schema behind a data_schema cell.
		EntryGrid entry = getView().getControl(KEY_ENTRY_ENTITY);
		entry.addRowClickListener(this);

		Search search = getControl(KEY_SEARCH);
		search.addEnterListener(this);

		entry.addHyperClickListener(this);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		// The diff is applied to the parameter tree first and to the selected list second. Both
		// use the same pair, because getCheckedData rewrites the cache. A click that also ticked
		// rows gives a decrease first; the second call then gives those rows as an increase.
		Pair<String, List<String>> checkedData  = this.getCheckedData();
		buildTreeEntryBySelectRow(checkedData);
		setSelectedEntry(checkedData);
		// After a decrease only the kept rows are cached, so the second call reports the newly
		// ticked rows, or an increase with an empty list, which changes nothing, when none were
		// ticked.
		if ("decrease".equals(checkedData.getKey())) {
			checkedData = this.getCheckedData();
			buildTreeEntryBySelectRow(checkedData);
			setSelectedEntry(checkedData);
		}

	}

	/**
	 * Applies one diff to the flat selection list, keyed by full number, then refreshes its grid.
	 * An increase copies each new field's property grid row, turning column "x" into "selected_x"
	 * and skipping id and seq; a full number already listed is skipped, so repeats add nothing. A
	 * decrease first prunes the parameter tree, then drops the list rows with those full numbers.
	 */
	private void setSelectedEntry(Pair<String, List<String>> checkedData){

		DynamicObjectCollection selectedentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
		Set<String> exists = new HashSet<>();
		for (DynamicObject object: selectedentry){
			exists.add(object.getString("selected_full_number"));
		}
		if("increase".equals(checkedData.getKey())){
			List<String>  addField = checkedData.getValue();
			for (String f: addField){
				if (exists.contains(f)){
					continue;
				}
				// The map is built from the property grid as shown now; when no row has this full
				// number the map is empty and the new list row gets no values.
				Map<String, Object> fieldMap = this.getFieldRowByFullNumber(f);
				DynamicObject selected = selectedentry.addNew();
				for (Map.Entry<String, Object> entry : fieldMap.entrySet()) {
					if (!entry.getKey().equals("id") && !entry.getKey().equals("seq")) {
						selected.set("selected_" + entry.getKey(), entry.getValue());
					}
				}
			}
		}
		if("decrease".equals(checkedData.getKey())){
			final List<String>  decField = checkedData.getValue();
			this.removeTreeEntryRowByDecField(decField);
			selectedentry.removeIf(new Predicate<DynamicObject>() {
				@Override
				public boolean test(DynamicObject dynamicObject) {
					return decField.contains(dynamicObject.getString("selected_full_number"));
				}
			});

		}
		this.getView().updateView("selectedentry");
	}
	/**
	 * Runs before a deleteentry operation, while the rows ticked in the selectedentry grid still
	 * exist, so their full numbers can be read and the parameter tree pruned for them.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		if (args.getSource() instanceof DeleteEntry) {
			DeleteEntry op = (DeleteEntry)args.getSource();
			if(op.getOperateKey().equals("deleteentry")){
				EntryGrid grid= getControl("selectedentry");
				List<String> decField = new ArrayList<>(grid.getSelectRows().length);
				for (int i : grid.getSelectRows()){
					decField.add(this.getModel().getValue("selected_full_number", i).toString());
				}
				this.removeTreeEntryRowByDecField(decField);
			}
		}
	}
	/**
	 * After the delete, the property grid's ticks are derived again from what remains in
	 * selectedentry.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if ("deleteentry".equals(operateKey)) {
			this.checkedFiledListFromSelected();
		}
	}

	/**
	 * Ticks each property grid row whose full_number is still in selectedentry, then caches that
	 * tick set as the last checked data, so the next getCheckedData diffs against the shrunk
	 * selection.
	 */
	private void checkedFiledListFromSelected(){

		DynamicObjectCollection selectedentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
		Set<String> exists = new HashSet<>();
		for (DynamicObject object: selectedentry){
			exists.add(object.getString("selected_full_number"));
		}

		DynamicObjectCollection entryentity= this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
		EntryGrid entryGrid = getControl(KEY_ENTRY_ENTITY);
		List<Integer> rowIndex = new ArrayList<>();
		for (int i = 0;i<entryentity.size();i++){
			if(exists.contains(entryentity.get(i).getString("full_number"))){
				rowIndex.add(i);
			}
		}
		int[] rowIndexArr = new int[rowIndex.size()];
		for (int i = 0;i<rowIndex.size();i++){
			rowIndexArr[i] = rowIndex.get(i);
		}
		// The first matched row takes focus; with no match an empty index array is passed, so no
		// row is ticked.
		if (rowIndexArr.length > 0) {
			entryGrid.selectRows(rowIndexArr, rowIndexArr[0]);
		} else {
			entryGrid.selectRows(rowIndexArr, 1);
		}
		putSelectedRowsInCache(entryentity, entryGrid);
	}



	/**
	 * Stores the full numbers of the grid's ticked rows under "lastCheckedData", the baseline that
	 * getCheckedData diffs against; grid row indexes are used as positions in entryentity.
	 */
	private void putSelectedRowsInCache(DynamicObjectCollection entryentity, EntryGrid entryGrid) {
		int[] selectRows = entryGrid.getSelectRows();

		List<String> currSelected = new ArrayList<>(selectRows.length);
		for (int index : selectRows) {
			DynamicObject row = entryentity.get(index);
			currSelected.add(row.getString(FULL_NUMBER));
		}
		this.getView().getPageCache().put("lastCheckedData", Json.toString(currSelected));
	}

	/**
	 * Adds parameter tree rows for each listed full number, always resolving from the root
	 * schema's properties, then marks the listed numbers as picked ("isauto" 0) so ancestors
	 * created on the way stay auto-created. The pair's key is not read, so rows are built for a
	 * decrease too; setSelectedEntry then removes them.
	 */
	private void buildTreeEntryBySelectRow(Pair<String, List<String>> checkedData){

		String rootId = getPageCache().get(ROOT);
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(rootId, ISC_METADATA_SCHEMA);
		Map<String, Object>  rowsKV = getCacheMap();
		DynamicObjectCollection dataEntrys = this.getModel().getEntryEntity(KEY_DATA_ENTRY);
		List<String>  addField = checkedData.getValue();
		for (String f: addField){
			this.buildTreeRows(dataEntrys, f, null, rowsKV, 0L, 0, meta.getDynamicObjectCollection(PROP_ENTRYENTITY));
		}
		this.resetIsauto(dataEntrys, addField);
		this.getView().updateView(KEY_DATA_ENTRY);

	}
	/**
	 * Takes fields out of the parameter tree. A row that still has child rows is kept but turned
	 * back into an auto-created row, because later picks hang under it; a childless row is
	 * removed, and findParentRow then prunes auto-created ancestors left without children.
	 * Example: with a and a.b auto-created and a.b.c picked, dropping a.b.c removes all three
	 * rows.
	 */
	private  void removeTreeEntryRowByDecField(final List<String> decField){
		DynamicObjectCollection paramRows = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_DATA_ENTRY);
		List<String> newDecField = new ArrayList<>(decField.size());

		DynamicObjectCollection dataEntrys = this.getModel().getEntryEntity(KEY_DATA_ENTRY);
		// 原始字段，需要判定是否移除
		for (String field : decField){
			for (DynamicObject dataEntry : dataEntrys){
				if (dataEntry.getString("confignumber").equals(field)){
					if (findSonRow(dataEntrys,dataEntry)){
						dataEntry.set("isauto", "1");
					} else {
						newDecField.add(field);
					}
				}
			}
		}
		// Removal matches on confignumber, the dotted full number the row was built for.
		paramRows.removeIf(new Predicate<DynamicObject>() {
			@Override
			public boolean test(DynamicObject  dynamicObject) {
				return newDecField.contains(dynamicObject.getString("confignumber"));
			}
		});
		// 子字段全删除，移除父级

		if (!paramRows.isEmpty()) {
			this.findParentRow(paramRows);
		}
		this.getView().updateView(KEY_DATA_ENTRY);

	}
	/**
	 * Removes auto-created rows ("isauto" 1) that no row names as its pid, repeating while a pass
	 * removed something and rows remain, since each removal can leave a parent childless. Picked
	 * rows are never removed here.
	 */
	private void findParentRow(DynamicObjectCollection paramRows){
		final List<DynamicObject>  delRows = paramRows.stream().filter(entry ->entry.getString("isauto").equals("1")).collect(Collectors.toList());
		if (delRows.isEmpty()) {
			return;
		}
		// Each auto-created row appears here once per child that points to it, so removing this
		// list from delRows leaves only the childless ones.
		List<DynamicObject> remRows = delRows.stream().flatMap(delRow ->paramRows.stream()
				.filter(row ->delRow.getLong("id") == row.getLong("pid"))
				.map(row -> delRow)).collect(Collectors.toList());
		delRows.removeAll(remRows);
		paramRows.removeAll(delRows);

		if(!delRows.isEmpty() && !paramRows.isEmpty()){
			this.findParentRow(paramRows);
		}
	}

	/**
	 * Creates, one segment per call, the rows for a dotted full number: "a.b.c" yields rows with
	 * confignumber a, a.b and a.b.c at paralevel 1, 2 and 3, each pid being the id of the row
	 * above, 0 for a. A segment whose row already exists is reused, so shared prefixes are not
	 * duplicated. prop_entryentity holds the properties of the schema that owns the current
	 * segment.
	 */
	private void buildTreeRows(DynamicObjectCollection dataEntrys, String field, String parentField, Map<String, Object> rowsKV,
			Long pid, int index, DynamicObjectCollection prop_entryentity) {
		index = index + 1;
		String f = field;
		if (field.contains(".")) {
			f = (field.split("\\."))[0];
		}
		Long id = 0l;
		// Rows are matched on the whole dotted path, not the bare name, so the same name under two
		// parents gives two rows.
		DynamicObject hasRow = this.findExistingRow(dataEntrys, parentField == null? f:parentField+"."+f , index);
		DynamicObject dataProp = this.getDataTypeFromParentPropEntrys(prop_entryentity, f);

		// When the segment points to another schema, its properties are loaded for the next
		// segment's lookup. A meta-typed property holds the schema's id, any other its number,
		// looked up in the data source group cached in afterBindData.
		if(!dataProp.getString("data_schema").isEmpty()){
			QFilter filter = new QFilter(NUMBER, "=", dataProp.getString("data_schema")).and("group",
					"=",  Long.parseLong(getPageCache().get(DATA_SOURCE)));
			DynamicObject meta = dataProp.getString(DATA_TYPE).contains("meta")
					? BusinessDataServiceHelper.loadSingleFromCache(D.l(dataProp.getString(DATA_SCHEMA)), ISC_METADATA_SCHEMA)
					: BusinessDataServiceHelper.loadSingleFromCache(ISC_METADATA_SCHEMA, new QFilter[] { filter });
			// The nested schema replaces prop_entryentity only when it loads and has a property
			// entry; otherwise the next segment is searched in the same list.
			if(null!=meta && null != meta.get(PROP_ENTRYENTITY)){
				prop_entryentity = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
			}
		}
		String parentFullnumber =null;
		if (hasRow != null) {
			id = hasRow.getLong("id");
			parentFullnumber = hasRow.getString("confignumber");
		} else {
			// New rows start as auto-created; resetIsauto later marks the requested full number as
			// picked.
			DynamicObject row = dataEntrys.addNew();
			row.set("paratype", DataTypeUtil.convertType(dataProp.getString(DATA_TYPE)));
			row.set("paranumber", dataProp.getString(PROP_LABEL));
			row.set("isrequired", dataProp.getBoolean("required")? "1":"0");
			row.set("paradesc", dataProp.getString(PROP_LABEL));
			row.set("paraname", f);
			row.set("isauto", "1");
			// A fresh id from the platform id service; child rows built in the recursion store it
			// as their pid.
			id = IDService.get().genLongId();
			row.set("id", id);
			row.set("pid", pid);
			row.set("confignumber", parentField == null? f:parentField+"."+f);
			parentFullnumber = row.getString("confignumber");
			row.set(KEY_PARALEVEL, index);
			// Only ENTRIES properties are flagged as multi-valued, and a type converted to ENUM is
			// stored as string just below.
			row.set("ismultivalue", "ENTRIES".equals(dataProp.getString(DATA_TYPE))? "1":"0");
			if(row.getString("paratype").equals("ENUM")){
				row.set("paratype","string");
			}
		}
		// The last segment equals the remaining field and ends the recursion; otherwise the text
		// after "f." is passed on with this row's confignumber and id as its parent.
		if(f.equals(field)){
			return;
		} else {
			buildTreeRows(dataEntrys, StringUtils.substringAfter(field, f + "."), parentFullnumber, rowsKV, id, index, prop_entryentity);
		}
	}
	/**
	 * Returns the first property named f; Optional.get throws NoSuchElementException when none
	 * matches, which stops the whole build.
	 */
	private DynamicObject getDataTypeFromParentPropEntrys(DynamicObjectCollection prop_entryentity, String f){
		return prop_entryentity.stream()
				.filter(item -> item.getString(PROP_NAME).equals(f)).findFirst().get();

	}
	/**
	 * Returns the first row whose confignumber equals the given dotted path, or null when there is
	 * none.
	 */
	private DynamicObject findExistingRow(DynamicObjectCollection datas, String paranumber, int level) {
		for (DynamicObject row : datas) {
			if (row.getString("confignumber").equals(paranumber)) {
				return row;
			}
		}
		return null;
	}

	/**
	 * True when any row names parent's id as its pid.
	 */
	private boolean findSonRow(DynamicObjectCollection datas, DynamicObject parent) {
		for (DynamicObject row : datas) {
			if (row.getLong("pid") == parent.getLong("id")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks the rows of the requested full numbers as picked ("isauto" 0); ancestors keep 1 unless
	 * they were requested too.
	 */
	private void resetIsauto(DynamicObjectCollection dataEntrys,  List<String> addField) {
		for (DynamicObject row : dataEntrys) {
			if (addField.contains(row.getString("confignumber"))) {
				row.set("isauto", "0");
			}
		}
	}

	/**
	 * Merges property name to data_schema pairs into the "rowsKV" cache map; properties without a
	 * schema are skipped, and a repeated name keeps the latest schema.
	 */
	private void putRowsKVInCache(DynamicObjectCollection entryentity) {
		Map<String, Object> rowsKV = this.getCacheMap();
		for (DynamicObject row : entryentity) {
			String data_schema = row.getString(DATA_SCHEMA);
			if (!StringUtil.isEmpty(data_schema)) {
				rowsKV.put(row.getString(PROP_NAME),data_schema);
			}
		}
		this.getView().getPageCache().put("rowsKV", Json.toString(rowsKV));
	}

	/**
	 * Reads "rowsKV" back from the cache, or returns an empty map when it was never written.
	 */
	private Map<String, Object> getCacheMap() {
		Map<String, Object> rowsKV = new HashMap<>();
		if (null != this.getView().getPageCache().get("rowsKV")) {
			rowsKV = (Map<String, Object>) Json.toObject(this.getView().getPageCache().get("rowsKV"));
		}
		return rowsKV;
	}

	/**
	 * Copies every property value of the property grid row with this full_number into a map keyed
	 * by property name; if several rows match, later ones overwrite earlier keys, and no match
	 * gives an empty map.
	 */
	private Map<String, Object> getFieldRowByFullNumber(String full_number) {

		DynamicObjectCollection entryentity= this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
		Map<String, Object> map = new HashMap<>();
		for (DynamicObject object: entryentity){
			if (full_number.equals(object.getString("full_number"))){
				for (IDataEntityProperty property : object.getDataEntityType().getProperties()) {
						map.put(property.getName(), object.get(property));
				}
			}
		}
		return map;
	}

	/**
	 * 返回选择的键值量
	 */
	private Pair<String, List<String>> getCheckedData() {
		// The key is "increase" or "decrease" and the list holds the full numbers added or dropped
		// since the cached tick set; a call reports only one direction.
		String json =  this.getView().getPageCache().get("lastCheckedData");
		List<String> lastSelected = new ArrayList<>();
		if (json != null) {
			lastSelected = (List<String>) Json.toObject(json);
		}
		DynamicObjectCollection entryentity= this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
		EntryGrid entryGrid = getControl(KEY_ENTRY_ENTITY);
		int[] selectRows = entryGrid.getSelectRows();

		List<String> currSelected = new ArrayList<>(selectRows.length);
		for (int index : selectRows) {
			DynamicObject row = entryentity.get(index);
			currSelected.add(row.getString(FULL_NUMBER));
		}

		// The current selection is cached before the diff is computed, so the next click is
		// compared against this one even if the caller later fails; a decrease caches only the
		// rows kept.
		this.getView().getPageCache().put("lastCheckedData", Json.toString(currSelected));
		// Intersection of the cached and current tick sets, kept in cached order.
		List<String> intersection = new ArrayList<>();
		for (String last : lastSelected) {
			for (String curr : currSelected) {
				if (last.equals(curr)) {
					intersection.add(last);
				}
			}
		}

		// With no overlap, [] to [b,c] reports "increase" [b,c]; going from [a] to [b,c] reports
		// "decrease" [a] and caches the kept rows (none), so a second call reports "increase" [b,c].
		if (intersection.isEmpty()) {
			if (lastSelected.isEmpty()) {
				return new Pair<>("increase", currSelected);
			} else {
				this.getView().getPageCache().put("lastCheckedData", Json.toString(intersection));
				return new Pair<>("decrease", lastSelected);
			}
		} else {
			// Only the symmetric difference is compared, so [a,b] to [a,b,c] yields "increase"
			// [c]. A click that both adds and drops rows reports the dropped ones first, the same
			// way as above.
			currSelected.removeAll(intersection);
			lastSelected.removeAll(intersection);
			if (lastSelected.isEmpty()) {
				return new Pair<>("increase", currSelected);
			} else {
				this.getView().getPageCache().put("lastCheckedData", Json.toString(intersection));
				return new Pair<>("decrease", lastSelected);
			}
		}

	}


	/**
	 * Highlights rather than filters: rows whose full_number or name contains the text, compared
	 * case-sensitively, get a background colour, and the first one gets focus on its number cell.
	 * Empty text or an empty grid returns before any search; no match shows a tip. Example: "addr"
	 * marks "addr" and "addr.city" but not a row named only "Address".
	 */
	public void search(final SearchEnterEvent searchEnterEvent) {
		this.getView().updateView(KEY_ENTRY_ENTITY);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(KEY_ENTRY_ENTITY);
		EntryGrid grid = this.getView().getControl(KEY_ENTRY_ENTITY);
		String text = searchEnterEvent.getText();
		if (entryEntity.size() == 0 || StringUtil.isEmpty(text)) {
			return;
		}
		List<Integer> indexs = new ArrayList<>();
		for (int i = 0; i < entryEntity.size(); i++) {
			DynamicObject o = entryEntity.get(i);
			// 编号，名称
			if (o.getString(FULL_NUMBER).contains(text) || o.getString("name").contains(text)) {
				indexs.add(i);
			}
		}
		if (indexs.isEmpty()) {
			this.getView().showTipNotification(ResManager.loadKDString("未找到符合条件的数据。", "ServiceFlowFieldSelectedFormPlugin_0",
					"isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		int[] rows = indexs.stream().mapToInt(Integer::valueOf).toArray();
		grid.setRowBackcolor("#eff3fd", rows);
		grid.focusCell(rows[0], NUMBER);
	}

	/**
	 * Seeds this form from the parent: every data_entry row is copied with its id and pid, so the
	 * parameter tree keeps its links. Each picked row ("isauto" 0) is echoed into selectedentry
	 * with its paranumber as name and confignumber as full number; only these two columns are
	 * filled there. A KemException is swallowed, keeping whatever was copied so far.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		try {

			IFormView parentView = this.getView().getParentView();
			IDataModel parentModel = parentView.getModel();
			DynamicObjectCollection parentEntrys = parentModel.getEntryEntity(KEY_DATA_ENTRY);
			DynamicObjectCollection dataEntrys = this.getModel().getEntryEntity("data_entry");
			for (DynamicObject data : parentEntrys) {
				DynamicObject row = dataEntrys.addNew();
				row.set("id", data.get("id"));

				row.set("pid", data.get("pid"));

				row.set("paratype", data.getString("paratype"));

				row.set("paranumber", data.get("paranumber"));

				row.set("isrequired", data.get("isrequired"));

				row.set("paradesc", data.getString("paradesc"));

				row.set("paraname", data.get("paraname"));

				row.set("confignumber", data.get("confignumber"));

				row.set("paralevel", data.get("paralevel"));

				row.set("ismultivalue", data.get("ismultivalue"));

				row.set("isauto", data.get("isauto"));

			}
			this.getModel().updateEntryCache(dataEntrys);
			this.getView().updateView(KEY_DATA_ENTRY);

			DynamicObjectCollection selectedentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
			for (DynamicObject entry : dataEntrys) {
				if(entry != null && entry.getString("isauto") != null && entry.getString("isauto").equals("0")){
					DynamicObject sel = selectedentry.addNew();
					sel.set("selected_name", entry.get("paranumber"));
					sel.set("selected_full_number", entry.get("confignumber"));
				}
			}
			this.getView().updateView("selectedentry");
		} catch (KemException ex) {
			// 不处理异常
		}

	}

	/**
	 * Needs the schema id in the custom parameters; without it a tip is shown and the tree stays
	 * empty. The id is cached as the root and the schema's group_id as the data source; $row and
	 * $type are cached only when $type is given. Then the tree and the grid are built for the
	 * root.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.beforeBindData(e);

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		if (null == params || !params.containsKey("id")) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("缺少元数据id，无法获取元数据属性。",
							"ServiceFlowFieldSelectedFormPlugin_1", "isc-iscb-platform-formplugin", new Object[0]));
			return;
		}
		String type = D.s(params.get(PARAM_TYPE));
		if (type != null) {
			getPageCache().put(PARAM_ROW, D.s(params.get(PARAM_ROW)));
			getPageCache().put(PARAM_TYPE, type);
		}
		String id = D.s(params.get("id"));
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
		this.getPageCache().put(ROOT, params.get("id").toString());
		this.getPageCache().put(DATA_SOURCE, meta.getString("group_id"));
		initTree(id, meta.getString("name"));
		return;

	}


	private void initTree(String id, String text) {
		TreeView treeView = getView().getControl(KEY_TREE);
		treeView.deleteAllNodes();
		treeView.setMulti(false);
		TreeNode root = new TreeNode("", id + "@REF", text);
		root.setExpend(true);
		root.setType("REF");
		root.setChildren(new ArrayList<>());
		treeView.addNode(root);
		treeView.setRootVisible(true);
		treeView.expand(id + "@REF");
		treeView.focusNode(root);
		initRootEntry();
		this.getPageCache().put("treerootnode", SerializationUtils.toJsonString(root));
	}

	/**
	 * Reloads the root schema by its cached id and lists all of its properties; used at start and
	 * when the root node is clicked.
	 */
	private void initRootEntry() {

		String rootId = getPageCache().get(ROOT);
		DynamicObject meta = BusinessDataServiceHelper.loadSingle(rootId, ISC_METADATA_SCHEMA);
		this.showCollection(rootId + "@REF", "", meta);
	}

	@Override
	public void click(EventObject evt) {
		String key = ((Control)evt.getSource()).getKey();
		switch (key) {
			case KEY_BTN_OK:
				// OK returns the picked rows as maps, keeping only keys that contain "selected_"
				// and cutting off their first 9 characters, so "selected_full_number" comes back
				// as "full_number".
				DynamicObjectCollection selectedentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
				List<Map<String, Object>> toList = DynamicObjectUtil.objectCollection2List(selectedentry);
				List<Map<String, Object>> resultList = new ArrayList<>(toList.size());
				for(Map<String, Object> map :toList){
					Map<String, Object> resultRow = new HashMap<>();
					for(Map.Entry<String, Object>  entry : map.entrySet()){
						if(entry.getKey().contains("selected_")){
							resultRow.put(entry.getKey().substring(9),entry.getValue());
						}
					}
					resultList.add(resultRow);
				}
				Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
				// The result list is added to this dialog's own custom parameter map, which is the
				// map returnDataToParent sends back.
				params.put("resultList", resultList);

				IFormView parentView = this.getView().getParentView();
				IDataModel parentModel = parentView.getModel();
				// The parent's data_entry is cleared and rebuilt column by column from this form's
				// rows, so removals reach the parent as well as additions.
				DynamicObjectCollection dataEntrys = parentModel.getEntryEntity(KEY_DATA_ENTRY);
				dataEntrys.clear();
				DynamicObjectCollection currentEntrys = this.getModel().getEntryEntity(KEY_DATA_ENTRY);

				for (DynamicObject data : currentEntrys) {
					DynamicObject row = dataEntrys.addNew();
					row.set("id", data.get("id"));
					row.set("pid", data.get("pid"));
					row.set("paratype", data.getString("paratype"));
					row.set("paranumber", data.get("paranumber"));
					row.set("isrequired", data.get("isrequired"));
					row.set("paradesc", data.getString("paradesc"));
					row.set("paraname", data.get("paraname"));
					row.set("confignumber", data.get("confignumber"));
					row.set("paralevel", data.get("paralevel"));
					row.set("ismultivalue", data.get("ismultivalue"));
					row.set("isauto", data.get("isauto"));
				}
				parentModel.updateEntryCache(dataEntrys);
				this.getView().returnDataToParent(params);
				this.getView().close();
				break;
			// Cancel closes without returning data and leaves the parent's data_entry as it was.
			case KEY_BTN_CANCEL:
				this.getView().close();
				break;
			default:
				break;
		}
	}



	/**
	 * Converts one property grid row to a map, stores it as a single-item "resultList" in the
	 * custom parameters, and returns that whole parameter map.
	 */
	private Map<String, Object> getSelectedRowData(int row) {
		DynamicObject rowEntity = this.getModel().getEntryRowEntity(KEY_ENTRY_ENTITY, row);
		Map<String, Object> map = DynamicObjectUtil.object2Map(rowEntity);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		params.put("resultList", Collections.singletonList(map));
		return params;
	}


	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		try {
			TreeView treeView = getView().getControl(KEY_TREE);
			String pNodeId = evt.getNodeId().toString();
			DynamicObject meta;
			if (pNodeId.contains(NAME_SUFFIX)) {
				// 表格
				meta = BusinessDataServiceHelper.loadSingle(pNodeId.replace(NAME_SUFFIX, ""), ISC_METADATA_SCHEMA);
			} else {
				// 根节点
				meta = BusinessDataServiceHelper.loadSingle(getPageCache().get(ROOT), ISC_METADATA_SCHEMA);
			}
			int index = pNodeId.indexOf('.');
			if (index > 0) {
				String number = pNodeId.substring(index + 1).replace("@REF", "");
				StringBuilder sb = new StringBuilder();
				DynamicObject childMeta = getChildMeta(meta, number, sb.append(meta.getString("name")));
				addTreeNodes(treeView, pNodeId, childMeta);
			} else {
				addTreeNodes(treeView, pNodeId, meta);
			}
		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	public DynamicObject getChildMeta(final DynamicObject parent, final String number, final StringBuilder title) {

		if (number.contains("ml_string")) {
			int index = number.indexOf("@ml_string");
			String propName = number.substring(0, index);
			int lastIndexOf = propName.lastIndexOf('.');
		}

		int index = number.indexOf('.');

		// Last segment: a trailing "@meta" is stripped and the property's schema reference is read
		// as an id.
		if (index < 0) {
			boolean isMeta = number.endsWith("@meta");
			if (isMeta){
				return getMetaPropertyEntry(parent, number.replace("@meta",""), title, true);
			}
			return getMetaPropertyEntry(parent, number, title, isMeta);
		}
		String childNumber = number.substring(0, index);
		boolean isMeta = childNumber.contains("@meta");
		if (isMeta){
			childNumber = childNumber.replace("@meta","");
		}
		DynamicObjectCollection properties = parent.getDynamicObjectCollection(PROP_ENTRYENTITY);
		for (DynamicObject property : properties) {
			if (property.getString(PROP_NAME).equals(childNumber)) {
				String dataSchema = property.getString(DATA_SCHEMA);
				// getMetaBySchema throws when a number lookup finds nothing, so a broken reference
				// ends the walk with an exception rather than null.
				DynamicObject childMeta = getMetaBySchema(dataSchema, isMeta, parent.getLong("group_id"));
				if (title.length() > 0) {
					title.append('.');
				}
				title.append(property.getString(PROP_LABEL));
				return getChildMeta(childMeta, number.substring(index + 1), title);
			}
		}
		return null;
	}

	/**
	 * Appends the label of the property named propName to title, dot-separated when title already
	 * has text; nothing is appended when no property matches.
	 */
	private void buildTitleByPropEntryEntity(final DynamicObject parent, final StringBuilder title,
			final String propName) {
		DynamicObjectCollection collection = parent.getDynamicObjectCollection(PROP_ENTRYENTITY);
		for (DynamicObject c : collection) {
			if (!propName.equals(c.getString(PROP_NAME))) {
				continue;
			}
			if (title.length() > 0) {
				title.append('.');
			}
			title.append(c.getString(PROP_LABEL));
			break;
		}
	}

	/**
	 * Resolves the last path segment. For a nesting type it returns the nested schema with remark
	 * set to the property type, which addTreeNodes checks for ENTRIES, and appends the label, or
	 * the name when the label is empty, to title. Any other property comes back as the property
	 * row itself, whose entity type name lets treeNodeClick tell the cases apart. Returns null
	 * when no property has that name.
	 */
	private DynamicObject getMetaPropertyEntry(DynamicObject parent, String number, StringBuilder title, boolean isMeta) {

		DynamicObjectCollection properties = parent.getDynamicObjectCollection(PROP_ENTRYENTITY);
		for (DynamicObject property : properties) {
			String propName = property.getString(PROP_NAME);
			if (propName.equals(number)) {
				String schema = property.getString(DATA_SCHEMA);
				String type = property.getString(DATA_TYPE);
				if (NODE_TYPES.contains(type)) {
					DynamicObject meta = getMetaBySchema(schema, isMeta, parent.getLong("group_id"));
					meta.set(REMARK, type);
					String label = property.getString(PROP_LABEL);
					if (title.length() > 0) {
						title.append('.');
					}
					title.append(StringUtil.isEmpty(label) ? propName : label);
					return meta;
				}
				return property;
			}
		}
		return null;
	}

	/**
	 * With isMeta the schema reference is parsed as an id and loaded directly; otherwise it is a
	 * schema number looked up through the cache within the given data source group, and an
	 * IscBizException naming the number is thrown when no record exists.
	 */
	public DynamicObject getMetaBySchema(String dataSchema, boolean isMeta, long dataSourceId) {
		if (isMeta){
			return  BusinessDataServiceHelper.loadSingle(D.l(dataSchema), ISC_METADATA_SCHEMA);
		}
		QFilter filter = new QFilter(NUMBER, "=", dataSchema).and("group", "=", dataSourceId);
		DynamicObject meta = BusinessDataServiceHelper.loadSingleFromCache(ISC_METADATA_SCHEMA,
				new QFilter[] { filter });
		if (meta != null) {
			return meta;
		}
		throw new IscBizException(
				String.format(ResManager.loadKDString("编码为（%s）的集成对象未找到，请同步全部元数据或人工添加该集成对象！", "MetaPropertyTreePlugin_12",
						"isc-iscb-platform-formplugin", new Object[0]), dataSchema));
	}

	private boolean isRoot(String id) {
		return id.equals(getPageCache().get(ROOT) + "@REF");
	}

	private void addTreeNodes(TreeView treeView, String pNodeId, DynamicObject childMeta) {
		String type = childMeta.getString("type");
		if (isRoot(pNodeId) || childMeta.getString(REMARK).equals("ENTRIES") || META_TYPES.contains(type)
				|| pNodeId.contains("@ml_string") || pNodeId.contains("@meta")) {
			List<TreeNode> nodes = getMetaNodes(pNodeId, childMeta);
			treeView.addNodes(nodes);
			TreeNode root = new TreeNode();
			root.addChildren(nodes);
		}

	}

	private DynamicObject getMlStringMeta(String number) {

		long id = MetaSchemaUtil.getHashId(MetaType.ENUM, 0L, "ml_string");
		boolean exist = QueryServiceHelper.exists(ISC_METADATA_SCHEMA, id);
		if (!exist) {
			DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ISC_METADATA_SCHEMA);
			object.set("id", id);
			DynamicObjectCollection properties = object.getDynamicObjectCollection(PROP_ENTRYENTITY);
			DynamicObject zhCn = properties.addNew();
			zhCn.set(PROP_NAME, "zh_CN");
			zhCn.set(PROP_LABEL, ResManager.loadKDString("简体中文", "ServiceFlowFieldSelectedFormPlugin_3",
					"isc-iscb-platform-formplugin", new Object[0]));
			zhCn.set(DATA_TYPE, "string");
			DynamicObject zhTw = properties.addNew();
			zhTw.set(PROP_NAME, "zh_TW");
			zhTw.set(PROP_LABEL, ResManager.loadKDString("繁体中文", "ServiceFlowFieldSelectedFormPlugin_4",
					"isc-iscb-platform-formplugin", new Object[0]));
			zhTw.set(DATA_TYPE, "string");
			DynamicObject enUs = properties.addNew();
			enUs.set(PROP_NAME, "en_US");
			enUs.set(PROP_LABEL, ResManager.loadKDString("英文", "ServiceFlowFieldSelectedFormPlugin_5",
					"isc-iscb-platform-formplugin", new Object[0]));
			enUs.set(DATA_TYPE, "string");
			SaveServiceHelper.save(new DynamicObject[] { object });
			return object;
		} else {
			if (number.contains("@ml_string.")) {
				DynamicObject object = BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
				DynamicObjectCollection properties = object.getDynamicObjectCollection(PROP_ENTRYENTITY);
				properties.clear();
				DynamicObject p = properties.addNew();
				if (number.contains("zh_TW")) {
					p.set(PROP_NAME, "zh_TW");
					p.set(PROP_LABEL, ResManager.loadKDString("繁体中文", "ServiceFlowFieldSelectedFormPlugin_4",
							"isc-iscb-platform-formplugin", new Object[0]));
					p.set(DATA_TYPE, "string");
				} else if (number.contains("zh_CN")) {
					p.set(PROP_NAME, "zh_CN");
					p.set(PROP_LABEL, ResManager.loadKDString("简体中文", "ServiceFlowFieldSelectedFormPlugin_3",
							"isc-iscb-platform-formplugin", new Object[0]));
					p.set(DATA_TYPE, "string");
				} else if (number.contains("en_US")) {
					p.set(PROP_NAME, "en_US");
					p.set(PROP_LABEL, ResManager.loadKDString("英文", "ServiceFlowFieldSelectedFormPlugin_5",
							"isc-iscb-platform-formplugin", new Object[0]));
					p.set(DATA_TYPE, "string");
				}
				return object;
			} else {
				return BusinessDataServiceHelper.loadSingle(id, ISC_METADATA_SCHEMA);
			}
		}

	}

	private List<TreeNode> getMetaNodes(String pNodeId, DynamicObject schema) {
		List<TreeNode> childNodes = new ArrayList<>();
		DynamicObjectCollection properties = schema.getDynamicObjectCollection(PROP_ENTRYENTITY);
		// Also merges these properties' schema references into the "rowsKV" cache.
		putRowsKVInCache(properties);

		for (DynamicObject o : properties) {
			TreeNode childNode = new TreeNode();
			String type = o.getString(DATA_TYPE);
			String name = o.getString(PROP_NAME);
			if (NODE_TYPES.contains(type)) {
				if(type.contains("meta")){
					String metaId = pNodeId.replace("@REF", "");
					childNode.setId(metaId + "." + name + "@meta");
					getPageCache().put(name, o.getString(DATA_SCHEMA));
				}else{
					childNode.setId(pNodeId.replace("@REF", "") + "." + name + "@REF");
				}
				childNode.setChildren(new ArrayList<>());
			} else {
				childNode.setId(pNodeId.replace("@REF", "") + "." + name);
			}
			childNode.setType(type);
			childNode.setParentid(pNodeId);
			String label = o.getString(PROP_LABEL);
			String text = StringUtil.isEmpty(label) ? name : label;
			if (!StringUtil.isEmpty(type) && ("ENTRIES".equals(type) || type.contains("list"))) {
				text += " [ ]";
			}
			childNode.setText(text);
			childNodes.add(childNode);
		}
		return childNodes;
	}

	/**
	 * Refills the property grid for the clicked node. The text before the first dot, stripped of
	 * its suffixes, is the schema id and the rest is the path getChildMeta resolves, which also
	 * builds the dotted label. A plain property is shown alone with the parent node as context; a
	 * resolved schema lists all its properties under the clicked node. Example: "100.addr@REF"
	 * loads schema 100, resolves "addr" and lists the schema it references.
	 */
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		try {
			String nodeId = evt.getNodeId().toString();
			String parentNode = evt.getParentNodeId().toString();
			if (isRoot(nodeId)) {
				initRootEntry();
				return;
			}
			String number = nodeId.substring(nodeId.indexOf('.') + 1).replace("@REF", "");
			String metaId = nodeId.substring(0, nodeId.indexOf('.')).replace("@REF", "").replace("@meta","").replace("@TABLE","");
			DynamicObject parent = BusinessDataServiceHelper.loadSingle(metaId, ISC_METADATA_SCHEMA);
			StringBuilder sb = new StringBuilder();
			DynamicObject childMeta = getChildMeta(parent, number, sb);
			// A null result, meaning the path named no property, leaves the grid as it was.
			if (childMeta != null) {
				String entryType = childMeta.getDynamicObjectType().getName();
				if (entryType.equals("prop_entryentity")) {
					this.showOne(parentNode, sb.toString(), childMeta);
				} else {
					this.showCollection(nodeId, sb.toString(), childMeta);
				}
			}
			return;

		} catch (Exception e) {
			FormOpener.showErrorMessage(getView(), e);
		}
	}

	/**
	 * Shows a single property, ticked when its full number is already in selectedentry, and caches
	 * the tick set so the next row click diffs against what is on screen.
	 */
	private void showOne(String parentNode, String parentName, DynamicObject meta) {
		getModel().deleteEntryData(KEY_ENTRY_ENTITY);
		DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
		DynamicObject row = entry.addNew();
		boolean isSelected = false;
		if (meta.getDynamicObjectType().getName().equals("prop_entryentity")) {
			copyProperty2Entry(parentNode, parentName, meta, row);
			Set<String> selectedFullName = this.getSelectedFullName();
			if (selectedFullName.contains(row.getString(FULL_NUMBER))) {
				isSelected = true;
			}
		}
		this.getView().updateView(KEY_ENTRY_ENTITY);
		EntryGrid entryGrid = getControl(KEY_ENTRY_ENTITY);
		if (isSelected) {
			entryGrid.selectRows(0);
		}
		this.putSelectedRowsInCache(entry, entryGrid);
	}

	/**
	 * Replaces the grid with every property of meta, ticks those already picked and focuses the
	 * first of them. Caching the ticks here means switching nodes never reads as unticking fields
	 * that belong to other nodes.
	 */
	private void showCollection(String currentNode, String currentName, DynamicObject meta) {
		Set<String> selectedFullName = this.getSelectedFullName();
		List<Integer> arr = new ArrayList<>();
		getModel().deleteEntryData(KEY_ENTRY_ENTITY);
		DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
		DynamicObjectCollection properties = meta.getDynamicObjectCollection(PROP_ENTRYENTITY);
		int j = 0;
		for (DynamicObject p : properties) {
			DynamicObject row = entry.addNew();
			copyProperty2Entry(currentNode, currentName, p, row);
			if (selectedFullName.contains(row.getString(FULL_NUMBER))) {
				arr.add(j);
			}
			j++;
		}
		this.getView().updateView(KEY_ENTRY_ENTITY);
		EntryGrid entryGrid = getControl(KEY_ENTRY_ENTITY);
		if (!arr.isEmpty()) {
			int[] integers = new int[arr.size()];
			for (int i = 0; i < arr.size(); i++) {
				integers[i] = arr.get(i);
			}
			entryGrid.selectRows(integers, integers[0]);
		}
		this.putSelectedRowsInCache(entry, entryGrid);
	}

	private Set<String> getSelectedFullName() {
		Set<String> selected = new HashSet<>();

		DynamicObjectCollection selectedentry = this.getModel().getDataEntity(true).getDynamicObjectCollection("selectedentry");
		for (DynamicObject object: selectedentry){
			selected.add(object.getString("selected_full_number"));
		}
		return selected;
	}

	private void copyProperty2Entry(String parentNode, String parentName, DynamicObject p, DynamicObject row) {
		row.set("number", p.getString(PROP_NAME));
		row.set("name", p.getString(PROP_LABEL));
		row.set("data_type", p.getString(DATA_TYPE));
		row.set(DATA_SCHEMA, p.getString(DATA_SCHEMA));
		row.set("is_primary_key", p.get("is_primary_key"));
		row.set("required", p.get("required"));
		row.set("remark", p.get("prop_remark"));
		row.set("full_name", getFullName(parentName, p));
		String rootId = getPageCache().get(ROOT);
		if (isRoot(parentNode)) {
			row.set(FULL_NUMBER, p.getString(PROP_NAME));
		} else if (parentNode.contains("@REF")) {
			row.set(FULL_NUMBER, parentNode.replace(rootId + ".", "").replace("@REF", "").replace("@meta", "") + "."
					+ p.getString(PROP_NAME));
		} else if (parentNode.contains("@ml_string")) {
			if (parentNode.endsWith("@ml_string")) {
				row.set(FULL_NUMBER, parentNode.replace(rootId + ".", "").replace("@ml_string", "") + "."
						+ p.getString(PROP_NAME));
			} else {
				row.set(FULL_NUMBER, parentNode.replace(rootId + ".", "").replace("@ml_string", ""));
			}
		} else if (parentNode.contains("@meta")) {
			int index = parentNode.indexOf('.');
			row.set(FULL_NUMBER, parentNode.substring(index + 1).replace("@meta", "") + "."
					+ p.getString(PROP_NAME));
		}

	}

	/**
	 * Joins the parent's dotted label and the property label: "Address" and "City" give
	 * "Address.City", and an empty parent label gives just "City".
	 */
	private String getFullName(String parentName, DynamicObject p) {
		return (StringUtil.isEmpty(parentName) ? "" : parentName + ".") + p.getString(PROP_LABEL);
	}

	/**
	 * A double click returns only that grid row as the result and closes, without going through
	 * selectedentry or updating the parent's data_entry.
	 */
	public void entryRowDoubleClick(RowClickEvent evt) {
		Map<String, Object> data = getSelectedRowData(evt.getRow());
		this.getView().returnDataToParent(data);
		this.getView().close();
	}

	/**
	 * Opens the schema referenced by a data_schema cell. The first segment of the row's full
	 * number is looked up in the page cache, where getMetaNodes stored the schema references of
	 * meta properties; a positive id there selects that schema's group as data source, and
	 * otherwise the root's cached group is used.
	 */
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		if (DATA_SCHEMA.equals(evt.getFieldName()) && evt.getRowIndex() >= 0) {
			DynamicObjectCollection collection= this.getModel().getDataEntity(true).getDynamicObjectCollection(KEY_ENTRY_ENTITY);
			DynamicObject entry = collection.get(evt.getRowIndex());
			String dataSchema = entry.getString(DATA_SCHEMA);
			String dataType = entry.getString(DATA_TYPE);
			String fullNumber = entry.getString(FULL_NUMBER);
			int index = fullNumber.indexOf('.');
			String parentNumber = index > 0 ? fullNumber.substring(0, index) : fullNumber;
			long metaId = D.l(getPageCache().get(parentNumber));
			Object dataSourceId;
			if (metaId > 0) {
				DynamicObject parent = BusinessDataServiceHelper.loadSingle(metaId, ISC_METADATA_SCHEMA);
				dataSourceId = parent.getLong("group_id");
			} else {
				dataSourceId = getPageCache().get(DATA_SOURCE);
			}
			MetadataSchemaFormPlugin.openRefMeta(this, dataSourceId, dataSchema, dataType);
		}
	}
}
