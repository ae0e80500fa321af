// Stand-in for the host platform's form view: one opened form with its plugins (created from the
// metadata), model, page cache, controls and their state, messages and the forms it opened. It fires
// the plugins' events in the platform's order and runs the form's operations on the store.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BillStatusProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.Session;
import kd.bos.mvc.base.BaseModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class FormView implements IFormView {
	/** Operations that run on the store, with the word their success message starts with. */
	private static final Map<String, String> STORE_OPS = Map.of("save", "保存", "submit", "提交", "unsubmit", "撤销", "audit", "审核",
			"delete", "删除", "enable", "启用", "disable", "禁用");
	/** Operations of the form itself, run by a button or item of the same key. */
	private static final Set<String> FORM_OPS = Set.of("new", "copy", "modify", "refresh", "close");
	private static final String[] CONTROL_PACKAGES = { "kd.bos.form.control.", "kd.bos.form.container.", "kd.bos.form.field.",
			"kd.bos.form.cardentry.", "kd.bos.form.chart.", "kd.bos.ext.form.control.", "kd.bos.list." };

	protected final Session session;
	protected final FormShowParameter param;
	protected final MainEntityType type;
	protected final JSONObject meta;
	protected final BaseModel model;
	protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
	private final FormView parent;
	private final Map<String, String> cache = new HashMap<>();
	private final IPageCache pageCache = new IPageCache() {
		@Override
		public String get(String key) {
			return cache.get(key);
		}

		@Override
		public void put(String key, String value) {
			cache.put(key, value);
		}

		@Override
		public void remove(String key) {
			cache.remove(key);
		}
	};
	private final Map<String, Control> controls = new LinkedHashMap<>();
	private final Map<String, Boolean> visible = new HashMap<>();
	private final Map<String, Boolean> enabled = new HashMap<>();
	private final List<String> messages = new ArrayList<>();
	private boolean locked;
	private Object returnData;
	private ConfirmCallBackListener confirm;
	private int firing;
	private final List<Runnable> pending = new ArrayList<>();
	/** The operation waiting for the user's answer to its own confirmation, and the one answered yes. */
	private String askingOperation;
	private String confirmedOperation;

	public FormView(Session session, FormShowParameter param, FormView parent) {
		this.session = session;
		this.param = param;
		this.parent = parent;
		this.type = EntityMetadataCache.getDataEntityType(param.getFormId());
		this.meta = type.getMeta();
		this.model = new BaseModel(this, type);
	}

	/** Creates the plugins and fires the opening events; false when a plugin cancelled the opening. */
	public boolean open() {
		JSONArray classes = meta.getJSONArray(pluginsKey());
		for (int i = 0; classes != null && i < classes.size(); i++) {
			try {
				AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
				p.setView(this);
				plugins.add(p);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("plugin " + classes.getString(i), e);
			}
		}
		EventObject e = new EventObject(this);
		fire(p -> p.initialize());
		fire(p -> p.registerListener(e));
		PreOpenFormEventArgs pre = new PreOpenFormEventArgs(param);
		fire(p -> p.preOpenForm(pre));
		if (pre.isCancel()) {
			return false;
		}
		loadData();
		bind();
		return true;
	}

	protected String pluginsKey() {
		return "plugins";
	}

	/** Loads the row the show parameter names (afterLoadData), else new data (afterCreateNewData). */
	protected void loadData() {
		Object pk = param instanceof BillShowParameter ? ((BillShowParameter) param).getPkId() : null;
		locked = param.getStatus() == OperationStatus.VIEW
				|| param instanceof BillShowParameter && ((BillShowParameter) param).getBillStatus() == BillOperationStatus.VIEW;
		DynamicObject row = pk == null || type.getEntityName() == null ? null : BusinessDataServiceHelper.loadSingle(pk, getEntityId());
		if (row != null) {
			model.setDataEntity(row);
			fire(p -> p.afterLoadData(new EventObject(this)));
		} else {
			if (pk != null) {
				showErrorNotification("数据不存在：" + pk);
			}
			model.createNewData(param.getCustomParams());
			fire(p -> p.afterCreateNewData(new EventObject(this)));
		}
	}

	protected void bind() {
		EventObject e = new EventObject(this);
		fire(p -> p.beforeBindData(e));
		fire(p -> p.afterBindData(e));
	}

	/** Runs the hook on every plugin of the form; then what the plugins left for after the event (see later). */
	public void fire(Consumer<AbstractFormPlugin> hook) {
		firing++;
		try {
			new ArrayList<>(plugins).forEach(hook);
		} finally {
			firing--;
		}
		while (firing == 0 && !pending.isEmpty()) {
			pending.remove(0).run();
		}
	}

	/** Runs the action once the plugins' current event is over, as the client answers the code's requests. */
	public void later(Runnable action) {
		if (firing == 0) {
			action.run();
		} else {
			pending.add(action);
		}
	}

	public void firePropertyChanged(PropertyChangedArgs e) {
		fire(p -> p.propertyChanged(e));
	}

	public JSONObject getMeta() {
		return meta;
	}

	@Override
	public String getPageId() {
		return param.getPageId();
	}

	@Override
	public String getEntityId() {
		return param.getFormId();
	}

	@Override
	public FormShowParameter getFormShowParameter() {
		return param;
	}

	@Override
	public BaseModel getModel() {
		return model;
	}

	@Override
	public IPageCache getPageCache() {
		return pageCache;
	}

	@Override
	public FormView getParentView() {
		return parent;
	}

	@Override
	public FormView getView(String pageId) {
		return session.find(pageId);
	}

	/** The caption shown for the form: the show parameter's, else the metadata's name. */
	public String getCaption() {
		return param.getCaption() != null ? param.getCaption() : type.getDisplayName().toString();
	}

	/** Whether the form's metadata has a field, entry or control of that key. */
	public boolean has(String key) {
		JSONObject c = meta.getJSONObject("controls");
		return model.property(key) != null || c != null && c.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T extends Control> T getControl(String key) {
		Control c = controls.get(key);
		if (c == null) {
			c = newControl(key);
			c.bind(this, key);
			controls.put(key, c);
		}
		return (T) c;
	}

	/** A control of the type the metadata gives it: listed under "controls", else the edit of its field. */
	private Control newControl(String key) {
		JSONObject listed = meta.getJSONObject("controls");
		Object kind = listed == null ? null : listed.get(key);
		if (kind instanceof JSONObject) {
			kind = ((JSONObject) kind).getString("type");
		}
		if (kind != null) {
			for (String pkg : CONTROL_PACKAGES) {
				try {
					return (Control) Class.forName(pkg + kind).getDeclaredConstructor().newInstance();
				} catch (ReflectiveOperationException e) {
					// not in this package
				}
			}
			throw new IllegalStateException("unknown control type " + kind);
		}
		IDataEntityProperty p = model.property(key);
		return p instanceof BasedataProp || p instanceof MulBasedataProp ? new BasedataEdit()
				: p instanceof MulComboProp ? new MulComboEdit() : p instanceof ComboProp ? new ComboEdit()
				: p instanceof EntryProp ? new EntryGrid() : p instanceof FieldProp ? new TextEdit() : new Control();
	}

	@Override
	public void setVisible(Boolean value, String... keys) {
		for (String key : keys) {
			visible.put(key, value);
		}
	}

	@Override
	public void setEnable(Boolean value, String... keys) {
		for (String key : keys) {
			enabled.put(key, value);
		}
	}

	/** Whether the key is shown: it and each panel holding it ("panels" in the metadata: panel -> keys) are not hidden. */
	public boolean isVisible(String key) {
		return visible.getOrDefault(key, Boolean.TRUE) && panelsOf(key).stream().allMatch(this::isVisible);
	}

	/** Whether the user may edit the field: the form not locked, the field and each panel holding it enabled. */
	public boolean isEditable(String key) {
		return !locked && enabled(key);
	}

	/** Enabled unless a plugin disabled it, or its metadata locks it by design ("locked": true) and no plugin enabled it. */
	private boolean enabled(String key) {
		return enabled.getOrDefault(key, !lockedByDesign(key)) && panelsOf(key).stream().allMatch(this::enabled);
	}

	private boolean lockedByDesign(String key) {
		for (String part : new String[] { "fields", "controls" }) {
			JSONObject specs = meta.getJSONObject(part);
			if (specs != null && specs.get(key) instanceof JSONObject && specs.getJSONObject(key).getBooleanValue("locked")) {
				return true;
			}
		}
		return false;
	}

	private List<String> panelsOf(String key) {
		JSONObject panels = meta.getJSONObject("panels");
		List<String> holders = new ArrayList<>();
		if (panels != null) {
			panels.forEach((panel, keys) -> {
				if (((JSONArray) keys).contains(key)) {
					holders.add(panel);
				}
			});
		}
		return holders;
	}

	// ---- messages ----

	protected void message(String kind, String text) {
		messages.add(kind + ": " + text);
		session.print("[" + getEntityId() + "] " + kind + ": " + text);
	}

	/** The messages shown on this form, each as "kind: text" (tip, success, error, message, confirm, url). */
	public List<String> getMessages() {
		return messages;
	}

	@Override
	public void showTipNotification(String message) {
		message("tip", message);
	}

	@Override
	public void showSuccessNotification(String message) {
		message("success", message);
	}

	@Override
	public void showErrorNotification(String message) {
		message("error", message);
	}

	@Override
	public void showMessage(String message) {
		message("message", message);
	}

	@Override
	public void showOperationResult(OperationResult result) {
		if (result.isSuccess()) {
			showSuccessNotification(result.getMessage() == null ? "操作成功" : result.getMessage());
		} else {
			showErrorNotification(result.getMessage() == null ? "操作失败" : result.getMessage());
		}
	}

	@Override
	public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener callBack) {
		showConfirm(message, null, options, ConfirmTypes.Default, callBack);
	}

	@Override
	public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener callBack) {
		confirm = callBack;
		askingOperation = null;
		message("confirm", message + (detail == null ? "" : " (" + detail + ")") + " [answer yes|no]");
	}

	/** The user answers the pending confirmation: its plugin, or every plugin when it names none, is told. */
	public void answer(boolean yes) {
		ConfirmCallBackListener cb = confirm;
		if (cb == null) {
			throw new IllegalStateException("no confirmation to answer");
		}
		confirm = null;
		if (askingOperation != null) {
			confirmedOperation = yes ? askingOperation : null;
			askingOperation = null;
			if (confirmedOperation != null) {
				invokeOperation(confirmedOperation);
			}
			return;
		}
		MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, cb.getCallBackId(), yes ? MessageBoxResult.Yes : MessageBoxResult.No);
		if (cb.getPlugin() != null) {
			cb.getPlugin().confirmCallBack(e);
		} else {
			fire(p -> p.confirmCallBack(e));
		}
	}

	@Override
	public void openUrl(String url) {
		message("url", url);
	}

	/**
	 * A no-op, since this stub has no client page. On the platform it pushes the control's current
	 * value to the page.
	 */
	@Override
	public void updateView(String key) {
	}

	/**
	 * Ignored here. The platform sends the changed control metadata to the client page.
	 */
	@Override
	public void updateControlMetadata(String key, Map<String, Object> metadata) {
	}

	/**
	 * Ignored here. The platform sends the other view's pending client actions with this response.
	 */
	@Override
	public void sendFormAction(IFormView view) {
	}

	// ---- opening and closing ----

	@Override
	public void showForm(FormShowParameter parameter) {
		session.show(parameter, this);
	}

	@Override
	public void returnDataToParent(Object data) {
		returnData = data;
	}

	public Object getReturnData() {
		return returnData;
	}

	@Override
	public void close() {
		session.close(this);
	}

	/** Fires beforeClosed; false when a plugin cancelled the closing. */
	public boolean beforeClose() {
		BeforeClosedEvent e = new BeforeClosedEvent(this);
		fire(p -> p.beforeClosed(e));
		return !e.isCancel();
	}

	/** Called when a form this one opened has closed (after its opener's close callback). */
	public void childClosed(FormView child) {
	}

	// ---- the user's actions ----

	/** The user clicks a button (refused when hidden or disabled): its listeners hear beforeClick (cancel stops it) and click; then its operation runs. */
	public void click(String key) {
		if (!isVisible(key)) {
			showErrorNotification(key + " 不可见");
			return;
		} else if (!enabled(key)) {
			showErrorNotification(key + " 已禁用");
			return;
		}
		Control c = getControl(key);
		BeforeClickEvent before = new BeforeClickEvent(c);
		List<ClickListener> listeners = new ArrayList<>(c.getClickListeners());
		listeners.forEach(l -> l.beforeClick(before));
		if (before.isCancel()) {
			return;
		}
		listeners.forEach(l -> l.click(new EventObject(c)));
		runBoundOperation(key);
	}

	/** The user clicks a toolbar item (refused when hidden or disabled): beforeItemClick (cancel stops it), itemClick, then its operation. */
	public void itemClick(String itemKey) {
		if (!isVisible(itemKey)) {
			showErrorNotification(itemKey + " 不可见");
			return;
		} else if (!enabled.getOrDefault(itemKey, Boolean.TRUE)) {
			showErrorNotification(itemKey + " 已禁用");
			return;
		}
		Control c = getControl(itemKey);
		BeforeItemClickEvent before = new BeforeItemClickEvent(c, itemKey);
		fire(p -> p.beforeItemClick(before));
		if (before.isCancel()) {
			return;
		}
		fire(p -> p.itemClick(new ItemClickEvent(c, itemKey)));
		runBoundOperation(itemKey);
	}

	/** Runs the operation a button or item is bound to ("items" in the metadata, "" for none; else one of its own key). */
	protected void runBoundOperation(String key) {
		JSONObject items = meta.getJSONObject("items");
		String op = items != null ? items.getString(key) : null;
		JSONObject ops = meta.getJSONObject("operations");
		if (op == null && (ops != null && ops.containsKey(key) || STORE_OPS.containsKey(key) || FORM_OPS.contains(key))) {
			op = key;
		}
		if (op != null && !op.isEmpty()) {
			invokeOperation(op);
		}
	}

	/** The user sets a field (an entry's in that row, which becomes the current row): refused when the field is hidden or locked. */
	public void userSet(String field, Object value, int row) {
		String entry = model.entryOf(field);
		boolean codeEdit = model.property(field) == null && has(field) && getControl(field) instanceof CodeEdit;
		if (model.property(field) == null && !codeEdit) {
			throw new IllegalArgumentException("no field " + field + " on " + getEntityId());
		}
		if (!isVisible(field) || entry != null && !isVisible(entry)) {
			showErrorNotification(field + " 不可见");
		} else if (!isEditable(field) || entry != null && !isEditable(entry)) {
			showErrorNotification(field + " 已锁定，不能修改");
		} else if (codeEdit) {
			this.<CodeEdit>getControl(field).setText((String) value);
		} else {
			if (entry != null) {
				model.setEntryCurrentRowIndex(entry, row);
			}
			model.setValue(field, value, row);
		}
	}

	/** The user opens the lookup of a reference field: beforeF7Select, then the list of the referenced rows. */
	public void f7(String field, int row) {
		IDataEntityProperty prop = model.property(field);
		String entity = prop instanceof BasedataProp ? ((BasedataProp) prop).getBaseEntityId()
				: prop instanceof MulBasedataProp ? ((MulBasedataProp) prop).getBaseEntityId() : null;
		if (entity == null) {
			throw new IllegalArgumentException(field + " is not a reference field");
		}
		if (!isEditable(field)) {
			showErrorNotification(field + " 已锁定，不能修改");
			return;
		}
		ListShowParameter list = ShowFormHelper.createShowListForm(entity, prop instanceof MulBasedataProp);
		list.setF7Target(field, row);
		BasedataEdit edit = getControl(field);
		BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, prop, list);
		edit.getF7Listeners().forEach(l -> l.beforeF7Select(e));
		if (!e.isCancel()) {
			showForm(list);
		}
	}

	/** The user clicks a link: an entry cell's hyperlink, or a reference field, which opens the referenced object. */
	public void link(String field, int row) {
		String entry = model.entryOf(field);
		if (entry != null && this.<EntryGrid>getControl(entry).hyperLinkClick(row, field)) {
			return;
		}
		IDataEntityProperty prop = model.property(field);
		Object value = model.getValue(field, row);
		if (!(prop instanceof BasedataProp) || !(value instanceof DynamicObject)) {
			return;
		}
		Object pk = ((DynamicObject) value).getPkValue();
		BasedataEdit edit = getControl(field);
		BeforeF7ViewDetailEvent e = new BeforeF7ViewDetailEvent(edit, pk);
		edit.getViewDetailListeners().forEach(l -> l.accept(e));
		if (!e.isCancel()) {
			BaseShowParameter p = new BaseShowParameter();
			p.setFormId(((BasedataProp) prop).getBaseEntityId());
			p.setPkId(pk);
			p.setBillStatus(BillOperationStatus.VIEW);
			p.getOpenStyle().setShowType(ShowType.Modal);
			showForm(p);
		}
	}

	// ---- operations ----

	/** The type of an operation key: as the metadata lists it, else the key itself when it names one. */
	protected String operationType(String key) {
		JSONObject ops = meta.getJSONObject("operations");
		Object op = ops == null ? null : ops.get(key);
		if (op instanceof JSONObject) {
			return ((JSONObject) op).getString("type");
		}
		return op != null ? op.toString() : key;
	}

	protected ListSelectedRowCollection selectedRows() {
		return new ListSelectedRowCollection();
	}

	/** beforeDoOperation (cancel stops it), the operation, afterDoOperation with its result; then its message. */
	@Override
	public OperationResult invokeOperation(String operateKey) {
		String opType = operationType(operateKey);
		AbstractOperate op = AbstractOperate.create(opType, operateKey);
		op.setEntityId(getEntityId());
		OperationResult result = new OperationResult();
		JSONObject ops = meta.getJSONObject("operations");
		String ask = ops != null && ops.get(operateKey) instanceof JSONObject ? ops.getJSONObject(operateKey).getString("confirm") : null;
		if (ask != null && !operateKey.equals(confirmedOperation)) {
			// the operation asks first ("confirm" in its metadata); a yes runs it
			showConfirm(ask, MessageBoxOptions.YesNo, new ConfirmCallBackListener(operateKey));
			askingOperation = operateKey;
			result.setSuccess(false);
			return result;
		}
		confirmedOperation = null;
		boolean checks = ops != null && ops.get(operateKey) instanceof JSONObject && ops.getJSONObject(operateKey).getBooleanValue("mustInput");
		if (("save".equals(opType) || "submit".equals(opType) || checks) && !mustInputFilled()) {
			result.setSuccess(false);
			return result;
		}
		BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op, selectedRows());
		fire(p -> p.beforeDoOperation(before));
		if (before.isCancel()) {
			result.setSuccess(false);
			result.setMessage(before.getCancelMessage());
			if (before.getCancelMessage() != null) {
				showErrorNotification(before.getCancelMessage());
			}
			return result;
		}
		try {
			operate(opType, operateKey, result);
		} catch (RuntimeException e) {
			result.setSuccess(false);
			result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
		}
		fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, operateKey, result)));
		if (!result.isSuccess() || STORE_OPS.containsKey(opType) && result.isShowMessage()) {
			if (result.isSuccess() && result.getMessage() == null) {
				result.setMessage(STORE_OPS.get(opType) + "成功");
			}
			showOperationResult(result);
		}
		return result;
	}

	/** Whether every head field that must be filled (its control says so, or its metadata: "mustInput": true) is; else the user is told which. */
	private boolean mustInputFilled() {
		List<String> names = new ArrayList<>();
		controls.forEach((key, c) -> {
			if (c.isMustInput() && model.entryOf(key) == null) {
				names.add(key);
			}
		});
		JSONObject fields = meta.getJSONObject("fields");
		if (fields != null) {
			fields.forEach((key, spec) -> {
				if (spec instanceof JSONObject && ((JSONObject) spec).getBooleanValue("mustInput")) {
					names.add(key);
				}
			});
		}
		for (String name : names) {
			Object v = model.getValue(name);
			if (v == null || "".equals(v) || v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty()) {
				showErrorNotification("请填写“" + model.property(name).getDisplayName() + "”。");
				return false;
			}
		}
		return true;
	}

	/** Runs the operation itself; the result tells how it went. */
	protected void operate(String opType, String operateKey, OperationResult result) {
		DynamicObject data = model.getDataEntity();
		switch (opType) {
		case "save":
			if (type.getEntityName() != null) {
				Object[] pks = SaveServiceHelper.save(new DynamicObject[] { data });
				result.getSuccessPkIds().add(pks[0]);
			}
			break;
		case "submit":
		case "unsubmit":
		case "audit":
		case "delete":
		case "enable":
		case "disable":
			if (isNew()) {
				if (!"submit".equals(opType)) {
					result.setSuccess(false);
					result.setMessage("请先保存数据。");
					return;
				}
				SaveServiceHelper.save(new DynamicObject[] { data });
			}
			copy(OperationServiceHelper.executeOperate(opType, getEntityId(), new Object[] { data.getPkValue() }, OperateOption.create()), result);
			if (result.isSuccess() && !"delete".equals(opType)) {
				reload();
			}
			break;
		case "new":
			model.createNewData(param.getCustomParams());
			locked = false;
			fire(p -> p.afterCreateNewData(new EventObject(this)));
			bind();
			break;
		case "copy":
			model.setDataEntity(copyOf(data));
			locked = false;
			enabled.clear();
			fire(p -> p.afterCopyData(new EventObject(this)));
			bind();
			break;
		case "modify":
			locked = false;
			break;
		case "refresh":
			if (!isNew()) {
				reload();
				fire(p -> p.afterLoadData(new EventObject(this)));
				bind();
			}
			break;
		case "close":
			close();
			break;
		case "deleteentry":
			JSONObject op = meta.getJSONObject("operations").getJSONObject(operateKey);
			String entry = op.getString("entry");
			int[] rows = this.<EntryGrid>getControl(entry).getSelectRows();
			model.deleteEntryRows(entry, rows.length > 0 ? rows : new int[] { model.getEntryCurrentRowIndex(entry) });
			break;
		default:
		}
	}

	/**
	 * A new, unsaved copy: the values and entry rows, without ids, bill status or the fields that are not copied;
	 * the rows of a tree entry (one with a "pid" field) get new ids at once, their children's pid following them.
	 */
	private static DynamicObject copyOf(DynamicObject from) {
		DynamicObject to = new DynamicObject(from.getDynamicObjectType());
		for (IDataEntityProperty p : from.getDynamicObjectType().getProperties()) {
			Object v = from.get(p.getName());
			if (p instanceof EntryProp) {
				Map<Object, Object> ids = new HashMap<>();
				for (DynamicObject row : (DynamicObjectCollection) v) {
					DynamicObject copy = copyOf(row);
					if (copy.containsProperty("pid")) {
						copy.set("id", ID.genLongId());
						ids.put(row.getPkValue(), copy.getPkValue());
						copy.set("pid", ids.getOrDefault(row.get("pid"), row.get("pid")));
					}
					to.getDynamicObjectCollection(p.getName()).add(copy);
				}
			} else if (p instanceof MulBasedataProp) {
				for (DynamicObject row : (DynamicObjectCollection) v) {
					to.getDynamicObjectCollection(p.getName()).addNew().set("fbasedataid", row.get("fbasedataid"));
				}
			} else if (p instanceof FieldProp && ((FieldProp) p).isCopyable() && !(p instanceof BillStatusProp) && !"id".equals(p.getName())) {
				to.set(p.getName(), v);
			}
		}
		return to;
	}

	protected static void copy(OperationResult from, OperationResult to) {
		to.setSuccess(from.isSuccess());
		to.setMessage(from.getMessage());
		to.getSuccessPkIds().addAll(from.getSuccessPkIds());
	}

	private boolean isNew() {
		Object pk = model.getDataEntity().getPkValue();
		return pk == null || Long.valueOf(0L).equals(pk) || "".equals(pk);
	}

	private void reload() {
		DynamicObject row = BusinessDataServiceHelper.loadSingle(model.getDataEntity().getPkValue(), getEntityId());
		if (row != null) {
			model.setDataEntity(row);
		}
	}

	// ---- what the user sees ----

	/** The form as the console shows it: caption, fields, entry rows, the controls' state and what is hidden. */
	public String describe() {
		StringBuilder sb = new StringBuilder("[" + getEntityId() + "] " + getCaption() + state());
		describeBody(sb);
		for (Map.Entry<String, Control> c : controls.entrySet()) {
			String state = c.getValue().describe();
			if (state != null && isVisible(c.getKey())) {
				sb.append("\n  ").append(c.getKey()).append(": ").append(state);
			}
		}
		List<String> hidden = visible.entrySet().stream().filter(v -> !v.getValue()).map(Map.Entry::getKey).sorted().toList();
		if (!hidden.isEmpty()) {
			sb.append("\n  hidden: ").append(String.join(", ", hidden));
		}
		if (confirm != null) {
			sb.append("\n  confirm pending: ").append(confirm.getCallBackId());
		}
		return sb.toString();
	}

	protected String state() {
		return (isNew() ? " (new" : " (id=" + model.getDataEntity().getPkValue()) + (locked ? ", locked)" : ")");
	}

	protected void describeBody(StringBuilder sb) {
		DynamicObject data = model.getDataEntity();
		for (IDataEntityProperty p : type.getProperties()) {
			String name = p.getName();
			if (p == type.getPrimaryKey() || !isVisible(name)) {
				continue;
			}
			if (p instanceof EntryProp) {
				DynamicObjectCollection rows = data.getDynamicObjectCollection(name);
				sb.append("\n  ").append(name).append(": ").append(rows.size()).append(" rows").append(isEditable(name) ? "" : " (locked)");
				int current = model.getEntryCurrentRowIndex(name);
				for (int i = 0; i < rows.size(); i++) {
					sb.append("\n    ").append(i == current ? "*" : " ").append('[').append(i).append("] ").append(row(rows.get(i), null));
				}
			} else {
				sb.append("\n  ").append(name).append(" = ").append(text(data.get(name), p)).append(isEditable(name) ? "" : " (locked)");
			}
		}
	}

	/** A row's fields (those named, else all) as "name=value, ...", the primary key and empty values left out. */
	public static String row(DynamicObject row, List<String> names) {
		StringBuilder sb = new StringBuilder();
		for (IDataEntityProperty p : row.getDataEntityType().getProperties()) {
			Object v = row.get(p.getName());
			if (!"id".equals(p.getName()) && !"seq".equals(p.getName()) && v != null && !"".equals(v) && (names == null || names.contains(p.getName()))
					&& !(v instanceof DynamicObjectCollection && ((DynamicObjectCollection) v).isEmpty())) {
				sb.append(sb.length() == 0 ? "" : ", ").append(p.getName()).append('=').append(text(v, p));
			}
		}
		return sb.toString();
	}

	/** A value as the user reads it: a reference by its number and name, a combo with its item's name. */
	public static String text(Object value, IDataEntityProperty prop) {
		if (value == null) {
			return "";
		}
		if (value instanceof DynamicObject) {
			DynamicObject d = (DynamicObject) value;
			String number = d.containsProperty("number") ? d.getString("number") : null;
			String name = d.containsProperty("name") ? d.getString("name") : null;
			return number == null && name == null ? String.valueOf(d.getPkValue()) : (number + (name == null ? "" : " " + name)).trim();
		}
		if (value instanceof DynamicObjectCollection) {
			List<String> items = new ArrayList<>();
			for (DynamicObject d : (DynamicObjectCollection) value) {
				items.add(d.containsProperty("fbasedataid") ? text(d.get("fbasedataid"), null) : row(d, null));
			}
			return items.toString();
		}
		if (prop instanceof ComboProp && value != null && !(prop instanceof MulComboProp)) {
			String name = ((ComboProp) prop).getItemByName(value.toString());
			return name == null ? value.toString() : value + " (" + name + ")";
		}
		return String.valueOf(value);
	}
}
