/*
 * Edits a Web API target. The chosen API fills the body, header and URL-parameter entries, and
 * values saved by the opener are then written over them. Picking a data source limits the F7 list
 * to data sources whose work connection is a Web API type, and derives a URL prefix from that
 * connection. Value cells and the two script buttons open modal child forms; closedCallBack routes
 * their return data by the action id given when each form was opened. The parent view decides
 * which panels are disabled, which type the value form receives and which event id child forms
 * get.
 */
package kd.isc.kem.form.plugin.sub.target;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.CodeEditListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ConnectionConfig;
import kd.isc.iscb.platform.core.cache.data.DataSource;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.form.util.FormOpener;
import kd.isc.kem.form.util.KemParamsBuildUtil;

/**
 * The plugin is its own listener for grid cell clicks, code-editor hints, tree node clicks and the
 * data-source F7; the hint and tree callbacks add nothing beyond the default.
 */
public class KemSubTargetApiFormPlugin  extends AbstractFormPlugin implements CellClickListener,CodeEditListener,TreeNodeClickListener,BeforeF7SelectListener{

	private static final String ID = "Id";
	private static final String BTN_OPEN = "open";
	private static final String BTN_CLOSE = "close";
	private static final String BTN_WRITE_BACK = "write_back";
	/**
	 * The _p button edits the script_t and script_t_tag pair, and the _d button edits the
	 * success_d and success_d_tag pair.
	 */
	private static final String BTN_BTN_SCRIPT_P = "btn_script_p";
	private static final String BTN_BTN_SCRIPT_D = "btn_script_d";
	private static final String KEY_API_SCRIPT = "api_script";
	private static final String KEY_TARGETAPI = "targetapi";
	private static final String KEY_TARGET_DATASOURCE = "target_datasource";

	private static final String KEY_WEB_REQ_HEADER = "web_req_header";
	private static final String KEY_WEB_URL_PARAMS = "web_url_params";
	private static final String KEY_URL_PARAM_VALUE = "url_param_value";
	private static final String KEY_URL_PARAM_NAME = "url_param_name";
	private static final String KEY_REQ_B_PARAM_VALUE = "req_b_param_value";
	private static final String KEY_REQ_B_PARAM_NAME = "req_b_param_name";
	private static final String KEY_REQ_H_PARAM_VALUE = "req_h_param_value";
	private static final String KEY_REQ_H_PARAM_NAME = "req_h_param_name";
	private static final String KEY_WEB_REQ_BODY = "web_req_body";
	private static final String KEY_PARAMTYPE = "paramtype";
	private static final String KEY_TYPE = "type";
	private static final String KEY_EVENTID = "eventid";
	private static final String KEY_CODEEDITAP = "codeeditap";
	private static final String KEY_SCRIPT = "script";
	private static final String KEY_SCRIPT_TREE = "script_tree";
	private static final String KEY_ACTIONID = "actionid";
	private static final String KEY_SCRIPT_T = "script_t";
	private static final String KEY_SCRIPT_T_TAG = "script_t_tag";
	private static final String KEY_SUCCESS_D = "success_d";
	private static final String KEY_SUCCESS_D_TAG = "success_d_tag";
	private static final String KEY_URL_PREFIX = "url_prefix";
	private static final String KEY_REMARK = "remark";
	private static final String KEY_ACTIONDATASOURCEID = "actiondatasourceid";
	private static final String KEY_BODY="body_form";
	private static final String KEY_HEADER="header_form";
	private static final String KEY_QUERYSTRING="queryString_form";
	/**
	 * Custom-param key that holds the saved configuration JSON applied by updateParamsByParent.
	 */
	private static final String KEY_ACTIONCONFIG_TAG="actionconfig_tag";
	private static final String KEY_TARGET_ENTRY="target_entry";
	private static final String KEY_PARAVALUE="paravalue";
	
	private static final String FORM_KEM_PARAMS_VALUE="kem_params_value";
	private static final String FORM_KEM_SCRIPT_TAN="kem_script_tan";
	private static final String FORM_ISC_APIC_WEBAPI="isc_apic_webapi";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners(BTN_OPEN,BTN_CLOSE,BTN_BTN_SCRIPT_P,BTN_BTN_SCRIPT_D);
		// All three grids report to cellClick, which reacts only to their value columns.
		EntryGrid body = this.getView().getControl(KEY_WEB_REQ_BODY);
		body.addCellClickListener(this);
		EntryGrid path = this.getView().getControl(KEY_WEB_URL_PARAMS);
		path.addCellClickListener(this);
		EntryGrid header = this.getView().getControl(KEY_WEB_REQ_HEADER);
		header.addCellClickListener(this);
		
		CodeEdit edit=this.getControl(KEY_CODEEDITAP);
		edit.addCustomHintsListerner(this);
		
		addClickListeners(BTN_WRITE_BACK);
		
		TreeView  treeView=this.getControl(KEY_SCRIPT_TREE);
		treeView.addTreeNodeClickListener(this);
		//目标系统数据源过滤
		BasedataEdit dataSourceEdit=this.getControl(KEY_TARGET_DATASOURCE);
		// This hook is what lets beforeF7Select narrow the data-source list.
		dataSourceEdit.addBeforeF7SelectListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		// Open and close swap visibility with each other and toggle api_script, so only one of the
		// two buttons shows after either click.
		if (control.getKey().equals(BTN_OPEN)) {
			this.getView().setVisible(Boolean.TRUE, BTN_CLOSE,KEY_API_SCRIPT);
			this.getView().setVisible(Boolean.FALSE, BTN_OPEN);
		}else if(control.getKey().equals(BTN_CLOSE)) {
			this.getView().setVisible(Boolean.FALSE, BTN_CLOSE,KEY_API_SCRIPT);
			this.getView().setVisible(Boolean.TRUE, BTN_OPEN);
		}else if(control.getKey().equals(BTN_WRITE_BACK)) {
			// 回写按钮无需处理
		}else if(control.getKey().equals(BTN_BTN_SCRIPT_P)||control.getKey().equals(BTN_BTN_SCRIPT_D)){
			// Both script buttons open the same modal form. The button key serves as the callback
			// action id and as the type parameter, so closedCallBack knows which field pair to
			// fill. The current remark and tag of that pair are passed in so they can be edited.
			FormShowParameter showParameter = new FormShowParameter();
    		showParameter.setFormId(FORM_KEM_SCRIPT_TAN);  
    		showParameter.setCloseCallBack(new CloseCallBack(this, control.getKey()));  
    		showParameter.getOpenStyle().setShowType(ShowType.Modal);  
    		showParameter.setCustomParam(KEY_EVENTID,this.getEventId());
    		showParameter.setCustomParam(KEY_TYPE, control.getKey());
    		showParameter.setCustomParam(KEY_REMARK, control.getKey().equals(BTN_BTN_SCRIPT_P)?this.getModel().getValue(KEY_SCRIPT_T):this.getModel().getValue(KEY_SUCCESS_D));
    		showParameter.setCustomParam(KEY_SCRIPT, control.getKey().equals(BTN_BTN_SCRIPT_P)?this.getModel().getValue(KEY_SCRIPT_T_TAG):this.getModel().getValue(KEY_SUCCESS_D_TAG));
    		this.getView().showForm(showParameter);
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// A changed API rebuilds the entries; if the API was cleared, the view data is cleared as
		// well.
		if(e.getProperty().getName().equals(KEY_TARGETAPI)) {
			this.baseDataBuildByApi();
			if(null==this.getModel().getValue(KEY_TARGETAPI)) {
				KemParamsBuildUtil.clearData(this.getView());
			}
		}else if(e.getProperty().getName().equals(KEY_TARGET_DATASOURCE)) {
			// Clearing the data source gives a null prefix.
			this.getModel().setValue(KEY_URL_PREFIX, this.getUrlPrefix((DynamicObject)this.getModel().getValue(KEY_TARGET_DATASOURCE)));
		}
		
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter showParameter=this.getView().getFormShowParameter();
		Map<String,Object> actionData=showParameter.getCustomParams();
		// When the opener passes custom params, the saved API and data source are set first and
		// the entries are rebuilt from the API. Only after that are the saved values in
		// actionconfig_tag written over them, because updateParamsByParent matches values against
		// the rows the rebuild creates.
		if(null!=actionData&&actionData.size()>0) {
			this.getModel().setValue(KEY_TARGETAPI, actionData.get(KEY_ACTIONID));
			this.getModel().setValue(KEY_TARGET_DATASOURCE, actionData.get(KEY_ACTIONDATASOURCEID));
			this.baseDataBuildByApi();
			this.updateParamsByParent(actionData.get(KEY_ACTIONCONFIG_TAG));
		}
	}
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// When the parent is a subscription, inherited subscription or log-detail form, the listed
		// panels are disabled. On every bind, tabpageap is made the active tab.
		if(null!=this.getView().getParentView()&&(this.getView().getParentView().getEntityId().equals("kem_subscribe_inh")||this.getView().getParentView().getEntityId().equals("kem_subscribe")||this.getView().getParentView().getEntityId().equals("kem_log_detail"))) {
			this.getView().setEnable(Boolean.FALSE, "flexpanelap7","flexpanelap4","flexpanelap9","fieldsetpanelap","flexpanelap33","flexpanelap32","flexpanelap1");
		}
		Tab tab=this.getControl("tabap");
		tab.activeTab("tabpageap");
	}

	@Override
	public void cellClick(CellClickEvent evt) {
		String field = evt.getFieldKey();
		// Only value cells react. Under any parent other than kem_target_table, the value form
		// opens with type 1. With no parent, or under kem_target_table, it opens with type 0.
		if(null!=this.getView().getParentView()) {
			IFormView view=this.getView().getParentView();
			if(null==view||!view.getEntityId().equals("kem_target_table")){
				if(field.equals(KEY_REQ_B_PARAM_VALUE)||field.equals(KEY_URL_PARAM_VALUE)||field.equals(KEY_REQ_H_PARAM_VALUE)) {
					this.showTargetParamForm(field,evt.getRow(),1);
				}
				return;
			}
		}
		if(field.equals(KEY_REQ_B_PARAM_VALUE)||field.equals(KEY_URL_PARAM_VALUE)||field.equals(KEY_REQ_H_PARAM_VALUE)) {
			this.showTargetParamForm(field,evt.getRow(),0);
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
		
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId=closedCallBackEvent.getActionId();
		if(null!=closedCallBackEvent.getReturnData()) {
			// Value forms use the clicked field key as their action id, and their result is
			// written as text into the current row of the matching grid. Script forms use a button
			// key, which matches no value field, so for them the string is ignored and only the
			// Map branch below applies.
			String value=closedCallBackEvent.getReturnData().toString();
			int index=0;
			if(KEY_REQ_B_PARAM_VALUE.equals(actionId)) {
				index=this.getModel().getEntryCurrentRowIndex(KEY_WEB_REQ_BODY);
				this.getModel().setValue(actionId, value, index);
			}else if(KEY_URL_PARAM_VALUE.equals(actionId)) {
				index=this.getModel().getEntryCurrentRowIndex(KEY_WEB_URL_PARAMS);
				this.getModel().setValue(actionId, value, index);
			}else if(KEY_REQ_H_PARAM_VALUE.equals(actionId)) {
				index=this.getModel().getEntryCurrentRowIndex(KEY_WEB_REQ_HEADER);
				this.getModel().setValue(actionId, value, index);
			}
			// For a script result, remark goes to the description field and script_tag goes to the
			// tag field of the pair chosen by the button.
			if(closedCallBackEvent.getReturnData() instanceof Map) {
				Map<String,Object>map=(Map<String,Object>)closedCallBackEvent.getReturnData();
				if(BTN_BTN_SCRIPT_D.equals(actionId)) {
					this.getModel().setValue(KEY_SUCCESS_D, map.get(KEY_REMARK));
					this.getModel().setValue(KEY_SUCCESS_D_TAG, map.get("script_tag"));
				}else if(BTN_BTN_SCRIPT_P.equals(actionId)) {
					this.getModel().setValue(KEY_SCRIPT_T, map.get(KEY_REMARK));
					this.getModel().setValue(KEY_SCRIPT_T_TAG, map.get("script_tag"));
				}
			}
		}
	}


	@Override
	public void customHints(Map<String, Object> word) {
		
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		
	}

	/**
	 * Loads the full isc_apic_webapi record by the selected API's Id and passes it to
	 * KemParamsBuildUtil to fill the view; nothing happens while no API is selected.
	 */
	private void baseDataBuildByApi() {
		if(null!=this.getModel().getValue(KEY_TARGETAPI)) {
			DynamicObject webapi=(DynamicObject)this.getModel().getValue(KEY_TARGETAPI);
			DynamicObject api=BusinessDataServiceHelper.loadSingle(webapi.get(ID), FORM_ISC_APIC_WEBAPI);
			KemParamsBuildUtil.webapiDataPadding(this.getView(), api);
		}
	}
	/**
	 * The config is JSON text. When body_form, header_form or queryString_form is an object, it
	 * maps parameter names to values, and each row takes the value stored under its own name. For
	 * example, body_form {"a":"1"} with rows a and b sets a to 1 and b to null. The script,
	 * assertion and url_prefix fields are overwritten whether or not their keys are present.
	 */
	private void updateParamsByParent(Object config) {
		if(!ObjectUtil.isEmpty(config)) {
			JSONObject data=JSONObject.parseObject(config.toString());
			if(data.get(KEY_BODY) instanceof JSONObject) {
				DynamicObjectCollection bodys=this.getModel().getEntryEntity(KEY_WEB_REQ_BODY);
				JSONObject body=(JSONObject)data.get(KEY_BODY);
				for(int i=0;i<bodys.size();i++) {
					this.getModel().setValue(KEY_REQ_B_PARAM_VALUE, body.get(bodys.get(i).get(KEY_REQ_B_PARAM_NAME)), i);
				}
			}
			if(data.get(KEY_HEADER) instanceof JSONObject) {
				JSONObject header=(JSONObject)data.get(KEY_HEADER);
				DynamicObjectCollection headers=this.getModel().getEntryEntity(KEY_WEB_REQ_HEADER);
				for(int i=0;i<headers.size();i++) {
					this.getModel().setValue(KEY_REQ_H_PARAM_VALUE, header.get(headers.get(i).get(KEY_REQ_H_PARAM_NAME)), i);
				}
			}
			if(data.get(KEY_QUERYSTRING) instanceof JSONObject) {
				JSONObject url=(JSONObject)data.get(KEY_QUERYSTRING);
				DynamicObjectCollection urls=this.getModel().getEntryEntity(KEY_WEB_URL_PARAMS);
				for(int i=0;i<urls.size();i++) {
					this.getModel().setValue(KEY_URL_PARAM_VALUE, url.get(urls.get(i).get(KEY_URL_PARAM_NAME)), i);
				}
			}
			this.getModel().setValue(KEY_SUCCESS_D_TAG, data.get("assertion"));
			this.getModel().setValue(KEY_SUCCESS_D, data.get("assertion_remark"));
			this.getModel().setValue(KEY_SCRIPT_T_TAG, data.get("script"));
			this.getModel().setValue(KEY_SCRIPT_T, data.get("script_remark"));
			this.getModel().setValue(KEY_URL_PREFIX, data.get("url_prefix"));
		}
	}
	public void setTargetData() {
		IFormView view=this.getView().getParentView();
		//订阅项
		if(view.getFormShowParameter().getFormId().contains("kem_subscribe")) {
			IDataModel model=view.getModel();
			model.getEntryCurrentRowIndex(KEY_TARGET_ENTRY);
		}
	}

	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		// Two queries narrow the data-source F7. The first finds the work connections of a Web API
		// type, the second finds the data sources bound to those connections, and the list filter
		// then keeps only those data source ids.
		String name = event.getProperty().getName();
		if (KEY_TARGET_DATASOURCE.equals(name)) {			
			List<Long>  webApiLinkIds = this.getWebApiLinks();
			List<Long> webApiDataSourceIds = this.getWebApiDataSources(webApiLinkIds);
			QFilter qFilter=new QFilter("id","in",webApiDataSourceIds);
			ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}
	
	/**
	 * 查询所有数据源关联的 WebApi 连接类型的工作连接
	 */
	private List<Long> getWebApiLinks() {
		// 获取全部的工作连接
		DynamicObjectCollection links = QueryServiceHelper.query("isc_database_link","id,database_type", (QFilter[]) null);
		// 筛选出 WebApi 的工作连接
		List<Long> linkIds = new ArrayList<>();
		// Every work connection is loaded and classified by DatabaseType.find on its
		// database_type, so the Web API check runs in code rather than in the query.
		for (DynamicObject link : links) {
			String databaseType = link.getString("database_type");
			ConnectionFactory factory = DatabaseType.find(databaseType);
			if (factory instanceof WebApiConnectionFactory) {
				linkIds.add(D.l(link.get("id")));
			}
		}

		return linkIds;
	}
	
	/**
	 * 从数据源集合中筛选出 WebApi 连接类型的数据源
	 */
	private List<Long> getWebApiDataSources(List linkIds) {
		// 获取关联这些工作连接的数据源
		QFilter dblinkFilter = new QFilter("dblink", "in", linkIds);
		// Only ids are selected; the Web API restriction comes entirely from the linkIds passed
		// in.
		DynamicObjectCollection dataSources = QueryServiceHelper.query("isc_data_source", "id", new QFilter[] {dblinkFilter});
		// 筛选出 WebApi 类型的数据源的 ID
		List<Long> dataSourceIds = new ArrayList<>();
		for (DynamicObject dataSource : dataSources) {
			dataSourceIds.add(D.l(dataSource.get("id")));
		}

		return dataSourceIds;
	}
	private String getUrlPrefix(DynamicObject cn)  {
		// 数据源被清空时无前缀
		if (cn == null) {
			return null;
		}
		// Reuses cn for the connection config; if loading fails, a tip is shown and there is no
		// prefix.
		DataSource dataSource = DataSource.get(cn.getLong(ID));
		try {
			cn = ConnectionConfig.getConfig(dataSource.getDbLink());
		} catch (IscBizException e) {
			this.getView().showTipNotification(e.getMessage());
			return null;
		}
		ConnectionFactory factory = DatabaseType.find(cn.getString("database_type"));
		// A connection that is not a Web API type only shows a tip; the prefix is still built from
		// its config below.
		if (!(factory instanceof WebApiConnectionFactory)) {
			this.getView().showTipNotification(ResManager.loadKDString("只允许选择连接类型为WebApi类的数据源", "KemSubTargetApiFormPlugin_0", "isc-kem-formplugin", new Object[0]));
		}
		String http_protocal = D.s(cn.get("http_protocal"));
		if (http_protocal == null) {
			http_protocal = "http";
		}
		return http_protocal + "://" + cn.getString("server_ip") + ":" + getPort(cn, http_protocal);
	}
	
	private int getPort(DynamicObject cn, String http_protocal) {
		// A port of zero or less counts as unset and takes the scheme default: 443 for https and
		// 80 for anything else, including a protocol that fell back to http.
		int port = D.i(cn.get("server_port"));
		if (port <= 0) {
			if ("https".equals(http_protocal)) {
				port = 443;
			} else {
				port = 80;
			}
		}
		return port;
	}
	private void showTargetParamForm(String field,int row,int type) {
		//参数值
		Map<String,Object>params=new HashMap<String,Object>();
		// paramtype and lab are always 0, while type is the 0 or 1 chosen in cellClick. The field
		// key becomes the callback id, so closedCallBack writes the result back into the same
		// column.
		params.put(KEY_PARAMTYPE, 0);
		params.put("lab", 0);
		params.put(KEY_EVENTID, this.getEventId());
		params.put(KEY_TYPE, type);
		// An empty cell passes no current value.
		String value=(String) this.getModel().getValue(field,row);
		if(StringUtil.isNotEmpty(value)) {
			params.put(KEY_PARAVALUE, value);
		}
		FormOpener.showForm(this, FORM_KEM_PARAMS_VALUE, "",params,field);
	}
	private Object getEventId() {
		// A log-detail parent gives the Id of its event_name value. A kem_target_table parent is
		// skipped in favour of its own parent. Any other parent, or the one reached that way,
		// gives the Id of its eventid value. The result is null when there is no parent or the
		// field is empty.
		IFormView view=this.getView().getParentView();
		if(null==view) {
			return null;
		}
		if(view.getEntityId().equals("kem_log_detail")) {
			if(null!=view&&null!=view.getModel().getValue("event_name")) {
				return ((DynamicObject) view.getModel().getValue("event_name")).get(ID);	
			}
			return null;
		}else if(view.getEntityId().equals("kem_target_table")){
			view=view.getParentView();
		}
		if(null!=view&&null!=view.getModel().getValue("eventid")) {
			return ((DynamicObject) view.getModel().getValue("eventid")).get(ID);	
		}
		return null;
	}
}
