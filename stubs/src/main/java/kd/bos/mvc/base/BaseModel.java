// Stand-in for the host platform's form data model: the form's DynamicObject, its entry rows and
// current rows; each change of a value is told to the form's plugins (propertyChanged).
package kd.bos.mvc.base;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.id.ID;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseModel implements IDataModel {
	private final FormView view;
	private final MainEntityType type;
	private DynamicObject data;
	private final Map<String, Integer> currentRows = new HashMap<>();

	public BaseModel(FormView view, MainEntityType type) {
		this.view = view;
		this.type = type;
		this.data = new DynamicObject(type);
	}

	/**
	 * New data with the fields' defaults and the entries' default rows ("defaultRows": entry -> count); custom
	 * parameters named like a head field preset it, and "tree_parent_id" (a tree list's node) the field of its tree.
	 */
	public void createNewData(Map<String, Object> params) {
		data = type.getEntityName() == null ? new DynamicObject(type) : BusinessDataServiceHelper.newDynamicObject(type.getName());
		currentRows.clear();
		JSONObject defaultRows = type.getMeta().getJSONObject("defaultRows");
		if (defaultRows != null) {
			defaultRows.forEach((entry, count) -> {
				for (int i = 0; i < (Integer) count; i++) {
					data.getDynamicObjectCollection(entry).addNew();
				}
				renumber(data.getDynamicObjectCollection(entry));
			});
		}
		params.forEach((k, v) -> {
			IDataEntityProperty p = type.getProperty(k);
			// a combo is preset only with a value it offers
			boolean offered = !(p instanceof ComboProp) || ((ComboProp) p).getComboItems().isEmpty() || ((ComboProp) p).getItemByName(String.valueOf(v)) != null;
			if (!"id".equals(k) && p != null && entryOf(k) == null && offered) {
				data.set(k, v);
			}
		});
		JSONObject tree = type.getMeta().getJSONObject("tree");
		Object node = params.get("tree_parent_id");
		if (tree != null && node != null && !ListView.ROOT.equals(node) && data.get(tree.getString("field")) == null) {
			data.set(tree.getString("field"), node);
		}
		updateLongNumber();
	}

	public void setDataEntity(DynamicObject data) {
		this.data = data;
		currentRows.clear();
	}

	@Override
	public DynamicObject getDataEntity() {
		return data;
	}

	@Override
	public DynamicObject getDataEntity(boolean includeEntry) {
		return data;
	}

	public Object getPKValue() {
		return data.getPkValue();
	}

	public MainEntityType getType() {
		return type;
	}

	/** The field of that name, on the head or in an entry; null when the form has none. */
	public IDataEntityProperty property(String name) {
		IDataEntityProperty p = type.getProperty(name);
		return p != null ? p : type.getAllFields().get(name);
	}

	/** The entry that holds the field, or null for a head field. */
	public String entryOf(String name) {
		IDataEntityProperty p = property(name);
		return p != null && p.getParent() instanceof EntryType ? ((EntryType) p.getParent()).getName() : null;
	}

	@Override
	public Object getValue(String name) {
		String entry = entryOf(name);
		return entry == null ? data.get(name) : getValue(name, getEntryCurrentRowIndex(entry));
	}

	@Override
	public Object getValue(String name, int rowIndex) {
		DynamicObject target = target(name, rowIndex);
		return target == null ? null : target.get(name);
	}

	@Override
	public void setValue(String name, Object value) {
		String entry = entryOf(name);
		setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
	}

	/** Sets the value (a reference by its object, id or number) and tells the plugins when it changed. */
	@Override
	public void setValue(String name, Object value, int rowIndex) {
		DynamicObject target = target(name, rowIndex);
		if (target == null) {
			return;
		}
		IDataEntityProperty prop = property(name);
		Object old = target.get(name);
		if (prop instanceof MulBasedataProp && !(value instanceof DynamicObjectCollection)) {
			value = references((MulBasedataProp) prop, value);
		}
		target.set(name, value);
		Object now = target.get(name);
		if (prop == null || same(old, now)) {
			return;
		}
		if (target == data) {
			updateLongNumber();
		}
		view.firePropertyChanged(new PropertyChangedArgs(prop, new ChangeData[] { new ChangeData(now) }));
	}

	private DynamicObject target(String name, int rowIndex) {
		String entry = entryOf(name);
		if (entry == null) {
			return data;
		}
		DynamicObjectCollection rows = getEntryEntity(entry);
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	private static boolean same(Object a, Object b) {
		if (a instanceof DynamicObject && b instanceof DynamicObject) {
			return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
		}
		return Objects.equals(a, b) || a instanceof Collection && b instanceof Collection && ((Collection<?>) a).isEmpty() && ((Collection<?>) b).isEmpty();
	}

	/** The rows of a multi-reference field for ids, numbers or objects (an array, a collection or "a,b"). */
	private static DynamicObjectCollection references(MulBasedataProp prop, Object value) {
		DynamicObjectCollection rows = new DynamicObjectCollection(prop.getDynamicCollectionItemPropertyType());
		Object[] keys = value == null ? new Object[0] : value instanceof Object[] ? (Object[]) value
				: value instanceof Collection ? ((Collection<?>) value).toArray() : value.toString().split(",");
		for (Object key : keys) {
			if (key != null && !"".equals(key)) {
				rows.addNew().set("fbasedataid", key);
			}
		}
		return rows;
	}

	/**
	 * A tree's long number (and level) follows its number and parent: "<parent's long number>.<number>"; the
	 * fields the metadata's tree lists under "inherit", when empty, take the parent's values.
	 */
	private void updateLongNumber() {
		if (!(type.getProperty("parent") instanceof BasedataProp) || type.getProperty("longnumber") == null) {
			return;
		}
		DynamicObject parent = data.getDynamicObject("parent");
		JSONObject tree = type.getMeta().getJSONObject("tree");
		JSONArray inherit = tree == null ? null : tree.getJSONArray("inherit");
		for (int i = 0; parent != null && inherit != null && i < inherit.size(); i++) {
			if (data.get(inherit.getString(i)) == null) {
				data.set(inherit.getString(i), parent.get(inherit.getString(i)));
			}
		}
		String number = data.getString("number");
		data.set("longnumber", number == null || number.isEmpty() ? null : parent == null ? number : parent.getString("longnumber") + "." + number);
		if (type.getProperty("level") != null) {
			data.set("level", parent == null ? 1 : parent.getInt("level") + 1);
		}
	}

	@Override
	public DynamicObjectCollection getEntryEntity(String entryKey) {
		return data.getDynamicObjectCollection(entryKey);
	}

	@Override
	public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		return rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
	}

	@Override
	public int getEntryRowCount(String entryKey) {
		return getEntryEntity(entryKey).size();
	}

	/** The entry's current row: the one last focused, else the first; -1 when it has none. */
	@Override
	public int getEntryCurrentRowIndex(String entryKey) {
		int size = getEntryRowCount(entryKey);
		int row = currentRows.getOrDefault(entryKey, 0);
		return size == 0 ? -1 : Math.min(row, size - 1);
	}

	public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
		currentRows.put(entryKey, rowIndex);
	}

	@Override
	public int createNewEntryRow(String entryKey) {
		return insert(entryKey, getEntryRowCount(entryKey), null);
	}

	@Override
	public int createNewEntryRow(String entryKey, DynamicObject row) {
		return insert(entryKey, getEntryRowCount(entryKey), row);
	}

	@Override
	public int[] batchCreateNewEntryRow(String entryKey, int count) {
		int[] rows = new int[count];
		for (int i = 0; i < count; i++) {
			rows[i] = createNewEntryRow(entryKey);
		}
		return rows;
	}

	@Override
	/**
	 * Inserts a row at that index; in a tree entry (one with a "pid" field) a child of the row there, placed
	 * below that row's last descendant.
	 */
	public int insertEntryRow(String entryKey, int rowIndex) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		if (rows.getDynamicObjectType().getProperty("pid") == null || rowIndex < 0 || rowIndex >= rows.size()) {
			return insert(entryKey, rowIndex, null);
		}
		Set<Object> family = new HashSet<>(Set.of(rows.get(rowIndex).getPkValue()));
		int at = rowIndex + 1;
		while (at < rows.size() && family.contains(rows.get(at).get("pid"))) {
			family.add(rows.get(at++).getPkValue());
		}
		DynamicObject child = new DynamicObject(rows.getDynamicObjectType());
		child.set("pid", rows.get(rowIndex).getPkValue());
		return insert(entryKey, at, child);
	}

	/** Adds the row; a new row of a tree entry gets its id at once, for its children to name it. */
	private int insert(String entryKey, int rowIndex, DynamicObject row) {
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		DynamicObject added = row != null ? row : new DynamicObject(rows.getDynamicObjectType());
		if (rows.getDynamicObjectType().getProperty("pid") != null && (added.getPkValue() == null || Long.valueOf(0L).equals(added.getPkValue()))) {
			added.set("id", ID.genLongId());
		}
		rows.add(rowIndex, added);
		renumber(rows);
		currentRows.put(entryKey, rowIndex);
		view.fire(p -> p.afterAddRow(new AfterAddRowEventArgs(this, entryKey, rowIndex)));
		return rowIndex;
	}

	private static void renumber(DynamicObjectCollection rows) {
		for (int i = 0; i < rows.size(); i++) {
			if (rows.get(i).containsProperty("seq")) {
				rows.get(i).set("seq", i + 1);
			}
		}
	}

	@Override
	public void deleteEntryRows(String entryKey, int[] rowIndexs) {
		BeforeDeleteRowEventArgs before = new BeforeDeleteRowEventArgs(this, entryKey, rowIndexs);
		view.fire(p -> p.beforeDeleteRow(before));
		if (before.isCancel()) {
			return;
		}
		DynamicObjectCollection rows = getEntryEntity(entryKey);
		int[] sorted = rowIndexs.clone();
		java.util.Arrays.sort(sorted);
		for (int i = sorted.length - 1; i >= 0; i--) {
			if (sorted[i] >= 0 && sorted[i] < rows.size()) {
				rows.remove(sorted[i]);
			}
		}
		renumber(rows);
		view.fire(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(this, entryKey, rowIndexs)));
	}

	/** Deletes every row of the entry; its grid keeps no ticked rows. */
	@Override
	public void deleteEntryData(String entryKey) {
		getEntryEntity(entryKey).clear();
		view.<EntryGrid>getControl(entryKey).selectRows(new int[0], 0);
		currentRows.remove(entryKey);
	}

	/**
	 * Empty, so the model lives only in this object's memory. The platform writes the data model
	 * to its cache between requests.
	 */
	@Override
	public void updateCache() {
	}

	@Override
	public void updateEntryCache(DynamicObjectCollection rows) {
	}
}
