/*
 * Backs a form that configures a service-flow target: it fills the header fields and a tree-shaped
 * parameter grid, either from a JSON config passed in the show parameters or, when the
 * service-flow field changes, from that flow's declared inputs. Top-level parameters are appended
 * first, and child rows are then inserted by matching each child's parent id against the rows'
 * "flowid", in repeated passes until every child is placed. Clicking the script button or a grid
 * cell opens a modal form, and closedCallBack writes its returned data back, routed by the action
 * id given when that form was opened. The event id sent to those forms comes from the parent view.
 */
package kd.isc.kem.form.plugin.sub.target;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.form.util.FormOpener;
import kd.isc.kem.form.util.ServiceFlowParam;
import kd.isc.kem.form.util.ServiceFlowUtil;

/*
 * 服务流插件
 */
public class KemSubTargetSfFormPlugin extends AbstractFormPlugin
		implements CellClickListener {

	/**
	 * Key of the primary key in the service-flow reference, the event reference and each saved
	 * JSON parameter row.
	 */
	private static final String ID = "Id";

	private static final String BTN_SCRIPT = "btn_script";

	/**
	 * Key of the grid on this form; KEY_PARAMENTRY below is the key of the same rows inside the
	 * saved JSON config.
	 */
	private static final String KEY_PARAM_ENTRY = "param_entry";
	//编辑页面参数名称
	private static final String KEY_PARAMENTRY = "paramEntry";

	private static final String KEY_PARAMNAME = "paramName";

	private static final String KEY_PARAMTYPE = "paramType";

	private static final String KEY_PARAMVALUE = "paramValue";

	private static final String KEY_VAR_CATEGORY = "var_category";

	private static final String KEY_VAR_TYPE = "var_type";

	private static final String KEY_VAR_DESC = "var_desc";

	private static final String KEY_IS_ARRAY = "is_array";

	private static final String KEY_VAR_VALUE = "var_value";

	private static final String KEY_VAR_NAME = "var_name";

	private static final String KEY_SERVICE_FLOW = "service_flow";
	//数据库参数名称
	private static final String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";

	private static final String KEY_NO_PROC_INST = "no_proc_inst";

	private static final String KEY_ASYN = "asyn";

	private static final String KEY_DISABLE_TRACE = "disable_trace";

	private static final String KEY_EVENTID = "eventid";

	private static final String KEY_SCRIPT = "script";

	private static final String KEY_TYPE = "type";

	private static final String KEY_SCRIPT_TAG = "script_tag";

	private static final String FORM_KEM_SCRIPT_TAN = "kem_script_tan";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Only BTN_SCRIPT is registered, so click opens the script form without checking which
		// control fired.
		this.addClickListeners(BTN_SCRIPT);
		EntryGrid entryGrid = this.getView().getControl(KEY_PARAM_ENTRY);
		entryGrid.addCellClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Under a subscribe, inherited-subscribe or log-detail parent the panels become read-only,
		// but the script button stays enabled so the script can still be opened.
		if (null != this.getView().getParentView()) {
			if(this.getView().getParentView().getEntityId().equals("kem_subscribe_inh")
					|| this.getView().getParentView().getEntityId().equals("kem_subscribe") || this.getView().getParentView().getEntityId().equals("kem_log_detail")){
				this.getView().setEnable(Boolean.FALSE,"fieldsetpanelap","flexpanelap1","flexpanelap3");
				this.getView().setEnable(Boolean.TRUE,BTN_SCRIPT);

			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.buildFormData();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (e.getProperty().getName().equals(KEY_SERVICE_FLOW)) {
			// Rows of the previous flow are cleared first; if the flow was cleared, the grid stays
			// empty.
			this.getModel().deleteEntryData(KEY_PARAM_ENTRY);
			if (null != this.getModel().getValue(KEY_SERVICE_FLOW)) {
				this.buildParamEntry();
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORM_KEM_SCRIPT_TAN);
		// Using FORM_KEM_SCRIPT_TAN as the action id routes the returned map to the script branch
		// of closedCallBack.
		showParameter.setCloseCallBack(new CloseCallBack(this, FORM_KEM_SCRIPT_TAN));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		showParameter.setCustomParam(KEY_TYPE, "btn_script_sf");
		showParameter.setCustomParam(KEY_EVENTID, this.getEventId());
		// The values are crossed over on purpose: the script_tag field is sent as "script" and the
		// script field as "remark", mirroring how buildFormData loads "script" into script_tag and
		// "script_remark" into script.
		showParameter.setCustomParam(KEY_SCRIPT, this.getModel().getValue(KEY_SCRIPT_TAG));
		showParameter.setCustomParam("remark", this.getModel().getValue(KEY_SCRIPT));
		this.getView().showForm(showParameter);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
	}

	private void buildFormData() {
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> actionData = showParameter.getCustomParams();
		if (null != actionData) {
			Object config = actionData.get(KEY_ACTIONCONFIG_TAG);
			if (!ObjectUtils.isEmpty(config)) {
				JSONObject data = JSONObject.parseObject(config.toString());
				// The saved JSON keys match the field keys, except the two script values, which
				// are crossed over as noted in click.
				this.getModel().setValue(KEY_SERVICE_FLOW, data.get(KEY_SERVICE_FLOW));
				this.getModel().setValue(KEY_NO_PROC_INST, data.get(KEY_NO_PROC_INST));
				this.getModel().setValue(KEY_ASYN, data.get(KEY_ASYN));
				this.getModel().setValue(KEY_DISABLE_TRACE, data.get(KEY_DISABLE_TRACE));
				this.getModel().setValue(KEY_SCRIPT, data.get("script_remark"));
				this.getModel().setValue(KEY_SCRIPT_TAG, data.get(KEY_SCRIPT));
				if (null != data.get(KEY_PARAMENTRY)) {
					this.getModel().deleteEntryData(KEY_PARAM_ENTRY);
					JSONArray paramEntry = data.getJSONArray(KEY_PARAMENTRY);
					List<JSONObject> childs = new ArrayList<>();
					for (Object object: paramEntry) {
						JSONObject row = (JSONObject) object;
						int index = -1;
						// Top-level rows (parentId 0) get a new row now; child rows are collected
						// and placed only after all top-level rows exist.
						if (row.getLong("parentId") == 0) {
							index = this.getModel().createNewEntryRow(KEY_PARAM_ENTRY);
						} else {
							childs.add(row);
						}
						// For a child row the index stays -1, so buildEntryData does nothing here
						// and buildChildRowJson fills it later.
						this.buildEntryData(index, null, row);
					}
					this.buildChildRowJson(childs);
				}
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		if (evt.getReturnData() != null) {
			if (evt.getActionId().equals(FORM_KEM_SCRIPT_TAN)) {
				//脚本参数
				if(evt.getReturnData() instanceof Map) {
					Map<String, Object> map = (Map<String, Object>)evt.getReturnData();
					this.getModel().setValue(KEY_SCRIPT, map.get("remark"));
					this.getModel().setValue(KEY_SCRIPT_TAG, map.get("script_tag"));
				}

				
			} else if (evt.getActionId().equals(KEY_VAR_VALUE)) {
				//入参值
				int index = this.getModel().getEntryCurrentRowIndex(KEY_PARAM_ENTRY);
				// The value goes to the grid's current row, which is the row whose cell was
				// clicked to open the value form.
				this.getModel().setValue(KEY_VAR_VALUE, evt.getReturnData(), index);
			}
		}
	}

	public String setTargetData() {
		System.out.println();
		return null;
	}

	@Override
	public void cellClick(CellClickEvent evt) {
		//入参值
		String field = evt.getFieldKey();
		// Under any parent other than kem_target_table, a click on any column opens the value form
		// with type 1; otherwise only the var_value column opens it, with type 0.
		if(null != this.getView().getParentView()) {
			IFormView view = this.getView().getParentView();
			if (null == view || !view.getEntityId().equals("kem_target_table")) {
				this.showTargetParamForm(field, evt.getRow(), 1);
				return;
			}
		}
		if (field.equals(KEY_VAR_VALUE)) {
			this.showTargetParamForm(field, evt.getRow(), 0);
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
	}

	private void buildParamEntry() {
		if(null != this.getModel().getValue(KEY_SERVICE_FLOW)){
			// The service-flow field holds a reference object, and its Id is the key used to look
			// up the flow's inputs.
			Long pk = ((DynamicObject) this.getModel().getValue(KEY_SERVICE_FLOW)).getLong(ID);
			List<ServiceFlowParam> variables = ServiceFlowUtil.getInputs(pk);
			List<ServiceFlowParam> childs = new ArrayList<>();
			for (ServiceFlowParam variable: variables) {
				int index = -1;
				// A non-zero pid marks a child, which is deferred so that its parent row exists
				// before it is inserted.
				if (variable.getPid() != 0) {
					childs.add(variable);
					continue;
				} else {
					index = this.getModel().createNewEntryRow(KEY_PARAM_ENTRY);
				}
				this.buildEntryData(index, variable, null);
			}
			this.buildChildRow(childs);
		}
	}

	/**
	 * Each pass inserts the children whose parent row is already in the grid and retries the rest
	 * in a recursive pass; for example, with A top-level, B under A and C under B but C listed
	 * first, pass one places B and pass two places C.
	 */
	private void buildChildRow(List<ServiceFlowParam> childs) {
		List<ServiceFlowParam> orphans = new ArrayList<>();
		for (ServiceFlowParam variable: childs) {
			// The parent is looked up by the row's flowid, which buildEntryData set from the
			// parent's id.
			int parentIndex = this.getEntryRowIndex(variable.getPid());
			if (parentIndex == -1) {
				orphans.add(variable);
				continue;
			}
			int index = this.getModel().insertEntryRow(KEY_PARAM_ENTRY, parentIndex);
			this.buildEntryData(index, variable, null);
		}
		if (orphans.size() == 0) {
			return;
		}
		this.buildChildRow(orphans);
	}

	/**
	 * Same placement as buildChildRow, but it reads saved JSON rows, whose parent id is under
	 * "parentId".
	 */
	private void buildChildRowJson(List<JSONObject> childs) {
		List<JSONObject> orphans = new ArrayList<>();
		for (JSONObject variable: childs) {
			int parentIndex = this.getEntryRowIndex(variable.getLong("parentId"));
			if (parentIndex == -1) {
				orphans.add(variable);
				continue;
			}
			int index = this.getModel().insertEntryRow(KEY_PARAM_ENTRY, parentIndex);
			this.buildEntryData(index, null, variable);
		}
		if (orphans.size() == 0) {
			return;
		}
		// No parent was found in this pass: the first orphan becomes a top-level row, as the runtime
		// treats it, so every pass places at least one row.
		if (orphans.size() == childs.size()) {
			this.buildEntryData(this.getModel().createNewEntryRow(KEY_PARAM_ENTRY), null, orphans.remove(0));
		}
		this.buildChildRowJson(orphans);
	}

	/**
	 * Converts the matching row's 1-based seq into a zero-based index, so seq 3 gives 2; -1 means
	 * the parent is not in the grid yet.
	 */
	private int getEntryRowIndex(long pid) {
		DynamicObjectCollection rows = this.getModel().getEntryEntity(KEY_PARAM_ENTRY);
		for (DynamicObject row : rows) {
			if (row.getLong("flowid") == pid) {
				return row.getInt("seq") - 1;
			}
		}
		return -1;
	}


	/**
	 * Exactly one source is used: when row is null every value comes from the flow input,
	 * otherwise from the saved JSON keys such as paramName and isArray. A negative index writes
	 * nothing.
	 */
	private void buildEntryData(int index, ServiceFlowParam variable, JSONObject row) {
		if (index >= 0) {
			this.getModel().setValue("flowid", row == null ? variable.getId() : row.get(ID), index);
			this.getModel().setValue(KEY_VAR_NAME, row == null ? variable.getField() : row.getString(KEY_PARAMNAME), index);
			this.getModel().setValue(KEY_VAR_CATEGORY, row == null ? variable.getCategory() : row.getString(KEY_VAR_CATEGORY), index);
			this.getModel().setValue(KEY_VAR_TYPE, row == null ? variable.getType() : row.getString(KEY_PARAMTYPE), index);
			this.getModel().setValue(KEY_VAR_DESC, row == null ? variable.getRemark() : row.getString(KEY_VAR_DESC), index);
			this.getModel().setValue(KEY_IS_ARRAY, row == null ? variable.isMul() : row.getString("isArray"), index);
			// Only saved rows carry a value; rows built from flow inputs leave var_value empty.
			if (row != null) {
				this.getModel().setValue(KEY_VAR_VALUE, row.getString(KEY_PARAMVALUE), index);
			}
		}
	}


	/**
	 * Passes the clicked field key as the action id, so a result for var_value reaches the
	 * var_value branch of closedCallBack; paramtype 0 and lab 4 are fixed for every call.
	 */
	private void showTargetParamForm(String field, int row, int type) {
		Map<String, Object>	params = new HashMap<>();
		params.put("paramtype", 0);
		params.put("lab", 4);
		params.put(KEY_TYPE, type);
		params.put(KEY_EVENTID, this.getEventId());
		// An empty cell sends no "paravalue".
		String value = (String) this.getModel().getValue(field, row);
		if(StringUtil.isNotEmpty(value)) {
			params.put("paravalue", value);
		}
		FormOpener.showForm(this, "kem_params_value", "", params, field);
	}

	/**
	 * Under kem_target_table the event is read one level higher, from that table's own parent
	 * view; no parent or a log-detail parent gives null.
	 */
	private Object getEventId() {
		IFormView view = this.getView().getParentView();
		if (null == view) {
			return null;
		}
		if(view.getEntityId().equals("kem_log_detail")) {
			return null;
		}
		if(view.getEntityId().equals("kem_target_table")) {
			view = view.getParentView();
		}
		if (null != view && null != view.getModel().getValue(KEY_EVENTID)) {
			return ((DynamicObject) view.getModel().getValue(KEY_EVENTID)).get(ID);
		}
		return null;
	}
}
