/*
 * Drives the step-by-step editing form for an event subscription, whose tabs are keyed "tab1" to
 * "tab4" and moved through with next and previous buttons. Buttons shown on each tab follow the
 * selected tab. Condition rows in the subscription rule grid are filled from parameter pop-ups,
 * and up to five event target cards are created through a guide and a modal target form, then
 * shown embedded in a container. Save runs in a fixed order of checks: developer ownership first,
 * then the code format, then required fields and the cron schedule. Save-and-publish runs
 * "save_kem" and then "submit". The page cache carries state between callbacks: the target row
 * currently embedded, the target type id for each config form, and the match script text.
 */
package kd.isc.kem.form.plugin.sub;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.core.subscribe.definition.FilterDefinition;
import kd.isc.kem.core.task.KemCronDateType;
import kd.isc.kem.core.task.KemCronJobUtil;
import kd.isc.kem.form.util.DataTypeUtil;
import kd.isc.kem.form.util.FormOpener;
import kd.isc.kem.form.util.KemParamsBuildUtil;
import kd.isc.kem.form.util.KemScriptTreeUtil;

/**
 * 事件订阅插件
 */
public class KemSubscribeBasePlugin extends AbstractBasePlugIn implements TabSelectListener, CellClickListener,
		RowClickEventListener, TreeNodeClickListener, BeforeF7SelectListener, Consumer<BeforeF7ViewDetailEvent> {

	/**
	 * Property name used to read the primary key of base-data values, such as the selected event.
	 */
	private static final String ID = "Id";
	private static final String KEY_ISVID = "isvid";
	private static final String KEY_TARGET_ENTRY = "target_entry";
	private static final String KEY_SUBCOND_ENTRY = "subcond_entry";
	private static final String KEY_ACTIONCONFIGFORM = "actionconfigform";
	private static final String KEY_TARGET_FLEX = "target_flex";
	private static final String KEY_NUMBER = "number";
	private static final String KEY_NAME = "name";
	private static final String KEY_TABAP = "tabap";
	private static final String KEY_TAB = "tab";
	private static final String KEY_ACTIONTYPE = "actiontype";
	private static final String KEY_CODEEDITAP = "codeeditap";
	private static final String KEY_TITLE = "title";
	private static final String KEY_ACTIONID = "actionid";
	private static final String KEY_ACTIONNUMBER = "actionnumber";
	private static final String KEY_ACTIONNAME = "actionname";
	private static final String KEY_ACTIONDATASOURCEID = "actiondatasourceid";
	private static final String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";
	private static final String KEY_SCRIPT = "script";
	private static final String KEY_MATCHSCRIPT = "matchscript";
	private static final String KEY_MATCHSCRIPT_TAG = "matchscript_tag";
	private static final String KEY_PARANAME = "paraname";
	private static final String KEY_PARAVALUE = "paravalue";
	private static final String KEY_PARATYPE = "paratype";
	private static final String KEY_PARAMTYPE = "paramtype";
	private static final String KEY_PARADESC = "paradesc";
	private static final String KEY_EVENTID = "eventid";
	private static final String KEY_SEQ = "seq";
	private static final String KEY_TARGETAPPNAME = "targetappname";
	private static final String KEY_SCRIPT_TREE = "script_tree";
	private static final String KEY_TRIGGERPERIOD = "triggerperiod";
	private static final String KEY_TRIGGERTIMETYPE = "triggertimetype";
	private static final String KEY_TRIGGERTYPE = "triggertype";
	private static final String KEY_PERIOD = "period";
	private static final String KEY_TRIGGERPERIODUNIT = "triggerperiodunit";
	private static final String KEY_CONDTYPE = "condtype";
	private static final String KEY_TYPE = "type";
	private static final String KEY_REMARK = "remark";
	/**
	 * Page-cache key holding the index, as text, of the target row whose form is embedded in the
	 * container; removing it makes the next row click reload that form.
	 */
	private static final String TARGETROW = "targetRow";

	private static final String BTN_OPEN = "open";
	private static final String BTN_CLOSE = "close";
	private static final String BTN_NEWTARGET = "newtarget";
	private static final String BTN_NEWTARGET1 = "newtarget1";
	private static final String BTN_PREVIOUSBTN = "previousbtn";
	private static final String BTN_NEXTBTN = "nextbtn";
	private static final String BTN_SAVEANDPUBLISH = "saveandpublish";
	private static final String BTN_SAVE = "save";
	private static final String BTN_SCRIPT_MATCH = "btn_script_match";
	/**
	 * Id of the target creation guide; it doubles as the close-callback action id that
	 * closedCallBack matches on.
	 */
	private static final String FORM_KEM_EVENTTARGET_GUIDE = "kem_eventtarget_guide";
	// 弹出窗标识
	private static final String FORM_KEM_PARAMS_VALUE = "kem_params_value";
	private static final String FORM_KEM_PARAMS_NAME = "kem_params_name";
	private static final String FORM_KEM_TARGET_TABLE = "kem_target_table";
	private static final String FORM_KEM_SCRIPT_TAN = "kem_script_tan";
	/**
	 * Resource project name passed with every localized string lookup.
	 */
	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// "btn_script_match1" is a second script-match button that click handles exactly like
		// BTN_SCRIPT_MATCH.
		addClickListeners(BTN_NEWTARGET, BTN_PREVIOUSBTN, BTN_NEXTBTN, BTN_OPEN, BTN_CLOSE, BTN_NEWTARGET1,
				BTN_SAVEANDPUBLISH, BTN_SAVE, BTN_SCRIPT_MATCH, "btn_script_match1");
		Tab tab = this.getControl(KEY_TABAP);
		tab.addTabSelectListener(this);
		EntryGrid subcond = this.getView().getControl(KEY_SUBCOND_ENTRY);
		subcond.addCellClickListener(this);

		CardEntry entry = this.getControl(KEY_TARGET_ENTRY);
		entry.addRowClickListener(this);

		TreeView treeView = this.getControl(KEY_SCRIPT_TREE);
		treeView.addTreeNodeClickListener(this);
		CodeEdit codeEdit = this.getView().getControl(KEY_CODEEDITAP);
		// Enables sending of the code editor's selection; treeNodeClick writes variable-tree nodes
		// into this editor.
		codeEdit.setSendSelection(true);
		// 数据源选择时按事件的连接类型过滤
		BasedataEdit eventdatasourceid = this.getControl("eventdatasourceid");
		// The plugin itself filters the data source picker in beforeF7Select.
		eventdatasourceid.addBeforeF7SelectListener(this);

		// 查看订阅事件详情时匹配开放事件表
		BasedataEdit event = this.getControl(KEY_EVENTID);
		// The plugin's accept method receives the view-detail event for the subscribed event
		// field.
		event.addBeforeF7ViewDetailListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new record is stamped with the current developer id; checkIsLocalIsv later compares
		// against it and refuses saves of records stamped with another id.
		String isvid = ISVServiceHelper.getISVInfo().getId();
		this.getModel().setValue(KEY_ISVID, isvid);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// 如果tab页数量等于1，就隐藏上一步按钮和发布订阅按钮
		if (this.getCurrentTabCount() == 1) {
			this.getView().setVisible(Boolean.FALSE, BTN_PREVIOUSBTN, BTN_SAVEANDPUBLISH);
		}
		setFieldMustInput();

		// 从匹配日志打开时直接切换到第二个页签
		if (this.getView().getFormShowParameter().getCustomParam("match_log") != null) {
			Tab tab = this.getControl(KEY_TABAP);
			tab.activeTab("tab2");
		}

	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// 编辑状态 编码字段不可修改
		this.getView().setEnable(Boolean.FALSE, KEY_NUMBER);

		// Loaded target cards get their titles from the stored sequence, with 0 shown as "1"; seq
		// 3 gives "事件目标3".
		if (this.getModel().getEntryEntity(KEY_TARGET_ENTRY).size() > 0) {
			for (DynamicObject target : this.getModel().getEntryEntity(KEY_TARGET_ENTRY)) {
				String title = String.format(ResManager.loadKDString("事件目标%s", "KemSubscribeBasePlugin_0",
						ISC_KEM_FORMPLUGIN, new Object[0]), target.getInt(KEY_SEQ) == 0 ? "1" : target.get(KEY_SEQ));
				target.set(KEY_TITLE, title);
			}

			CardEntry entry = this.getControl(KEY_TARGET_ENTRY);
			entry.selectCard(0);

		}

		// 定时周期等于0时 修改为1
		Integer period = (Integer) this.getModel().getValue(KEY_PERIOD);
		if (period == 0) {
			this.getModel().setValue(KEY_PERIOD, 1);
		}
	}

	@Override
	public void afterCopyData(final EventObject e) {
		super.afterCopyData(e);
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
		// After a target row is deleted, titles are rebuilt from the remaining sequences, and the
		// container is hidden once no targets remain.
		setTargetEntryTitle();
		if (this.getModel().getEntryEntity(KEY_TARGET_ENTRY).size() == 0) {
			this.getView().setVisible(Boolean.FALSE, KEY_TARGET_FLEX);
		} else {
			CardEntry entry = this.getControl(KEY_TARGET_ENTRY);
			entry.selectCard(0);
		}
		// Clearing the cached row means a click on the same index, now holding a different target,
		// still reloads the embedded form.
		this.getView().getPageCache().remove(TARGETROW);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {

		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		// A pop-up closed without return data changes nothing.
		if (ObjectUtil.isEmpty(closedCallBackEvent.getReturnData())) {
			return;
		}

		// 创建事件目标表单选择返回
		if (FORM_KEM_EVENTTARGET_GUIDE.equals(actionId)) {

			Map<String, Object> data = (Map<String, Object>) closedCallBackEvent.getReturnData();
			if (null != data) {
				// Caches the chosen target type id under its config form number;
				// openTargetInContainer reads it back as "typeId". The row index -2 is below zero,
				// so no row values are copied, and the form opens modally.
				this.getPageCache().put(data.get(KEY_ACTIONCONFIGFORM).toString(), data.get(ID).toString());
				openTargetInContainer(data.get(KEY_ACTIONCONFIGFORM).toString(), data.get(KEY_NUMBER).toString(), -2, 0);
			}
		} else if (FORM_KEM_PARAMS_NAME.equals(actionId)) {
			// A multi-select of parameters fills the current condition row with the first choice
			// and appends one new row for each further choice; picking three parameters gives the
			// current row plus two new rows.
			List<Map<String, Object>> datas = (List<Map<String, Object>>) closedCallBackEvent.getReturnData();
			int index = this.getModel().getEntryCurrentRowIndex(KEY_SUBCOND_ENTRY);
			this.getModel().setValue(KEY_PARANAME, datas.get(0).get(KEY_PARANAME), index);
			this.getModel().setValue(KEY_PARATYPE, DataTypeUtil.convertType(datas.get(0).get(KEY_PARATYPE)), index);
			this.getModel().setValue(KEY_PARADESC, datas.get(0).get(KEY_PARADESC), index);

			for (int i = 1; i < datas.size(); i++) {
				int rowIndex = this.getModel().createNewEntryRow(KEY_SUBCOND_ENTRY);
				this.getModel().setValue(KEY_PARANAME, datas.get(i).get(KEY_PARANAME), rowIndex);
				this.getModel().setValue(KEY_PARATYPE, DataTypeUtil.convertType(datas.get(i).get(KEY_PARATYPE)),
						rowIndex);
				this.getModel().setValue(KEY_PARADESC, datas.get(i).get(KEY_PARADESC), rowIndex);
			}
		} else if (FORM_KEM_PARAMS_VALUE.equals(actionId)) {
			// A single value from the value pop-up is written into the current condition row.
			int index = this.getModel().getEntryCurrentRowIndex(KEY_SUBCOND_ENTRY);
			String value = (String) closedCallBackEvent.getReturnData();
			this.getModel().setValue(KEY_PARAVALUE, value, index);
		} else if (String.format("%s_%s", FORM_KEM_TARGET_TABLE, 0).equals(actionId)) {
			// 新建目标表单选择返回
			JSONObject data = (JSONObject) closedCallBackEvent.getReturnData();

			// A new target gets a row appended, with a title numbered from its index plus one; row
			// 0 becomes "事件目标1".
			int row = this.getModel().createNewEntryRow(KEY_TARGET_ENTRY);
			String title = String.format(ResManager.loadKDString("事件目标%s", "KemSubscribeBasePlugin_0",
					ISC_KEM_FORMPLUGIN, new Object[0]), row + 1);
			this.getModel().setValue(KEY_TITLE, title, row);
			this.getModel().setValue(KEY_ACTIONTYPE, data.get("typeId"), row);
			// setTargetData ignores negative indexes, so only a real row is filled.
			setTargetData(row, data);
			CardEntry entry = this.getControl(KEY_TARGET_ENTRY);
			entry.selectCard(row);
			this.getView().setVisible(Boolean.TRUE, KEY_TARGET_FLEX);
		} else if (String.format("%s_%s", FORM_KEM_TARGET_TABLE, 1).equals(actionId)) {
			// 编辑目标表单选择返回
			JSONObject data = (JSONObject) closedCallBackEvent.getReturnData();
			// The edit return writes into whichever target row is current, not into a new one.
			int row = this.getModel().getEntryCurrentRowIndex(KEY_TARGET_ENTRY);
			setTargetData(row, data);
			CardEntry entry = this.getControl(KEY_TARGET_ENTRY);
			entry.selectCard(row);
			this.getView().setVisible(Boolean.TRUE, KEY_TARGET_FLEX);
		} else if (actionId.equals(BTN_SCRIPT_MATCH)) {
			// Only a map return is applied; its "remark" and "script_tag" entries become the match
			// script and its tag.
			if (closedCallBackEvent.getReturnData() instanceof Map) {
				Map<String, Object> map = (Map<String, Object>) closedCallBackEvent.getReturnData();
				this.getModel().setValue(KEY_MATCHSCRIPT, map.get(KEY_REMARK));
				this.getModel().setValue(KEY_MATCHSCRIPT_TAG, map.get("script_tag"));
			}
		}
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		if (control.getKey().equals(BTN_SAVEANDPUBLISH)) {
			// 查询事件目标名称
			setTargetAppName(evt);
			int rownum = this.getModel().getEntryRowCount(KEY_TARGET_ENTRY);
			if (rownum <= 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请至少维护一个事件目标。", "KemSubscribeBasePlugin_9", ISC_KEM_FORMPLUGIN, new Object[0]));
				evt.setCancel(true);
			}
			// 校验发布订阅，只有启用的事件才允许使用当前功能
			if (this.getModel().getValue(KEY_TRIGGERTIMETYPE).equals("1")) {
				DynamicObject event = (DynamicObject) this.getModel().getValue(KEY_EVENTID);
				if (null != event && event.getString("enable").equals("0")) {
					this.getView().showTipNotification(
							ResManager.loadKDString("订阅的事件为禁用状态，请先启用事件再发布订阅。", "KemEventBasePlugin_12",
									ISC_KEM_FORMPLUGIN, new Object[0]));
					evt.setCancel(true);
				}
			}
		} else if (control.getKey().equals(BTN_NEWTARGET1) || control.getKey().equals(BTN_NEWTARGET)) {
			// 订阅来源类型不为0时，不能进行功能向导创建目标操作
			Object srcsubtype = this.getModel().getValue("srcsubtype");
			// A null source subtype still allows the guide; only a value other than "0" cancels
			// it, without any notice.
			if (null != srcsubtype && !srcsubtype.equals("0")) {
				evt.setCancel(true);
			}
		} else if (control.getKey().equals(BTN_SAVE)) {
			// 查询事件目标名称
			setTargetAppName(evt);
		} else if (control.getKey().equals(BTN_NEXTBTN)) {
			// checkMustInput returns true when the current step is incomplete; cancelling here
			// stops click from moving to the next tab.
			if (checkMustInput()) {
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		Tab tab = this.getControl(KEY_TABAP);

		if (control.getKey().equals(BTN_NEWTARGET1) || control.getKey().equals(BTN_NEWTARGET)) {
			// Caps targets at five: with five rows present, the guide is not opened.
			if (this.getModel().getEntryEntity(KEY_TARGET_ENTRY).size() >= 5) {
				this.getView().showTipNotification(ResManager.loadKDString("最多可维护5个事件目标。",
						"KemSubscribeBasePlugin_4", ISC_KEM_FORMPLUGIN, new Object[0]));
				return;
			}
			FormOpener.showForm(this, FORM_KEM_EVENTTARGET_GUIDE, null, null, FORM_KEM_EVENTTARGET_GUIDE);

		} else if (control.getKey().equals(BTN_NEXTBTN)) {
			// Moves one step forward, so "tab2" leads to "tab3". No upper bound is checked here;
			// on "tab4", tabSelected hides the next button.
			int count = this.getCurrentTabCount() + 1;
			tab.activeTab("tab" + count);// 按序号拼接tab标识
		} else if (control.getKey().equals(BTN_PREVIOUSBTN)) {
			// Moves one step back; on "tab1", tabSelected hides the previous button.
			int count = this.getCurrentTabCount() - 1;
			tab.activeTab("tab" + count);// 按序号拼接tab标识
		} else if (control.getKey().equals(BTN_OPEN)) {
			// The open and close buttons swap each other's visibility and show or hide the script
			// panel.
			this.getView().setVisible(Boolean.TRUE, BTN_CLOSE, "script");
			this.getView().setVisible(Boolean.FALSE, BTN_OPEN);
		} else if (control.getKey().equals(BTN_CLOSE)) {
			this.getView().setVisible(Boolean.FALSE, BTN_CLOSE, "script");
			this.getView().setVisible(Boolean.TRUE, BTN_OPEN);
		} else if (control.getKey().equals(BTN_SAVEANDPUBLISH)) {
			// 保存并发布订阅，先保存，失败则提示，成功后再提交
			OperationResult result = this.getView().invokeOperation("save_kem");
			if (!result.isSuccess()) {
				this.getView().showOperationResult(result);
				return;
			} else {
				this.getView().invokeOperation("submit");
			}

		} else if (control.getKey().equals(BTN_SCRIPT_MATCH) || control.getKey().equals("btn_script_match1")) {
			FormShowParameter showParameter = new FormShowParameter();
			showParameter
					.setFormId(this.getModel().getValue("status").equals("B") ? "kem_script_tan_detail" : "kem_script_tan");
			// The close callback id is the key of the button that was clicked.
			showParameter.setCloseCallBack(new CloseCallBack(this, control.getKey()));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("eventid", getEventId());
			showParameter.setCustomParam("type", control.getKey());
			showParameter.setCustomParam("remark", this.getModel().getValue(KEY_MATCHSCRIPT));
			showParameter.setCustomParam("script", this.getModel().getValue(KEY_MATCHSCRIPT_TAG));
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only save operations are checked. A record from another developer stops all later
		// checks, and a bad code cancels before the required-field and cron checks; those last two
		// can both add notices and cancel.
		if (args.getSource() instanceof Save) {
			if (checkIsLocalIsv(args)) {
				return;
			}
			if (checkNumber()) {
				args.setCancel(true);
				return;
			}
			checkFieldMustInput(args);
			checkNextScheduleTime(args);
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);

		// 保存成功后刷新缓存
		if (args.getOperateKey().equals("save") && args.getOperationResult().isSuccess()) {
			KemEventFactory.getEventService().clearCache();
		} else if (args.getOperateKey().equals("save_kem") && args.getOperationResult().isSuccess()) {
			// "save_kem" hides its own success message because the publish flow continues straight
			// into submit.
			args.getOperationResult().setShowMessage(false);
			// 保存成功后刷新缓存
			KemEventFactory.getEventService().clearCache();
		} else if (args.getOperateKey().equals("preview") && args.getOperationResult().isSuccess()) {
			// Preview builds the rule script from the condition rows and shows it read-only in a
			// pop-up.
			Map<String, Object> params = new HashMap<>();
			params.put("data",
					FilterDefinition.buildRuleScript(this.getModel().getEntryEntity(KEY_SUBCOND_ENTRY), true, null));
			FormOpener.showForm(this, "kem_preview", ResManager.loadKDString("逻辑表达式", "KemSubscribeBasePlugin_11",
					ISC_KEM_FORMPLUGIN, new Object[0]), params, null);
		} else if (args.getOperateKey().equals("submit")) {
			// On submit failure, the operation's message is shown and the form stays open.
			if (!args.getOperationResult().isSuccess()) {
				this.getView()
						.showMessage(
								String.format(
										ResManager.loadKDString("存在失败。错误信息:\r\n %s",
												"KemSubscribeBasePlugin_12", ISC_KEM_FORMPLUGIN, new Object[0]),
										args.getOperationResult().getMessage()));
				return;
			}
			// 发布订阅成功后，打开订阅主表单页面
			BaseShowParameter showParameter = new BaseShowParameter();
			showParameter.setFormId("kem_subscribe_inh");
			// The first successful primary key opens the saved subscription in a new main tab, and
			// this view is then closed.
			showParameter.setPkId(args.getOperationResult().getSuccessPkIds().get(0));
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			this.getView().showForm(showParameter);
			this.getView().close();
		} else if (args.getOperateKey().equals("edit_target")) {
			// 功能目标编辑后组装数据
			if (args.getOperationResult().isSuccess()) {
				// After a successful target edit, the current row's target reopens modally with
				// type 1, so its return is handled by the "kem_target_table_1" branch of
				// closedCallBack.
				int row = this.getModel().getEntryCurrentRowIndex(KEY_TARGET_ENTRY);
				DynamicObject action = (DynamicObject) this.getModel().getValue(KEY_ACTIONTYPE, row);
				openTargetInContainer(action.getDynamicObject(KEY_ACTIONCONFIGFORM).getString(KEY_NUMBER),
						action.getString(KEY_NUMBER), row, 1);
				// Removing the cached row forces the next row click to embed the form again with
				// the edited data.
				this.getView().getPageCache().remove(TARGETROW);
			}
		}
	}

	/**
	 * 将当前选中的tab转为数值类型
	 * 
	 * @return
	 */
	private int getCurrentTabCount() {
		Tab tab = this.getControl(KEY_TABAP);
		// substring(3),截取tab页当前的位数，用于判断右下角上一步和下一步按钮的展示
		String tabCount = StringUtil.substring(tab.getCurrentTab(), 3);
		return Integer.parseInt(tabCount);
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		// "tab1" shows only next, "tab4" shows previous and publish, and every other tab shows
		// previous and next.
		if (evt.getTabKey().equals("tab1")) {
			this.getView().setVisible(Boolean.FALSE, BTN_PREVIOUSBTN, BTN_SAVEANDPUBLISH);
			this.getView().setVisible(Boolean.TRUE, BTN_NEXTBTN);
		} else if (evt.getTabKey().equals("tab4")) {
			this.getView().setVisible(Boolean.FALSE, BTN_NEXTBTN);
			this.getView().setVisible(Boolean.TRUE, BTN_PREVIOUSBTN, BTN_SAVEANDPUBLISH);
		} else {
			this.getView().setVisible(Boolean.TRUE, BTN_PREVIOUSBTN, BTN_NEXTBTN);
			this.getView().setVisible(Boolean.FALSE, BTN_SAVEANDPUBLISH);
		}

		// Entering "tab3" with at least one target selects the first card.
		if (evt.getTabKey().equals("tab3") && this.getModel().getEntryRowCount(KEY_TARGET_ENTRY) > 0) {
			CardEntry entry = this.getControl(KEY_TARGET_ENTRY);
			entry.selectCard(0);
		}
	}

	private void buildCodeAp() {
		// An empty or null tag leaves the editor and the cache untouched.
		if (null != this.getModel().getValue(KEY_MATCHSCRIPT_TAG)
				&& !"".equals(this.getModel().getValue(KEY_MATCHSCRIPT_TAG))) {
			String script = (String) this.getModel().getValue(KEY_MATCHSCRIPT_TAG);
			CodeEdit edit = this.getControl(KEY_CODEEDITAP);
			edit.setText(script);
			this.getView().updateView(KEY_CODEEDITAP);
			// The cached script is the one treeNodeClick hands to the tree utility.
			this.getPageCache().put(KEY_MATCHSCRIPT_TAG, script);
		}
	}

	private void buildMatchScript() {
		CodeEdit edit = this.getControl(KEY_CODEEDITAP);
		// Copies the editor's current text back into the match-script tag field.
		this.getModel().setValue(KEY_MATCHSCRIPT_TAG, edit.getText());
	}

	@Override
	public void cellClick(CellClickEvent evt) {
		// In the "kem_subscribe_inh" form, parameter names cannot be picked, and the value pop-up
		// opens with type 1.
		boolean isInh = this.getView().getFormShowParameter().getFormId().equals("kem_subscribe_inh");
		String field = evt.getFieldKey();
		EntryGrid grid = (EntryGrid) evt.getSource();
		// Clicks act only when exactly one row is selected.
		if (grid.getSelectRows().length == 1) {
			Map<String, Object> params = new HashMap<String, Object>();
			// A row of -1 means a click outside the data rows, so it is ignored.
			if (field.equals(KEY_PARANAME) && evt.getRow() != -1) {
				if (isInh) {
					return;
				}
				// Picking parameter names needs a chosen event, because its id is sent to the
				// pop-up.
				if (null != this.getModel().getValue(KEY_EVENTID)) {
					params.put(KEY_EVENTID,
							((DynamicObject) this.getModel().getValue(KEY_EVENTID)).get(ID));
					// 设置打开为复数，其余的筛选交给前端操作
					params.put(KEY_PARAMTYPE, 2);
					params.put("lab", 2);
					params.put(KEY_TYPE, 0);
					FormOpener.showForm(this, FORM_KEM_PARAMS_VALUE, ResManager.loadKDString("请选择参数",
							"KemSubscribeBasePlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]), params,
							FORM_KEM_PARAMS_NAME);
				} else {
					this.getView().showTipNotification(ResManager.loadKDString("请选择触发事件。", "KemSubscribeBasePlugin_3",
							ISC_KEM_FORMPLUGIN, new Object[0]));
				}

			} else if (field.equals(KEY_PARAVALUE) && evt.getRow() != -1) {
				// The value pop-up returns one string, which closedCallBack stores in the current
				// row.
				params.put(KEY_PARAMTYPE, 1);
				params.put("lab", 1);
				params.put(KEY_TYPE, isInh ? 1 : 0);
				// An empty value passes no current value.
				String value = (String) this.getModel().getValue(KEY_PARAVALUE, evt.getRow());
				if (StringUtil.isNotEmpty(value)) {
					params.put(KEY_PARAVALUE, value);
				}
				FormOpener.showForm(this, FORM_KEM_PARAMS_VALUE,
						ResManager.loadKDString("输入参数值", "KemSubscribeBasePlugin_2", ISC_KEM_FORMPLUGIN,
								new Object[0]),
						params, FORM_KEM_PARAMS_VALUE);
			}
		}
	}

	@Override
	public void cellDoubleClick(CellClickEvent evt) {
	}

	/**
	 * 单击目标卡片展开
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		RowClickEventListener.super.entryRowClick(evt);
		int row = evt.getRow();
		// Rows without a target type are ignored.
		DynamicObject data = (DynamicObject) this.getModel().getValue(KEY_ACTIONTYPE, row);

		if (null != this.getModel().getValue(KEY_ACTIONTYPE, row)) {
			String tarRow = this.getView().getPageCache().get(TARGETROW);
			// The embedded form reloads only when the clicked row differs from the cached one, so
			// clicking the same card again does nothing.
			if (null == tarRow || !tarRow.equals(row + "")) {
				// Type 2 embeds the target's own config form into the target container.
				openTargetInContainer(data.getDynamicObject(KEY_ACTIONCONFIGFORM).getString(KEY_NUMBER),
						data.getString(KEY_NUMBER), row, 2);
				this.getView().getPageCache().put(TARGETROW, row + "");
			}

		}

	}

	// 若编辑已有数据则调用插件类，若新增则获取并绑定功能向导对应的支持功能目标表单
	private void openTargetInContainer(String actionconfigform, String number, int row, int type) {
		Map<String, Object> actionData = new HashMap<>();
		// Edit and embed calls (type above zero) copy the row's action data into the form
		// parameters; the data source becomes its long id, or null when unset.
		if (type > 0) {
			actionData.put(KEY_ACTIONCONFIG_TAG, this.getModel().getValue(KEY_ACTIONCONFIG_TAG, row));
			Object source = this.getModel().getValue(KEY_ACTIONDATASOURCEID, row);
			actionData.put(KEY_ACTIONDATASOURCEID,
					source == null ? null : ((DynamicObject) source).getLong("Id"));
			actionData.put(KEY_ACTIONID, this.getModel().getValue(KEY_ACTIONID, row));
			actionData.put(KEY_ACTIONNAME, this.getModel().getValue(KEY_ACTIONNAME, row));
			actionData.put(KEY_ACTIONNUMBER, this.getModel().getValue(KEY_ACTIONNUMBER, row));
		}

		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setCustomParams(actionData);
		// 匹配逻辑事件ID
		DynamicObject evt = this.getModel().getDataEntity().getDynamicObject("eventid");
		// The event id is sent as "0" when no event is chosen.
		showParameter.setCustomParam(KEY_EVENTID, evt == null ? "0" : evt.getString("Id"));
		// The type id comes from the value cached in closedCallBack under the config form number.
		showParameter.setCustomParam("typeId", this.getPageCache().get(actionconfigform));
		showParameter.setCustomParam("typeNumber", number);

		// 通过type类型，判断是弹窗新增/编辑还是嵌入容器展示
		if (type != 2) {
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setFormId(FORM_KEM_TARGET_TABLE);
			showParameter.setCustomParam("formid", actionconfigform);
			showParameter.setCloseCallBack(new CloseCallBack(this, FORM_KEM_TARGET_TABLE + "_" + type));
		} else {
			showParameter.setCustomParam(KEY_TYPE, "btn_script_match1");
			showParameter.setFormId(actionconfigform);
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey(KEY_TARGET_FLEX);
		}

		this.getView().showForm(showParameter);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		if (e.getProperty().getName().equals(KEY_EVENTID)) {
			// Changing the event clears all condition rows, because their parameters belong to the
			// old event. The required-data-source flag and the variable tree are then rebuilt,
			// with tree id 0 when no event is chosen.
			this.getModel().deleteEntryData(KEY_SUBCOND_ENTRY);

			setFieldMustInput();

			// 更新变量树
			TreeView treeView = this.getControl(KEY_SCRIPT_TREE);
			DynamicObject evt = this.getModel().getDataEntity().getDynamicObject(KEY_EVENTID);
			KemScriptTreeUtil.buildScriptTree(treeView, 1, evt == null ? 0L : evt.getLong(ID));
			this.getView().updateView(KEY_SCRIPT_TREE);
		} else if (e.getProperty().getName().equals(KEY_CONDTYPE)) {
			// Null and not-null comparisons need no value, so the current row's comparison value
			// is cleared.
			if (this.getModel().getValue(KEY_CONDTYPE).equals("IS_NULL")
					|| this.getModel().getValue(KEY_CONDTYPE).equals("IS_NOT_NULL")) {
				this.getModel().setValue(KEY_PARAVALUE, null);
			}

		} else if (e.getProperty().getName().equals(KEY_PERIOD) || e.getProperty().getName().equals(KEY_TRIGGERPERIODUNIT)
						) {
			// The cron expression is rebuilt only when both period and unit are filled; the unit's
			// int code selects the cron date type.
			if (!ObjectUtil.isEmpty(this.getModel().getValue(KEY_PERIOD))
					&& !ObjectUtil.isEmpty(this.getModel().getValue(KEY_TRIGGERPERIODUNIT))) {
				String cronExpression = KemCronJobUtil.getCronExpression(
						KemCronDateType.getCronDateType(this.getModel().getDataEntity().getInt(KEY_TRIGGERPERIODUNIT)),
						this.getModel().getDataEntity().getInt(KEY_PERIOD));
				this.getModel().setValue(KEY_TRIGGERPERIOD, cronExpression);
			}

		}else if (e.getProperty().getName().equals(KEY_TRIGGERTYPE)) {
			setFieldMustInput();
			//只有定时才展示
			if (this.getModel().getValue(KEY_TRIGGERTYPE).equals("2")) {
				String cronExpression = KemCronJobUtil.getCronExpression(
						KemCronDateType.getCronDateType(this.getModel().getDataEntity().getInt(KEY_TRIGGERPERIODUNIT)),
						this.getModel().getDataEntity().getInt(KEY_PERIOD));
				this.getModel().setValue(KEY_TRIGGERPERIOD, cronExpression);
			} else {
				this.getModel().setValue(KEY_TRIGGERPERIOD, null);
			}
		}

	}

	// 给变量树节点添加事件
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		// Passes the clicked node id and the cached match script to the tree utility, which
		// updates the code editor.
		KemScriptTreeUtil.nodeForCodeEdit(this.getControl(KEY_CODEEDITAP),
				evt.getNodeId(), 1, this.getPageCache().get(KEY_MATCHSCRIPT_TAG));
	}

	/**
	 * 给目标表单应用程序名称KEY_TARGETAPPNAME赋值，供列表显示
	 * 
	 * @param evt
	 */
	private void setTargetAppName(BeforeClickEvent evt) {
		// Collects one name per target for the list view, joined with commas. "restapi" targets
		// use their data source name and cancel the click when it is missing. "iscsf", "msg" and
		// "script" targets use their type's name, and other types add nothing; names "A" and "B"
		// give "A,B".
		DynamicObjectCollection targets = this.getModel().getEntryEntity(KEY_TARGET_ENTRY);
		// 定义变量中转字符串
		StringBuilder targetAppName = new StringBuilder();
		String targetAppNames = "";
		for (int i = 0; i < targets.size(); i++) {
			// 取出目标类型编码
			String type = targets.get(i).getDynamicObject(KEY_ACTIONTYPE).getString(KEY_NUMBER);
			// 预定义一个字符名称
			String appname = null;
			// 如果目标类型为restapi，取出数据源名称
			if (type.equals("restapi")) {
				if (null == targets.get(i).get(KEY_ACTIONDATASOURCEID)) {
					this.getView().showTipNotification(
							ResManager.loadKDString("保存失败，请维护目标或删除。", "KemSubscribeBasePlugin_5", ISC_KEM_FORMPLUGIN, new Object[0]));
					evt.setCancel(true);
					return;
				}
				appname = targets.get(i).getDynamicObject(KEY_ACTIONDATASOURCEID).getString("name");
			} else if (type.equals("iscsf")) {
				appname = targets.get(i).getDynamicObject(KEY_ACTIONTYPE).getString("name");
			} else if (type.equals("msg")) {
				appname = targets.get(i).getDynamicObject(KEY_ACTIONTYPE).getString("name");
			} else if (type.equals("script")) {
				appname = targets.get(i).getDynamicObject(KEY_ACTIONTYPE).getString("name");
			}

			// 如果不为空，将appname塞到targetAppName里
			if (StringUtil.isNotBlank(appname)) {
				// A comma goes before every name but the first, so a row without a name adds none.
				if (targetAppName.length() > 0) {
					targetAppName.append(',');
				}
				targetAppName.append(appname);
			}

		}
		// 将中转变量转换为字符串并赋值给模型中的targetAppName属性
		targetAppNames = targetAppName.toString();
		// Keeps at most 39 characters; a 45-character list keeps its first 39.
		if (targetAppNames.length() > 39) {
			targetAppNames = targetAppNames.substring(0, 39);
		}
		this.getModel().setValue(KEY_TARGETAPPNAME, targetAppNames);
	}

	/**
	 * 给目标表单标题（卡片（显示“事件目标 n”，此处的n为序号，按照目标列表从上到下一次为 1、2、3、4、5，）
	 */
	private void setTargetEntryTitle() {
		DynamicObjectCollection targets = this.getModel().getEntryEntity(KEY_TARGET_ENTRY);
		if (targets.size() > 0) {
			for (int i = 0; i < targets.size(); i++) {
				// Each title uses the row's stored sequence, written back at the row's position.
				this.getModel().setValue(
						KEY_TITLE, String.format(ResManager.loadKDString("事件目标%s", "KemSubscribeBasePlugin_0", ISC_KEM_FORMPLUGIN,
								new Object[0]), targets.get(i).get(KEY_SEQ)),
						i);
			}
		}
	}

	/**
	 * 设置目标数据
	 * 
	 * @param index
	 * @param data
	 */
	private void setTargetData(int index, JSONObject data) {
		if (index >= 0) {
			// The utility fills the row from the returned JSON.
			KemParamsBuildUtil.setTargetRow(index, this.getView(), data);
		}

	}

	/**
	 * 保存的时候检测是否有必录项没填
	 * 
	 * @param args args
	 */
	private void checkFieldMustInput(BeforeDoOperationEventArgs args) {
		IDataModel model = this.getModel();

		// A timed trigger with an empty trigger period cancels the save; later checks still run
		// and may add their own notices.
		if (model.getValue(KEY_TRIGGERTYPE).equals("2") &&
				model.getValue(KEY_TRIGGERPERIOD).equals("")) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请维护定时触发周期。", "KemSubscribeBasePlugin_6", ISC_KEM_FORMPLUGIN, new Object[0]));
			args.setCancel(true);
		}

		if (null != model.getValue(KEY_EVENTID)) {
			DynamicObject evt = (DynamicObject) model.getValue(KEY_EVENTID);
			//只有类型为单据的事件，才执行判断
			if (evt.getString("eventtype").equals("5") && null == model.getValue("eventdatasourceid")) {
				this.getView().showTipNotification(
						ResManager.loadKDString("事件类型为单据时，数据源不能为空。", "KemSubscribeBasePlugin_7", ISC_KEM_FORMPLUGIN, new Object[0]));
				args.setCancel(true);
			}
		}


		// 订阅规则的比较值不能为空
		DynamicObjectCollection rows = this.getModel().getEntryEntity("subcond_entry");
		// A row fails only when its comparison value is empty and its comparison type is set and
		// is neither IS_NULL nor IS_NOT_NULL. The first failing row is reported by sequence, and
		// the loop stops there.
		for (DynamicObject row : rows) {
			// 比较值为空时才校验
			if (StringUtils.isEmpty(row.getString("paravalue"))) {
				// 比较方式不为空 且既不是空也不是非空去校验
				if (null == row.get("condtype") ||
						row.getString("condtype").equals("IS_NULL") ||
						row.getString("condtype").equals("IS_NOT_NULL")
				)
				{
					continue;
				}
				this.getView().showTipNotification(
						String.format(ResManager.loadKDString("订阅规则第%s行【比较值】为空", "KemSubscribeBasePlugin_13",
										ISC_KEM_FORMPLUGIN, new Object[0])
								, row.getString("seq")));
				args.setCancel(true);
				break;
			}
		}

	}

	/**
	 * 根据事件类型设置数据源是否必填，事件类型为单据时必填
	 */
	private void setFieldMustInput() {
		IDataModel model = this.getModel();
		// With no event chosen, the data source's required flag keeps its previous setting.
		if (null != model.getValue(KEY_EVENTID)) {
			DynamicObject evt = (DynamicObject) model.getValue(KEY_EVENTID);
			BasedataEdit edit = this.getControl("eventdatasourceid");
			//类型为单据时必填
			edit.setMustInput(evt.getString("eventtype").equals("5"));
		}
	}

	/**
	 * 是否本地开发商检查
	 * 
	 * @param args args
	 * @return true：非本开发商的数据
	 */
	private boolean checkIsLocalIsv(BeforeDoOperationEventArgs args) {
		// 非本开发商的数据不允许修改
		String isvid = ISVServiceHelper.getISVInfo().getId();
		// Returning true makes beforeDoOperation skip every other save check, because the save is
		// already cancelled.
		if (!this.getModel().getValue(KEY_ISVID).equals(isvid)) {
			this.getView().showTipNotification(ResManager
					.loadKDString("非本开发商的数据不允许修改，请复制创建新的事件订阅数据进行修改。", "KemSubscribeBasePlugin_10", ISC_KEM_FORMPLUGIN, new Object[0]));
			args.setCancel(true);
			return true;
		}
		return false;

	}

	/**
	 * 定时触发时校验cron表达式能否计算出下次执行时间
	 * 
	 * @param args args
	 */
	private void checkNextScheduleTime(BeforeDoOperationEventArgs args) {
		Object triggertype = getModel().getValue(KEY_TRIGGERTYPE);
		// 定时触发
		if (triggertype.equals("2")) {
			String cronExpress = getModel().getDataEntity().getString("triggerperiod");
			// An empty cron returns here; a missing timed period is reported by
			// checkFieldMustInput instead.
			if (StringUtil.isEmpty(cronExpress)) {
				return;
			}
			try {
				// Only the thrown KemException matters; its message becomes the notice, and the
				// save is cancelled when args is given.
				KemCronJobUtil.getNextScheduleTime(cronExpress);
			} catch (KemException e) {
				this.getView().showTipNotification(e.getMessage());
				if (args != null) {
					args.setCancel(true);
				}
			}
		}
	}



	/**
	 * 判断必录项是否录入 并弹出相应提示根据步骤一、步骤二、步骤三、步骤四，显示不同的必录提示
	 * 
	 * @return
	 */
	private boolean checkMustInput() {
		boolean cancel = false;
		IDataModel model = this.getModel();
		// Only step one is checked: code and name must be filled, then the code format. Other
		// steps return false and never block.
		switch (this.getCurrentTabCount()) {
		case 1:
			cancel = ObjectUtil.isEmpty(model.getValue(KEY_NUMBER))
					|| ObjectUtil.isEmpty(model.getValue(KEY_NAME));
			if (cancel) {
				this.getView().showTipNotification(ResManager.loadKDString("请填写“订阅编码”、“订阅名称”。",
						"KemSubscribeBasePlugin_15", ISC_KEM_FORMPLUGIN, new Object[0]));
				return cancel;
			} else if(checkNumber()){
				return true;
			}
			break;
		default:
			break;
		}
		return cancel;
	}

	/**
	 * 新建数据的编码要求：3~30位字符，大小写字母、数字及下划线组合
	 * 
	 * @return
	 */
	private boolean checkNumber() {
		String number = this.getModel().getValue(KEY_NUMBER).toString();
		// The format applies only to unsaved records, whose primary key is 0L. "ab" is too short
		// and fails, while "sub_01" passes; saved records skip the check.
		if (this.getModel().getDataEntity().getPkValue().equals(0L) && !number.matches("^[0-9_a-zA-Z]{3,30}$")) {
			this.getView().showTipNotification(
					ResManager.loadKDString("编码不符合编码要求（3~30位字符，大小写及数字、下划线组合）。", "KemSubscribeBasePlugin_8",
							ISC_KEM_FORMPLUGIN, new Object[0]));
			return true;
		}
		return false;
	}

	private Object getEventId() {
		IFormView view = this.getView();
		// Returns null when there is no view or no event is chosen.
		if (null == view || null == view.getModel().getValue(KEY_EVENTID)) {
			return null;
		}
		return ((DynamicObject) view.getModel().getValue(KEY_EVENTID)).get(ID);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		// The data source picker lists only sources whose connection type matches that of the
		// event's own data source, looked up again by its key.
		if (evt.getProperty().getName().equals("eventdatasourceid")) {
			Object eventId = this.getModel().getValue(KEY_EVENTID);
			if (!ObjectUtil.isEmpty(eventId)) {
				DynamicObject datasourceid = this.getModel().getDataEntity().getDynamicObject(KEY_EVENTID)
						.getDynamicObject("datasourceid");
				// 再次查询一次事件所关联的数据源连接类型
				datasourceid = QueryServiceHelper.queryOne("isc_data_source", "connection_type",
						new QFilter("id", "=", datasourceid.getPkValue()).toArray());

				// 查询同一连接类型的所有数据源
				DynamicObjectCollection collection = QueryServiceHelper.query("isc_data_source", "id",
						new QFilter("connection_type", "=", datasourceid.getString("connection_type")).toArray());
				List<Long> ids = collection.stream().map(o -> {
					return o.getLong("id");
				}).collect(Collectors.toList());

				// Limits the picker to the collected ids.
				evt.addCustomQFilter(new QFilter("id", "in", ids));
			}
		}

	}

	@Override
	public void accept(BeforeF7ViewDetailEvent evt) {
		BasedataEdit edit = (BasedataEdit) evt.getSource();
		// 如果事件的数据源为开放事件则进入开放事件界面
		if (edit.getKey().equals(KEY_EVENTID)) {
			// Events whose data source number is "KemOpenEvt" open their own form instead of the
			// default detail view.
			boolean isOpen = this.getModel().getDataEntity().getDynamicObject(KEY_EVENTID).getDynamicObject("datasourceid")
					.getString(KEY_NUMBER).equals("KemOpenEvt");
			if (isOpen) {
				evt.setCancel(true);

				BaseShowParameter showParameter = new BaseShowParameter();
				// 设置单据ID：
				showParameter.setPkId(evt.getPkId());
				// 设置界面模式为查看
				showParameter.setBillStatus(BillOperationStatus.VIEW);
				// 设置操作状态为查看
				showParameter.setStatus(OperationStatus.VIEW);
				// The page id joins this page's id with the event's primary key.
				showParameter.setPageId(this.getView().getPageId() + evt.getPkId());

				// 设置表单标识
				showParameter.setFormId("kem_event_open");

				showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
				this.getView().showForm(showParameter);
			}

		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turns off the unsaved-change check for this view when it closes.
		e.setCheckDataChange(false);

	}

}
