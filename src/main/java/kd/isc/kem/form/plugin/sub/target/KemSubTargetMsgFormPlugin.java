/*
 * Backs the message-target settings dialog: it restores saved settings from the JSON passed in as
 * `actionconfig_tag`, fills the channel dropdown from the message center's enabled channels, and
 * locks its panels when opened under a subscription or log detail view. Clicking the title,
 * content, recipient-parameter or CC fields opens a child dialog whose action id is the field key.
 * `closedCallBack` routes each returned value back to that field by the same key. CC users are
 * kept twice: `msg_user_ext_detail` holds the JSON list and `msg_user_ext` shows the comma-joined
 * user names built from it.
 */
package kd.isc.kem.form.plugin.sub.target;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.form.util.FormOpener;

public class KemSubTargetMsgFormPlugin extends AbstractFormPlugin {
	
	/**
	 * 消息标题
	 */
	private static final String KEY_MSG_TITLE = "msg_title";
	
	/**
	 * 消息正文
	 */
	private static final String KEY_MSG_CONTENT = "msg_content";
	
	/**
	 * 目标消息-接收人
	 */
	private static final String KEY_PARAM_USER = "param_user";
	
	/**
	 * 抄送人
	 */
	private static final String KEY_MSG_USER_EXT = "msg_user_ext";
	
	/**
	 * 抄送人-动态参数
	 */
	private static final String KEY_PARAM_USER_EXT = "param_user_ext";
	
	/**
	 * 消息标题/正文 输入界面
	 */
	private static final String FORM_KEM_TARGET_MSG_INPUT = "kem_target_msg_input";
	
	/**
	 * 参数值
	 */
	private static final String FORM_KEM_PARAMS_VALUE = "kem_params_value";
	
	/**
	 * 抄送人 选择界面
	 */
	private static final String FORM_KEM_TARGET_MSG_USER = "kem_target_msg_user";
	
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		
		TextEdit msg_title = this.getControl(KEY_MSG_TITLE);
		// Button clicks on these five text fields all arrive in `click`, which tells them apart by
		// control key.
		msg_title.addButtonClickListener(this);
		
		TextEdit msg_content = this.getControl(KEY_MSG_CONTENT);
		msg_content.addButtonClickListener(this);
		
		TextEdit param_user = this.getControl(KEY_PARAM_USER);
		param_user.addButtonClickListener(this);
		
		TextEdit param_user_ext = this.getControl(KEY_PARAM_USER_EXT);
		param_user_ext.addButtonClickListener(this);
		
		TextEdit msg_user_ext = this.getControl(KEY_MSG_USER_EXT);
		msg_user_ext.addButtonClickListener(this);
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 给消息标题赋初始值
		this.getModel().setValue(KEY_MSG_TITLE, ResManager.loadKDString("【事件网格订阅消息通知】", "KemSubTargetMsgFormPlugin_4", ISC_KEM_FORMPLUGIN, new Object[0]));
		// 通过open初始化form字段
		this.buildFormData();
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 判断是否从目标下的某条数据进入，日志详情页面也和订阅详情页面查看交互等同
		if(isDetail()) {
			this.getView().setEnable(false, "fieldsetpanelap","fieldsetpanelap1");
		}
	}
	
	/**
	 * 初始化值方法
	 */
	private void buildFormData() {
		// The dropdown items are built first so the saved `msg_channel` value has a matching item.
		this.buildComboType();
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		Map<String, Object> actionData = showParameter.getCustomParams();
		Object config = actionData.get("actionconfig_tag");
		// With no `actionconfig_tag`, only the default title and the channel items are set.
		if (!ObjectUtils.isEmpty(config)) {
			JSONObject data = JSONObject.parseObject(config.toString());
			this.getModel().setValue("msg_channel", data.get("msg_channel"));
			this.getModel().setValue("open_msg", data.get("open_msg"));
			
			this.getModel().setValue("msg_user_type", data.get("msg_user_type"));
			
			// `getJSONArray` fails when `msg_user` cannot be read as a JSON array; the catch then
			// stores the raw value.
			try {
				this.getModel().setValue("msg_user", data.get("msg_user") != null ? data.getJSONArray("msg_user").toArray() : null);
			}catch(Exception ex) {
				this.getModel().setValue("msg_user", data.get("msg_user"));
			}
			
			// Set after `msg_channel`: `propertyChanged` clears `param_user` on a channel change,
			// so this order keeps the loaded value if that handler runs here.
			this.getModel().setValue("param_user", data.get("param_user"));
			this.getModel().setValue("msg_user_ext_detail", data.get("msg_user_ext"));
			// The display field is derived from the same JSON list that is stored in
			// `msg_user_ext_detail`.
			this.getModel().setValue("msg_user_ext", buildMsgUserExtName(data.get("msg_user_ext")));
			this.getModel().setValue("param_user_ext", data.get("param_user_ext"));
			this.getModel().setValue("msg_title", data.get("msg_title"));
			this.getModel().setValue("msg_content", data.get("msg_content"));
		}
	}
	
	public String setTargetData() {
		System.out.println();
		
		return null;
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		if(evt.getSource() instanceof TextEdit) {
			TextEdit edit = (TextEdit) evt.getSource();
			Map<String,Object> params = new HashMap<>();
			if(edit.getKey().equals(KEY_MSG_TITLE)) {
				// 消息标题编辑框
				params.put("data", this.getModel().getValue(KEY_MSG_TITLE));
				FormOpener.showForm(this, FORM_KEM_TARGET_MSG_INPUT, ResManager.loadKDString("消息标题", "KemSubTargetMsgFormPlugin_0", ISC_KEM_FORMPLUGIN, new Object[0]), params, KEY_MSG_TITLE);
			}else if(edit.getKey().equals(KEY_MSG_CONTENT)) {
				// 消息正文编辑框
				params.put("data", this.getModel().getValue(KEY_MSG_CONTENT));
				FormOpener.showForm(this, FORM_KEM_TARGET_MSG_INPUT, ResManager.loadKDString("消息正文", "KemSubTargetMsgFormPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]), params, KEY_MSG_CONTENT);
			}else if(edit.getKey().equals(KEY_PARAM_USER) || edit.getKey().equals(KEY_PARAM_USER_EXT)) {
				// 消息目标-接收人， 抄送人-动态参数，同一个方法
				this.showTargetParamForm(edit.getKey(),this.isDetail() ? 1 : 0);
			} else if(edit.getKey().equals(KEY_MSG_USER_EXT)) {
				// 多选用户页面 kem_target_msg_user
				params.put("data", this.getModel().getValue("msg_user_ext_detail"));
				FormOpener.showForm(this, FORM_KEM_TARGET_MSG_USER, null, params, KEY_MSG_USER_EXT);
			}
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// A null return, such as after a cancel, leaves the title or content unchanged.
		if(evt.getActionId().equals(KEY_MSG_TITLE) && evt.getReturnData() != null) {
			// 消息标题编辑框
			this.getModel().setValue(KEY_MSG_TITLE, evt.getReturnData());
		}else if(evt.getActionId().equals(KEY_MSG_CONTENT) && evt.getReturnData() != null) {
			// 消息正文编辑框
			this.getModel().setValue(KEY_MSG_CONTENT, evt.getReturnData());
		}else if(evt.getActionId().equals(KEY_PARAM_USER) || evt.getActionId().equals(KEY_PARAM_USER_EXT)) {
			// 判断返回的参数列表是否存在
			if(!ObjectUtil.isEmpty(evt.getReturnData()) && evt.getReturnData() instanceof List) {
				List list = (List)evt.getReturnData();
				if(!list.isEmpty()) {
					List<String> names = new ArrayList<>(list.size());
					Map<String, String> row;
					for (Object data : list) {
						row = (Map<String, String>)data;
						names.add(row.get("paraname").toString());
					}
					// For example, rows with paraname `a` and `b` set the triggering field to
					// `a,b`. An empty list leaves it as it was.
					String result = String.join(",", names);
					this.getModel().setValue(evt.getActionId(), result);
				}
			}
		} else if(evt.getActionId().equals(KEY_MSG_USER_EXT) && !ObjectUtil.isEmpty(evt.getReturnData())) {
			// 判断从子表获取到的数据是否存在
			this.getModel().setValue(KEY_MSG_USER_EXT, buildMsgUserExtName(evt.getReturnData()));
			// 并且将数据缓存同时设置下
			this.getModel().setValue("msg_user_ext_detail", evt.getReturnData());
		}
	}
	
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (e.getProperty().getName().equals("msg_channel")) {
			// 当触发消息渠道变化时，接收人参数字段值清空
			this.getModel().setValue("param_user", null);
		}
	}
	
	/**
	 * 构造消息类型 下拉框控件
	 */
	private void buildComboType() {
		Map<String, Object> channels = MessageCenterServiceHelper.getEnableChannel();
		ArrayList<ComboItem> items = new ArrayList<>(10);
		for(Map.Entry<String,Object> entry : channels.entrySet()) {
			// Every enabled channel except `sysnotice` becomes an item, labelled with the map
			// value and keyed by the map key.
			if(!"sysnotice".equals(entry.getKey())) {
				items.add(new ComboItem(new LocaleString(entry.getValue().toString()), entry.getKey()));
			}
		}
		ComboEdit opCombo = this.getControl("msg_channel");
		opCombo.setComboItems(items);
		
	}
	
	/**
	 * 打开参数值界面
	 * @param field 回调标识，即触发的字段
	 * @param type 从详情页面进入为1，否则为0
	 */
	private void showTargetParamForm(String field,int type) {
		Map<String, Object> params = new HashMap<>();
		params.put("paramtype",2);
		params.put("lab", 2);
		params.put("eventid",this.getEventId());
		// Without a trigger event the parameter dialog is not opened; only a tip is shown.
		if(params.get("eventid") == null) {
			this.getView().showTipNotification(ResManager.loadKDString("请选择触发事件。", "KemSubscribeBasePlugin_3", ISC_KEM_FORMPLUGIN, new Object[0]));
			return;
		}
		params.put("type", type);
		FormOpener.showForm(this, FORM_KEM_PARAMS_VALUE, "", params, field);
	}
	
	private Object getEventId() {
		// Finds the event id by walking up the parent views. A `kem_log_detail` parent yields the
		// id of its `event_name`. A `kem_target_table` parent is skipped so the grandparent's
		// `eventid` is read. Any other parent has its own `eventid` read. A missing view or value
		// gives null.
		IFormView view = this.getView().getParentView();
		if(null == view) {
			return null;
		}
		
		if (view.getEntityId().equals("kem_log_detail")) {
			if(null != view && null != view.getModel().getValue("event_name")) {
				return ((DynamicObject)view.getModel().getValue("event_name")).get("id");
			}else {
				return null;
			}
		} else if (view.getEntityId().equals("kem_target_table")) {
			view = view.getParentView();
		}
		
		if(null != view && null != view.getModel().getValue("eventid")) {
			return ((DynamicObject)view.getModel().getValue("eventid")).get("id");
		}else {
			return null;
		}
	}
	
	/**
	 * 判断父页面是否为详情页面
	 */
	private boolean isDetail() {
		return null != this.getView().getParentView() && (this.getView().getParentView().getEntityId().equals("kem_subscribe_inh") || this.getView().getParentView().getEntityId().equals("kem_subscribe") || this.getView().getParentView().getEntityId().equals("kem_log_detail"));
	}
	
	/**
	 * 构造抄送人名称 用名称 逗号 拼接
	 */
	private String buildMsgUserExtName(Object detail) {
		// Empty input yields null, which clears the display field.
		if(ObjectUtil.isEmpty(detail))
			return null;
		// The detail is JSON text of a list of objects. For example,
		// [{"username":"a"},{"username":"b"}] gives `a,b`.
		List<Map<String, String>> list = JacksonUtil.readValue(detail.toString(), new TypeReference<List<Map<String, String>>>() {});
		List<String> names = new ArrayList<>(list.size());
		Map<String, String> row;
		for (Object data : list) {
			row = (Map<String, String>)data;
			names.add(row.get("username").toString());
		}
		return String.join(",", names);
	}
	
}
