/*
 * Drives the edit form for an open event. It presets and locks the business app from the event's
 * group, fills the operation multi-select with the chosen business object's entity-level
 * operations, and numbers parameter rows as dotted paths. Before a save it checks the input and
 * makes sure an event group exists for the app; when one is missing it creates a cloud group under
 * the KemOpenEvt root and an app group under that, then links the event to the app group. The
 * business object field gates the two toolbar actions, which open a config form or a reference
 * form with that object as context. Event type "1" marks a custom event, whose app is picked
 * directly instead of coming from the business object.
 */
package kd.isc.kem.form.plugin.open.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.OperationTypeCache;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.MulComboEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.kem.form.plugin.event.AbstractKemEventBasePlugin;
import kd.isc.kem.form.util.FormOpener;

public class KemOpenEventBasePlugin extends AbstractKemEventBasePlugin {

	public static final String GET_PROP_FROM_OBJ = "getPropFromObj";

	public static final String ENTITY_ID = "entityId";

	private static final String IS_BATCH = "$isBatch";

	private static final String PARAM_TYPE = "$type";

	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// An addType of "cus" marks a new custom event, so the event type is forced to "1". Any
		// other value, or none, leaves the defaults alone.
		Object addType = this.getView().getFormShowParameter().getCustomParam("addType");
		if (addType != null && addType.equals("cus")) {
			this.getModel().setValue("eventtype", "1");
			// With no group the user must pick the app, so the field is enabled. With a group, the
			// app whose number equals the group's number is preset, matching the rule updataGroup
			// uses when it files events.
			if (this.getModel().getDataEntity().getDynamicObject("group") == null) {
				this.getView().setEnable(true, "bizapp");
			} else {
				DynamicObject app = BusinessDataServiceHelper.loadSingle("bos_devportal_bizapp",
						new QFilter("number", "=",
								this.getModel().getDataEntity().getDynamicObject("group").getString("number")).toArray());
				if (null != app) {
					this.getModel().setValue("bizapp", app);
				}

			}

		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		DynamicObject group = this.getModel().getDataEntity().getDynamicObject("group");

		// Only an empty app field is filled here, so an app that is already stored is never
		// overwritten. Once it is filled from the group, the field is locked.
		if (group != null && this.getModel().getDataEntity().get("bizapp") == null) {
			DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
					new QFilter("number", "=", group.getString("number")).toArray());
			if (app != null) {
				this.getModel().setValue("bizapp", app.get("id"));
				this.getView().setEnable(false, "bizapp");
			}
		}
		// Loaded rows may lack a config number, so they are renumbered before display.
		this.checkDataParamRep();
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// Copied rows are renumbered the same way as loaded ones.
		checkDataParamRep();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);

		// A new business object invalidates the chosen operations and parameter rows. Both are
		// cleared and the operation list is rebuilt from the new object, which may be empty.
		if (e.getProperty().getName().equals("bizobjectid")) {
			if (null == this.getModel().getValue("bizobjectid")) {
				this.getModel().deleteEntryData("data_entry");
				this.getModel().setValue("bizobjectnumber", null);
				this.getModel().setValue("bizobjectname", null);
			}
			
			this.getModel().setValue("operation", null);
			this.getModel().deleteEntryData("data_entry");
			
			this.buildMulComb();

		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turning off the data-change check lets the form close without the unsaved-changes
		// prompt.
		e.setCheckDataChange(false);
	}

	private void buildMulComb() {
		// With no business object the combo items are left as they were.
		if (null != this.getModel().getValue("bizobjectid")) {
			DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobjectid");
			List<Map<String,Object>> dataEntityOperate = EntityMetadataCache.getDataEntityOperate(bizObject.getString("number"));
			// 只获取实体级操作项
			Predicate<Map<String, Object>> predicate = (Map<String, Object> operationMeta) -> {
				String operationType = (String) operationMeta.get("type");
				return OperationTypeCache.isEntityOperation(operationType);
			};
			// Map 转 ComboItem
			Function<Map<String, Object>, ComboItem> mapper = (Map<String, Object> operationMeta) -> {
				ComboItem comboItem = new ComboItem();
				// The caption joins the localized operation name with its key in parentheses,
				// while the stored value is the bare key.
				comboItem.setCaption(new LocaleString(
						LocaleString.fromMap((Map) operationMeta.get("name")) + "(" + operationMeta.get("key") + ")"));
				comboItem.setValue((String) operationMeta.get("key"));
				return comboItem;
			};
			// 构造下拉列表中的item
			List<ComboItem> tempList = new ArrayList<>(10);
			List<ComboItem> opList = dataEntityOperate.stream().filter(predicate).map(mapper)
					.collect(Collectors.toList());
			tempList.addAll(opList);

			// Replacing the items on the control changes the choices offered, not the selected
			// value in the model.
			MulComboEdit edit = this.getControl("operation");
			edit.setComboItems(tempList);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		this.buildMulComb();
		// A custom event has no business object to take its app from, so the app becomes
		// mandatory.
		if (this.getModel().getValue("eventtype").equals("1")) {
			BasedataEdit edit = this.getControl("bizapp");
			edit.setMustInput(true);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Nothing runs if an earlier handler already cancelled the operation.
		if (args.isCancel()) {
			return;
		}

		if (args.getSource() instanceof Donothing) {
			// Both toolbar actions read the business object in afterDoOperation, so they are
			// blocked here when it is empty.
			if ((((Donothing) args.getSource()).getOperateKey().equals("api_addformobj")
					|| ((Donothing) args.getSource()).getOperateKey().equals("add_ref"))
					&& null == this.getModel().getValue("bizobjectid")) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择业务对象。",
						"KemOpenEventBasePlugin_0", "isc-kem-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
		} else if (args.getSource() instanceof Save) {

			// Only non-custom events check the operation value, which is the joined text of the
			// multi-select and may hold at most 200 characters. A longer value cancels the save
			// before any group work is done.
			if (!this.getModel().getValue("eventtype").equals("1")) {
				String operation = this.getModel().getValue("operation").toString();
				if (operation.length() > 200) {
					this.getView().showTipNotification(ResManager.loadKDString("“操作”仅支持200个字符，请修改后再保存。",
							"KemOpenEventBasePlugin_2", "isc-kem-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
			}

			// 判断分组是否存在，不存在就创建
			this.updataGroup(args);
		}

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String opKey = args.getOperateKey();
		if (!opKey.equals("save")) {
			if (opKey.equals("api_addformobj")) {
				// The check in beforeDoOperation guarantees a business object is set when this key
				// arrives.
				DynamicObject entity = (DynamicObject) this.getModel().getValue("bizobjectid");
				String entityNumber = entity.getString("number");

				FormShowParameter formShowParameter = new FormShowParameter();
				formShowParameter.setFormId("kem_eventconfigs");
				formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
				formShowParameter.setCustomParam("entitynumber", entityNumber);
				
				// Sends one map per parameter row so the config form can show what is already
				// configured.
				formShowParameter.setCustomParam("configfields", getConfigFields());
				// 设置回调
				formShowParameter.setCloseCallBack(new CloseCallBack(this, "eventConfigCallback"));
				
				DynamicObject bizObj = (DynamicObject) this.getModel().getValue("bizobjectid");
				List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
				Map<String, Object> aMap = new HashMap<>();
				// The object is described as a single field: a model type containing "bill" makes
				// it a RefbillField, and any other type makes it a BasedataField.
				aMap.put("_Type_", bizObj.getString("modeltype").contains("bill") ? "RefbillField" : "BasedataField"); 
				aMap.put("Id",bizObj.get("id"));
				aMap.put("Name", bizObj.getString("name"));
				aMap.put("BaseEntityId", bizObj.getString("dentityid"));
				data.add(aMap);
				formShowParameter.setCustomParam("context", data);
				// 打开表单
				this.getView().showForm(formShowParameter);

			} else if (opKey.equals("add_ref")) {
				// 取引用参数
				DynamicObject bizObj = (DynamicObject) this.getModel().getValue("bizobjectid");
				List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
				Map<String, Object> aMap = new HashMap<>();
				// Builds the same one-field context as the config action, for the reference form.
				aMap.put("_Type_", bizObj.getString("modeltype").contains("bill") ? "RefbillField" : "BasedataField"); 
				aMap.put("Id",bizObj.get("id"));
				aMap.put("Name", bizObj.getString("name"));
				aMap.put("BaseEntityId", bizObj.getString("dentityid"));
				
				Map<String, Object> cusMap = new HashMap<>();
				cusMap.put("context", data);
				// The list is added after it is placed in cusMap, but the map holds the same list,
				// so the form still receives the entry.
				data.add(aMap);
				// The action id "add_ref" is the one closedCallBack compares against.
				FormOpener.showForm(this, "kem_basepropertyref", null, cusMap,"add_ref");
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String callBackID = event.getActionId();

		if ("eventConfigCallback".equals(callBackID)) {
			// The config form edits the parameter entry, so the view is refreshed to show its
			// changes.
			this.getView().updateView("data_entry");
		} else if (callBackID.equals("add_ref")) {

		}

	}

	private List<Map<String, Object>> getConfigFields() {
		// Every row yields one map. Custom rows add an empty map, so the list has as many entries
		// as the entry has rows.
		ArrayList configFields = new ArrayList();
		DynamicObjectCollection fields = this.getModel().getEntryEntity("data_entry");

		Iterator fieldIterator = fields.iterator();

		while (fieldIterator.hasNext()) {
			DynamicObject field = (DynamicObject) fieldIterator.next();
			HashMap map = new HashMap();
			if (!field.getBoolean("iscustom")) {
				// A null config name stays null; any other value is passed on as its string form.
				map.put("configname", field.get("configname") == null ? null : field.get("configname").toString());
				map.put("confignumber", field.get("confignumber"));
				map.put("istransfer", field.get("istransfer"));
			}

			configFields.add(map);
		}

		return configFields;
	}

	private void updataGroup(BeforeDoOperationEventArgs args) {
		// 如果分组不存在，则创建
		DynamicObject bizapp = null;
		// A custom event takes its app from its own field, and any other event takes it from the
		// business object's app.
		if (this.getModel().getValue("eventtype").equals("1")) {
			bizapp = this.getModel().getDataEntity().getDynamicObject("bizapp");
		} else {
			DynamicObject bizObject = (DynamicObject) this.getModel().getValue("bizobjectid");
			bizapp = null == bizObject ? null : bizObject.getDynamicObject("bizappid");
		}
		// Without an app there is no group to file the event under, so the save stops here.
		if (null == bizapp) {
			this.getView().showTipNotification(this.getModel().getValue("eventtype").equals("1")
					? ResManager.loadKDString("请选择应用。", "KemOpenEventBasePlugin_3", "isc-kem-formplugin", new Object[0])
					: ResManager.loadKDString("请选择业务对象。", "KemOpenEventBasePlugin_0", "isc-kem-formplugin", new Object[0]));
			args.setCancel(true);
			return;
		}
		
		OperationResult groupOperationResult = null;

		// App groups are found by number, since an app group's number equals its app's number.
		DynamicObject groupData = QueryServiceHelper.queryOne("kem_eventgroup" // 自定义事件分组
				, "id,number,longnumber"
				, new QFilter("number", "=", bizapp.get("number"))  //自定义事件分组number = 业务应用number
						.toArray());
		// A missing row, or one whose id is zero, counts as no group, and both the cloud and app
		// levels are then created as needed.
		if (null == groupData || groupData.get("Id").equals(0L)) {
			
			// 1.先判断云是否存在，创建
			// 1.1不存在，创建，父级是 KemOpenEvt
			// 1.2存在，忽略
			// 获取业务数据信息(云number/应用number)

			DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "bizcloud.number,bizcloud.name"
					, new QFilter("Id", "=", bizapp.getPkValue()).toArray());
			String cloudNumber = app.getString("bizcloud.number");
			String cloudName = app.getString("bizcloud.name");
			// 查找云分组
			DynamicObject cloud = QueryServiceHelper.queryOne("kem_eventgroup", "id,number"
					, new QFilter("number", "=", cloudNumber).toArray());
			Object cloudGroupId = null;
			// Both new groups carry the event's data source.
			DynamicObject source = (DynamicObject)this.getModel().getValue( "datasourceid");
			if (cloud == null) {
				// 创建云分组
				DynamicObject group = BusinessDataServiceHelper.newDynamicObject("kem_eventgroup");
				
				group.set("number", cloudNumber);
				group.set("name", cloudName);
				group.set("datasourceid", source);
				// The long number is hashed, and its absolute value becomes the id. The same cloud
				// number therefore always maps to the same id.
				String longnumber = "KemOpenEvt." + cloudNumber;
				group.set("longnumber", longnumber);
				long id = Math.abs(Hash.mur64(longnumber.getBytes()));
				group.set("id", id);

				DynamicObject rootGroup = QueryServiceHelper.queryOne("kem_eventgroup", "id,number"
						, new QFilter("number", "=", "KemOpenEvt").toArray());
				// A new cloud group hangs under the KemOpenEvt root group, which is looked up by
				// number.
				group.set("parent", rootGroup.get("id"));
				group.set("status", "C");
				group.set("enable", "1");   //默认启用
				group.set("isleaf", Boolean.FALSE);

				// 保存云分组
				Object[] operationResult = SaveServiceHelper.save(new DynamicObject[] { group });
				// The first returned value is taken as the saved cloud group's id.
				cloudGroupId = operationResult[0];
			} 
			// When the cloud group already existed, its own id is used as the parent.
			if(cloudGroupId == null && null != cloud) {
				cloudGroupId = cloud.get("Id");
			}

			// 创建业务应用分组
			DynamicObject group = BusinessDataServiceHelper.newDynamicObject("kem_eventgroup");

			group.set("number", bizapp.get("number"));
			group.set("name", bizapp.get("name"));
			// The long number combines the cloud and app numbers, so the hashed id depends on
			// both.
			String longnumber = "KemOpenEvt." + cloudNumber + bizapp.get("number"); // 新长码新id
			group.set("longnumber", longnumber);
			long id = Math.abs(Hash.mur64(longnumber.getBytes()));
			group.set("id", id);
			group.set("datasourceid", source);
			
			// A Long id is loaded as the full group object before it is set as the parent; any
			// other value is set as it stands.
			if(cloudGroupId instanceof Long) {
				cloudGroupId = BusinessDataServiceHelper.loadSingle(cloudGroupId, "kem_eventgroup");
			}
			group.set("parent", cloudGroupId);
			group.set("status", "C");
			group.set("enable", "1");   //默认启用
			group.set("isleaf", Boolean.FALSE);

			// 保存
			groupOperationResult = SaveServiceHelper.saveOperate("kem_eventgroup", new DynamicObject[] { group },null);
			
			System.out.println(groupOperationResult.getSuccessPkIds()); // 新id
			
		} 
		
		Object id = null;
		// A newly saved app group takes precedence, and a failed save of it stops the event's save.
		// Otherwise the existing group's id is used.
		if (null !=groupOperationResult && groupOperationResult.isSuccess()) {
			id = groupOperationResult.getSuccessPkIds().get(0);
		} else if (null != groupOperationResult) {
			// The app group could not be saved: its failure is shown and the event is not saved.
			this.getView().showOperationResult(groupOperationResult);
			args.setCancel(true);
			return;
		} else if (null != groupData){
			id = groupData.get("Id");
		  
		}
		
		// 将自定义事件与分组关联
		this.getModel().setValue("group", id);
	}

	/**
	 * 对无标识的节点进行编码
	 */
	private void checkDataParamRep() {
		// Renumbering runs only when at least one row has an empty config number, but then every
		// row is renumbered.
		DynamicObjectCollection data_entrys = this.getModel().getEntryEntity("data_entry");
		List<DynamicObject> datas = data_entrys.stream().filter(node -> node.getString("confignumber").isEmpty())
				.collect(Collectors.toList());
		if (datas.size() <= 0) {
			return;
		}
		generateFullNumbers(data_entrys);
		// The renumbered rows are pushed back into the model cache and the view so the new numbers
		// show.
		this.getModel().updateEntryCache(data_entrys);
		this.getView().updateView("data_entry");
	}

	private static void generateFullNumbers(DynamicObjectCollection data) {
		for (DynamicObject node : data) {
			// Each row walks its own chain of ancestors, so a parent can be renumbered more than
			// once. The result is the same every time.
			generateFullNumber(node, data);
		}
	}

	/**
	 * Builds a dotted path from the root down. A root row (pid 0) takes its own paraname, except
	 * that "id" becomes "PrimaryKey". A child row takes its parent's confignumber plus "." plus
	 * its own paraname, the parent being numbered first wherever it stands. For example, root
	 * "order" and child "amount" give "order.amount". A row whose parent is not in the collection
	 * is left unchanged.
	 */
	private static void generateFullNumber(DynamicObject node, DynamicObjectCollection data) {
		if (node.getLong("pid") == 0) {
			node.set("confignumber", node.getString("paraname"));
			if(node.getString("paraname").equals("id")) {
				node.set("confignumber", "PrimaryKey");
			}
			return;
		} else {
			DynamicObject parent = findParent(node.getLong("pid"), data);
			if (parent == null) {
				return;
			} else {
				// The parent is numbered first so its config number is current before the child's
				// path is built from it.
				generateFullNumber(parent, data);
			}
			node.set("confignumber", parent.getString("confignumber") + "." + node.getString("paraname"));
			return;
		}
	}

	private static DynamicObject findParent(Long pid, DynamicObjectCollection data) {
		for (DynamicObject node : data) {
			// A linear scan that returns the first row whose id equals pid, or null when there is
			// none.
			if (node.getLong("id") == pid) {
				return node;
			}
		}
		return null;
	}
}
