/*
 * Backs the edit form of an open event subscription: a header holds number, name, push mode ("1"
 * webhook, otherwise script), webhook URL, signing and encryption settings, and an entry lists the
 * subscribed events. Each event row is backed by its own kem_subscribe record, written as soon as
 * the row is added with enable "0", whose id is kept in the row's subid field. Save and submit run
 * doSaveOp, which enables those records and rewrites their target config from the header, while
 * closing the form deletes records still at enable "0". Row deletions are queued in the page cache
 * under "delIds" and carried out on save or close. Keys typed into the sign and encryption fields
 * are encoded into "f"-prefixed fields by propertyChanged, and the plain fields then show a mask.
 */
package kd.isc.kem.form.plugin.open.sub;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.util.dt.D;
import kd.isc.kem.common.encrypt.KemEncryptType;
import kd.isc.kem.common.encrypt.KemSignEncryptHelper;
import kd.isc.kem.common.encrypt.KemSignType;
import kd.isc.kem.common.util.HttpUtil;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.event.KemEventFactory;

/**
 * Implements BeforeF7SelectListener so the event picker on each entry row can leave out events
 * that other rows already use.
 */
public class KemOpenSubBasePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	private static final Log LOGGER = LogFactory.getLog(KemOpenSubBasePlugin.class);

	private static final String ID = "Id";

	private static final String KEY_TARGET_ENTRY = "target_entry";

	private static final String KEY_NUMBER = "number";

	private static final String KEY_NAME = "name";

	private static final String KEY_DESC = "desc";

	private static final String KEY_RETRY = "retry";

	private static final String KEY_SUBID = "subid";

	private static final String KEY_TRIGGERTYPE = "triggertype";

	private static final String KEY_WEBHOOKNAME = "webhookname";

	private static final String KEY_WEBHOOKURL = "webhookurl";

	private static final String KEY_ACTIONTYPE = "actiontype";

	private static final String KEY_TARGETTYPE = "targetType";

	private static final String KEY_ACTIONNAME = "actionname";

	private static final String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";

	private static final String KEY_EVENTID = "eventid";

	private static final String KEY_EDA_SOURCE = "eventdatasourceid";

	private static final String KEY_STATUS = "status";

	private static final String KEY_CREATOR = "creator";

	private static final String KEY_OPENEVENTSUBDETL = "openeventsubdetl";

	private static final String KEY_SIGNKY = "signsecretkey";

	private static final String KEY_SIGNTYPE = "signtype";

	private static final String KEY_CYPKY = "cypky";

	private static final String KEY_ENCRYPTTYPE = "encrypttype";

	private static final String KEY_ENCRYPTLENS = "encryptlens";

	/**
	 * Shown in the key fields in place of a real key once it is stored; checkSignKey, checkEncrypt
	 * and encodeKey treat this value as "key unchanged" and skip it.
	 */
	private static final String MASKED_KEY = "******";

	private static final String KEY_SCRIPT = "script";

	private static final String KEY_REQUEST_SCRIPT = "request_script";

	private static final String KEY_SCRIPT_TAG = "script_tag";

	private static final String KEY_REQUEST_SCRIPT_TAG = "request_script_tag";

	public static final String KEY_ISVID = "isvid";

	private static final String BTN_SCRIPT = "btn_script";// 回调脚本

	private static final String BTN_RESCRIPT = "btn_rescript";// 请求脚本

	private static final String BTN_TEST = "test";

	private static final String KEMOPENEVT = "KemOpenEvt";

	private static final String FORM_KEM_SUBSCRIBE = "kem_subscribe";

	private static final String FORM_KEM_SCRIPT_TAN = "kem_script_tan";

	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	private static final String URLPATTERN = "^(https?|ftp):\\/\\/[^\\s\\/$.?#].[^\\s]*$";

	/*
	 * 字母、数字、特殊字符中至少包含两类，长度16~50个字符
	 */
	private static final String SIGNPATTERN = "^(?:(?=.*[a-zA-Z])(?=.*\\d)|(?=.*[a-zA-Z])(?=.*[\\W_])|(?=.*\\d)(?=.*[\\W_]))[a-zA-Z\\d\\W_]{16,50}$";

	/**
	 * Wires up the event picker filter, the clicks that generate keys, and the test and script
	 * buttons; every branch in click and beforeF7Select depends on these registrations.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		BasedataEdit event = this.getControl(KEY_EVENTID);
		event.addBeforeF7SelectListener(this);
		TextEdit signsecretkey = getView().getControl(KEY_SIGNKY);
		TextEdit encryptsecretkey = getView().getControl(KEY_CYPKY);
		// A click on either key text field generates a key in click, so these fields act like
		// buttons too.
		signsecretkey.addClickListener(this);
		encryptsecretkey.addClickListener(this);
		this.addClickListeners(BTN_TEST, BTN_SCRIPT, BTN_RESCRIPT);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Stamps the current developer id on new data; checkIsLocalIsv compares against it, so a
		// record carrying another developer's id cannot be saved from this form.
		String isvid = ISVServiceHelper.getISVInfo().getId();
		this.getModel().setValue(KEY_ISVID, isvid);
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		Control control = (Control) evt.getSource();
		if (control.getKey().equals(BTN_TEST)) {
			// Only an empty-string URL cancels the test here, before click tries to post to it.
			if ("".equals(this.getModel().getValue(KEY_WEBHOOKURL))) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请填写回调地址。", "KemOpenSubBasePlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]));
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if (control.getKey().equals(BTN_TEST)) {
			try {
				// Sends a POST with no body; any exception, including a failed connection, goes to
				// the error dialog, and the success tip shows only when the call returns.
				String url = this.getModel().getValue(KEY_WEBHOOKURL).toString();
				// 发送无请求体的post进行测试
				HttpUtil.postJson(url, null);
				this.getView()
						.showSuccessNotification(ResManager.loadKDString("测试成功。", "KemOpenSubBasePlugin_3", ISC_KEM_FORMPLUGIN, new Object[0]));
			} catch (Exception e) {
				FormOpener.showErrorMessage(this.getView(), e);
			}
		} else if (control.getKey().equals(KEY_SIGNKY)) {
			// An empty sign key is generated at once. Otherwise the user confirms the overwrite,
			// and confirmCallBack regenerates the key on "Yes" using this field key as callback
			// id.
			if (ObjectUtil.isEmpty(this.getModel().getValue(KEY_SIGNKY))) {
				buildSignKey();
			} else {
				this.getView().showConfirm(
						ResManager.loadKDString("是否覆盖已有数据？", "KemOpenSubBasePlugin_7", ISC_KEM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(KEY_SIGNKY));
			}
		} else if (control.getKey().equals(KEY_CYPKY)) {
			if (ObjectUtil.isEmpty(this.getModel().getValue(KEY_CYPKY))) {
				buildEncrypt();
			} else {
				this.getView().showConfirm(
						ResManager.loadKDString("是否覆盖已有数据？", "KemOpenSubBasePlugin_7", ISC_KEM_FORMPLUGIN, new Object[0]), MessageBoxOptions.YesNo,
						new ConfirmCallBackListener(KEY_CYPKY));
			}
		} else if (control.getKey().equals(BTN_SCRIPT) || control.getKey().equals(BTN_RESCRIPT)) {

			FormShowParameter showParameter = new FormShowParameter();
			// Status "B" is set by doSaveOp on submit; submitted data opens the "_detail" variant
			// of the script form instead of the editable one.
			showParameter.setFormId(getModel().getValue(KEY_STATUS).equals("B") ? FORM_KEM_SCRIPT_TAN + "_detail" :  FORM_KEM_SCRIPT_TAN);
			// The button key is the callback id, so closedCallBack knows whether the returned
			// script belongs to the callback pair or the request pair.
			showParameter.setCloseCallBack(new CloseCallBack(this, control.getKey()));
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			showParameter.setCustomParam("type", control.getKey() + "_open");
			showParameter.setCustomParam("eventid", null);
			// The tag field carries the script body and the plain field carries the remark;
			// closedCallBack writes them back the same way ("script_tag" to tag, "remark" to
			// plain).
			showParameter.setCustomParam("script", control.getKey().equals(BTN_SCRIPT) ? getModel().getValue(KEY_SCRIPT_TAG) : getModel().getValue(KEY_REQUEST_SCRIPT_TAG));
			showParameter.setCustomParam("remark", control.getKey().equals(BTN_SCRIPT) ? getModel().getValue(KEY_SCRIPT) : getModel().getValue(KEY_REQUEST_SCRIPT));
			this.getView().showForm(showParameter);
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
		super.afterLoadData(e);
		// Once loaded, the number can no longer be edited; from here on, subscription numbers
		// change only through the isChangeNm flag in doSaveOp.
		this.getView().setEnable(false, KEY_NUMBER);
		cacheSubId();
		buildBizObjectData();
		// Masks each key field whose encoded "f" field is filled, so a stored key is never shown
		// again in plain text.
		loadKey("signsecretkey");
		loadKey("cypky");
		// Data without a push mode defaults to "1", the webhook mode.
		if(getModel().getDataEntity().getString("push").isEmpty()) {
			getModel().setValue("push", "1");// push默认选中回调
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Rebuilds the length drop-down for the loaded encryption type; type "0" means none, and
		// any other type makes the matching key field mandatory.
		buildMulComb();
		if (!getModel().getValue(KEY_SIGNTYPE).equals("0")) {
			TextEdit sign = getControl(KEY_SIGNKY);
			sign.setMustInput(true);
		}
		if (!getModel().getValue(KEY_ENCRYPTTYPE).equals("0")) {
			TextEdit cyp = getControl(KEY_CYPKY);
			cyp.setMustInput(true);
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// Each copied row gets a kem_subscribe record through createSubData; a row that still
		// holds a subid has that record loaded and rewritten, and any other row gets a new one.
		buildBizObjectData();
		// 为复制的每行事件创建订阅数据
		for (DynamicObject row : getModel().getEntryEntity(KEY_OPENEVENTSUBDETL)) {
			createSubData(row);
		}
		// In mode "2" (script push), signing and encryption types are reset to "0" because only
		// the webhook config uses them.
		if(getModel().getValue("push").equals("2")) {
			getModel().setValue(KEY_SIGNTYPE, "0");
			getModel().setValue(KEY_ENCRYPTTYPE, "0");
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		// The URL is checked only in webhook mode, and here only as a tip; the blocking check is
		// repeated in beforeDoOperation.
		if (e.getProperty().getName().equals(KEY_WEBHOOKURL) && getModel().getValue("push").equals("1")) {
			if (!checkUrl()) {
				this.getView().showTipNotification(
						ResManager.loadKDString("请填写正确URL地址。", "KemOpenSubBasePlugin_2", ISC_KEM_FORMPLUGIN, new Object[0]));
			}
		} else if (e.getProperty().getName().equals(KEY_SIGNTYPE)) {
			if (!getModel().getValue(KEY_SIGNTYPE).equals("0")) {
				TextEdit sign = getControl(KEY_SIGNKY);
				sign.setMustInput(true);
			}
		} else if (e.getProperty().getName().equals(KEY_ENCRYPTTYPE)) {
			if (!getModel().getValue(KEY_ENCRYPTTYPE).equals("0")) {
				TextEdit cyp = getControl(KEY_CYPKY);
				cyp.setMustInput(true);
			}
			// Changing the encryption type clears the length, rebuilds its options and selects the
			// first one, then clears the key, because a key is valid only for one type and length.
			// For example, if the new type offers lengths 128 and 256, the length becomes "128".
			getModel().setValue(KEY_ENCRYPTLENS, null);
			List<ComboItem> items = buildMulComb();
			if (items.size() > 0) {
				getModel().setValue(KEY_ENCRYPTLENS, items.get(0).getValue());
			}
			getModel().setValue(KEY_CYPKY, null);
		} else if (e.getProperty().getName().equals(KEY_SIGNKY)) {
			// Clearing the plain sign key clears its encoded copy too. Otherwise the key is
			// encoded; a masked value set after save also lands here, and encodeKey ignores it, so
			// the stored encoding stays.
			if (ObjectUtil.isEmpty(getModel().getValue(KEY_SIGNKY))) {
				getModel().setValue("f" + KEY_SIGNKY, null);
			} else {
				encodeKey(KEY_SIGNKY);
			}
		} else if (e.getProperty().getName().equals(KEY_CYPKY)) {
			if (ObjectUtil.isEmpty(getModel().getValue(KEY_CYPKY))) {
				getModel().setValue("f" + KEY_CYPKY, null);
			} else {
				encodeKey(KEY_CYPKY);
			}
		} else if (e.getProperty().getName().equals(KEY_ENCRYPTLENS)) {
			// A new length makes any existing encryption key invalid, so both the plain and the
			// encoded key are dropped.
			getModel().setValue(KEY_CYPKY, null);
			getModel().setValue("f" + KEY_CYPKY, null);
		} else if (e.getProperty().getName().equals(KEY_NUMBER)) {
			// These flags survive in the page cache until doSaveOp copies the new number or name
			// into every subscription record and removes them.
			getPageCache().put("isChangeNm", "1");
		} else if (e.getProperty().getName().equals(KEY_NAME)) {
			getPageCache().put("isChangeNa", "1");
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Save and submit share the same checks; each failed check cancels the operation and
		// returns at once.
		if ((args.getSource() instanceof Save) || (args.getSource() instanceof Submit)) {
			if (args.getSource() instanceof Submit) {
				// 提交前先验证保存是否成功
				OperationResult result = this.getView().invokeOperation("save_kem");
				if (!result.isSuccess()) {
					args.setCancel(true);
					return;
				}
			}

			// Stops here when the data belongs to another developer; checkIsLocalIsv has already
			// cancelled and shown the tip.
			if(checkIsLocalIsv(args)) {
				return;
			}

			String number = getModel().getValue(KEY_NUMBER).toString();
			// A primary key of 0L marks data not yet stored, and only then is the number format
			// checked: 3 to 20 letters, digits or underscores. "ab" fails, and "order_sync"
			// passes.
			if(getModel().getDataEntity().getPkValue().equals(0L)) {
				if (!number.matches("^[0-9_a-zA-Z]{3,20}$")) {
					this.getView().showTipNotification(ResManager.loadKDString("编码不符合编码要求（3~20位字符，大小写及数字、下划线组合）。",
							"KemSubscribeBasePlugin_14", ISC_KEM_FORMPLUGIN, new Object[0]));
					args.setCancel(true);
					return;
				}
			}
			// At least one event row is required, because each row carries the subscription record
			// that the operation enables.
			if (getModel().getEntryRowCount(KEY_OPENEVENTSUBDETL) <= 0) {
				this.getView()
						.showTipNotification(ResManager.loadKDString("请至少维护一条事件数据。", "KemOpenSubBasePlugin_0", ISC_KEM_FORMPLUGIN, new Object[0]));
				args.setCancel(true);
				return;
			}
			if(getModel().getValue("push").equals("1")) {
				if (!checkUrl()) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("请填写正确URL地址。", "KemOpenSubBasePlugin_2", ISC_KEM_FORMPLUGIN, new Object[0]));
					args.setCancel(true);
					return;
				}
				// checkSignKey returns true when the key is valid, while checkEncrypt returns true
				// when the key is invalid; hence the opposite tests.
				if (!checkSignKey()) {
					args.setCancel(true);
					return;
				}
				if (checkEncrypt()) {
					args.setCancel(true);
					return;
				}
			} else {
				// Script mode requires the script body, and clears the webhook name and URL so
				// they are not saved with a script subscription.
				if(ObjectUtil.isEmpty(getModel().getValue(KEY_SCRIPT_TAG))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请填写脚本。", "KemOpenSubBasePlugin_10",
									ISC_KEM_FORMPLUGIN, new Object[0]));
					args.setCancel(true);
					return;
				}
				getModel().setValue(KEY_WEBHOOKNAME, null);
				getModel().setValue(KEY_WEBHOOKURL, null);
			}
		} else if (args.getSource() instanceof Donothing) {
			// Adding events needs number and name first, because createSubData copies both into
			// each new subscription record.
			if (((Donothing) args.getSource()).getOperateKey().equals("newevent")) {
				if (ObjectUtil.isEmpty(getModel().getValue(KEY_NUMBER))
						|| ObjectUtil.isEmpty(getModel().getValue(KEY_NAME))) {
					this.getView().showTipNotification(
							ResManager.loadKDString("请填写订阅批号、订阅名称", "KemOpenSubBasePlugin_9", ISC_KEM_FORMPLUGIN, new Object[0]));
					args.setCancel(true);
					return;
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// "save_kem" is the save that submit starts internally, so its success message is hidden
		// to avoid a second notice.
		if (args.getOperateKey().equals("save") || args.getOperateKey().equals("save_kem")) {
			if (args.getOperationResult().isSuccess()) {
				if (args.getOperateKey().equals("save_kem")) {
					// 不提示保存成功
					args.getOperationResult().setShowMessage(false);
				}
				doSaveOp(args.getOperateKey());
				getView().setEnable(false, KEY_NUMBER);
				// Masks the keys after a successful save; the resulting propertyChanged reaches
				// encodeKey, which skips the mask, so the encoded "f" fields keep the real keys.
				if (!getModel().getValue(KEY_SIGNKY).equals(MASKED_KEY)) {
					getModel().setValue(KEY_SIGNKY, MASKED_KEY);// 保存成功后密钥脱敏
				}
				if (!getModel().getValue(KEY_ENCRYPTTYPE).equals("0")
						&& !getModel().getValue(KEY_CYPKY).equals(MASKED_KEY)) {
					getModel().setValue(KEY_CYPKY, MASKED_KEY);// 脱敏
				}
			}
		} else if (args.getOperateKey().equals("submit")) {
			if (args.getOperationResult().isSuccess()) {
				// Passing "submit" makes doSaveOp set status "B" on every subscription record.
				doSaveOp(args.getOperateKey());
				getView().setEnable(false, KEY_NUMBER);
				getModel().setValue(KEY_SIGNKY, MASKED_KEY);// 保存成功后密钥脱敏
				if (!getModel().getValue(KEY_ENCRYPTTYPE).equals("0")) {
					getModel().setValue(KEY_CYPKY, MASKED_KEY);// 脱敏
				}
			}
		} else if (args.getOperateKey().equals("newevent")) {
			// Opens the list of open events, leaving out events already in rows and keeping only
			// enabled ones; the selection comes back in closedCallBack under "kem_event_open".
			ListShowParameter showParameter = ShowFormHelper.createShowListForm("kem_event_open", true);
			DynamicObjectCollection evnts = this.getModel().getEntryEntity(KEY_OPENEVENTSUBDETL);
			if (evnts.size() > 0) {
				List<Object> evntIds = new ArrayList<>();
				for (DynamicObject evnt : evnts) {
					// Rows without an event are skipped so no null id goes into the "not in"
					// filter.
					if(null != evnt.get(KEY_EVENTID)) {
						evntIds.add(evnt.getDynamicObject(KEY_EVENTID).get("Id"));
					}
				}
				showParameter.getListFilterParameter().getQFilters().add(new QFilter("Id", "not in", evntIds));
			}
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("enable", "=", "1"));
			showParameter.setCloseCallBack(new CloseCallBack(this, "kem_event_open"));
			getView().showForm(showParameter);
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		if (evt.getProperty().getName().equals(KEY_EVENTID)) {
			DynamicObjectCollection evnts = this.getModel().getEntryEntity(KEY_OPENEVENTSUBDETL);
            // With no rows there is nothing to exclude, so the picker keeps its default filter.
            if(evnts.size()<=0){
                return;
            }
			ListShowParameter showParameter = (ListShowParameter) evt.getFormShowParameter();
			List<Object> evntIds = new ArrayList<>();
			for (DynamicObject evnt : evnts) {
				if(null != evnt.get(KEY_EVENTID)) {
					evntIds.add(evnt.getDynamicObject(KEY_EVENTID).get("Id"));
				}
			}
			// Every event already on a row is excluded, including the one on the row being edited.
			showParameter.getListFilterParameter().getQFilters().add(new QFilter("Id", "not in", evntIds));
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		// Runs only after the overwrite prompt from click; the callback id tells which key to
		// regenerate.
		if (evt.getCallBackId().equals(KEY_SIGNKY) && evt.getResultValue().equals("Yes")) {
			buildSignKey();
		} else if (evt.getCallBackId().equals(KEY_CYPKY) && evt.getResultValue().equals("Yes")) {
			buildEncrypt();
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		// The subscription records of deleted rows are not removed at once. Their ids are appended
		// to the "delIds" cache entry, stored as a list string such as "[101, 102]" that JSONArray
		// parses back, and doSaveOp or beforeClosed deletes them.
		if (e.getRowIndexs().length > 0) {
			List<Object> delIds = new ArrayList<>();
			for (int row : e.getRowIndexs()) {
				// subid may hold a loaded reference or a bare id, depending on how the row got it,
				// so both forms are turned into a primary key.
				if(getModel().getValue(KEY_SUBID, row) instanceof DynamicObject) {
					delIds.add(((DynamicObject)getModel().getValue(KEY_SUBID, row)).getPkValue());
				}else {
					delIds.add(getModel().getValue(KEY_SUBID, row));
				}
			}
			// 暂存到缓存中，保存或关闭表单时再一起删除
			String queuedJson = getPageCache().get("delIds");
			if (null != queuedJson) {
				List<Object> queuedIds = JSONArray.parseArray(queuedJson, Object.class);
				queuedIds.addAll(delIds);
				getPageCache().put("delIds", queuedIds.toString());
			} else {
				getPageCache().put("delIds", delIds.toString());
			}
		}
	}

	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		super.afterDeleteRow(e);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// Each picked event becomes a new row. The event is set before createSubData because
		// createSubData returns without saving when the row has no event.
		if (evt.getActionId().equals("kem_event_open") && null != evt.getReturnData()) {
			ListSelectedRowCollection collection = (ListSelectedRowCollection) evt.getReturnData();
			for (ListSelectedRow row : collection) {
				int index = getModel().createNewEntryRow(KEY_OPENEVENTSUBDETL);
				getModel().setValue(KEY_EVENTID, row.getPrimaryKeyValue(), index);
				createSubData(getModel().getEntryRowEntity(KEY_OPENEVENTSUBDETL, index));
			}
		}else if(evt.getActionId().equals(BTN_SCRIPT) && null != evt.getReturnData()) {
			// The script form returns a map with "remark" and "script_tag"; any other return value
			// is ignored.
			if(evt.getReturnData() instanceof Map){
				Map<String, Object> map = (Map<String, Object>)evt.getReturnData();
				this.getModel().setValue(KEY_SCRIPT, map.get("remark"));
				this.getModel().setValue(KEY_SCRIPT_TAG, map.get("script_tag"));
			}
		}else if(evt.getActionId().equals(BTN_RESCRIPT) && null != evt.getReturnData()) {
			if(evt.getReturnData() instanceof Map){
				Map<String, Object> map = (Map<String, Object>)evt.getReturnData();
				this.getModel().setValue(KEY_REQUEST_SCRIPT, map.get("remark"));
				this.getModel().setValue(KEY_REQUEST_SCRIPT_TAG, map.get("script_tag"));
			}
		}
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		// Turns off the unsaved-changes prompt, because cleanup happens here instead.
		e.setCheckDataChange(false);
		DynamicObjectCollection evtSubs = getModel().getEntryEntity(KEY_OPENEVENTSUBDETL);
		List<Object> delIds = new ArrayList<>();
		for (DynamicObject evtSub : evtSubs) {
			if(evtSub.get(KEY_SUBID) instanceof DynamicObject) {
				delIds.add(evtSub.getDynamicObject(KEY_SUBID).getPkValue());
			}else {
				delIds.add(evtSub.get(KEY_SUBID));
			}
		}
		// Deletes the records of current rows that were never enabled, that is, rows added but not
		// saved; records already enabled by doSaveOp stay.
		QFilter qFilter = new QFilter("id", "in", delIds);
		qFilter.and(new QFilter("enable", "=", "0"));
		DeleteServiceHelper.delete(FORM_KEM_SUBSCRIBE, qFilter.toArray());
		
		String queuedJson = getPageCache().get("delIds");
		// Row deletions queued by beforeDeleteRow take effect on close as well, whether or not the
		// form was saved.
		if (null != queuedJson) {
			List<Object> queuedIds = JSONArray.parseArray(queuedJson, Object.class);
			QFilter queuedFilter = new QFilter("id", "in", queuedIds);
			DeleteServiceHelper.delete(FORM_KEM_SUBSCRIBE, queuedFilter.toArray());
		}
	}

	private void buildBizObjectData() {
		DynamicObjectCollection collection = this.getModel().getEntryEntity(KEY_OPENEVENTSUBDETL);
		for (DynamicObject evt : collection) {
			DynamicObject event = evt.getDynamicObject(KEY_EVENTID);
			// Copies each row's event business object into the row; a row's seq is 1-based, so seq
			// 3 writes to row index 2.
			this.getModel().setValue("bizobject", event.getDynamicObject("bizobjectid"), evt.getInt("seq") - 1);
		}
	}

	private void doSaveOp(String key) {
		// Collects the subscription ids of all current rows; these are the records to enable and
		// update, not records to delete.
		List<Object> delIds = new ArrayList<>();
		DynamicObjectCollection evtSubs = getModel().getEntryEntity(KEY_OPENEVENTSUBDETL);
		for (DynamicObject evtSub : evtSubs) {
			if(evtSub.get(KEY_SUBID) instanceof DynamicObject) {
				delIds.add(evtSub.getDynamicObject(KEY_SUBID).getPkValue());
			}else {
				delIds.add(evtSub.get(KEY_SUBID));
			}
		}
		// The flags are read once before the loop, so every record is updated even though the
		// first pass removes them from the cache.
		boolean isChangeNm = getPageCache().get("isChangeNm") != null;
		boolean isChangeNa = getPageCache().get("isChangeNa") != null;
		DynamicObject[] datas = BusinessDataServiceHelper.load(FORM_KEM_SUBSCRIBE, "enable" + "," + KEY_NAME + ","
				+ KEY_NUMBER + "," + KEY_EVENTID + "," + KEY_STATUS + "," + KEY_TARGET_ENTRY + "," + KEY_TARGET_ENTRY
				+ "." + KEY_ACTIONNAME + "," + KEY_TARGET_ENTRY + "." + KEY_ACTIONCONFIG_TAG + "," + KEY_ACTIONTYPE + ","
				+ KEY_RETRY, new QFilter("Id", "in", delIds).toArray());
		for (DynamicObject data : datas) {
			data.set("enable", "1");
			if(isChangeNa) {
				getPageCache().remove("isChangeNa");
				data.set(KEY_NAME, this.getModel().getValue(KEY_NAME));
			}
			if(isChangeNm) {
				getPageCache().remove("isChangeNm");
				StringBuilder number = new StringBuilder();
				number.append(this.getModel().getValue(KEY_NUMBER));
				number.append('_');
				// Each record gets a fresh suffix, for example "order_sync_" plus a newly
				// generated id, so numbers stay unique across rows.
				number.append(DBServiceHelper.genStringIds("kem_subscribe", 1)[0]);
				data.set(KEY_NUMBER, number.toString());
			}
			if (key.equals("submit")) {
				data.set(KEY_STATUS, "B");// 提交生效
			}
			data.set(KEY_RETRY, this.getModel().getValue(KEY_RETRY));
			DynamicObjectCollection targets = data.getDynamicObjectCollection(KEY_TARGET_ENTRY);
			// createSubData always leaves exactly one target row, and that row's action type and
			// config are overwritten here.
			DynamicObject target = targets.get(0);
			JSONObject config = new JSONObject();
			if(getModel().getValue("push").equals("1")) {
				// The action type is looked up by number ("webhook" or "script"), and its id goes
				// onto the target.
				DynamicObject type = QueryServiceHelper.queryOne("kem_actiontype", "id", new QFilter("number", "=", "webhook").toArray());
				target.set(KEY_ACTIONTYPE, type.get("Id"));
				config.put(KEY_TARGETTYPE, "webhook");
				config.put("url", this.getModel().getValue(KEY_WEBHOOKURL));
				config.put("targetsys", getModel().getDataEntity().getLocaleString(KEY_WEBHOOKNAME).getLocaleValue());
				config.put(KEY_WEBHOOKURL, this.getModel().getValue(KEY_WEBHOOKURL));
				config.put(KEY_WEBHOOKNAME, getModel().getDataEntity().getLocaleString(KEY_WEBHOOKNAME).getLocaleValue());
				config.put(KEY_SIGNTYPE, this.getModel().getValue(KEY_SIGNTYPE));
				// The config stores the encoded "f" copies of the keys, never the plain or masked
				// text.
				config.put("signsecretkey", this.getModel().getValue("f" + KEY_SIGNKY));
				config.put(KEY_ENCRYPTTYPE, this.getModel().getValue(KEY_ENCRYPTTYPE));
				config.put("encryptsecretkey", this.getModel().getValue("f" + KEY_CYPKY));
				config.put(KEY_REQUEST_SCRIPT, this.getModel().getValue(KEY_REQUEST_SCRIPT_TAG));
				config.put(KEY_REQUEST_SCRIPT + "_remark", this.getModel().getValue(KEY_REQUEST_SCRIPT));
				target.set(KEY_ACTIONNAME, getModel().getDataEntity().getLocaleString(KEY_WEBHOOKNAME).getLocaleValue());
			}else {
				DynamicObject type = QueryServiceHelper.queryOne("kem_actiontype", "id", new QFilter("number", "=", "script").toArray());
				target.set(KEY_ACTIONTYPE, type.get("Id"));
				config.put(KEY_TARGETTYPE, "script");
				Object remark = this.getModel().getValue(KEY_SCRIPT);
				config.put("remark", remark);
				config.put(KEY_SCRIPT, getModel().getValue(KEY_SCRIPT_TAG));
				String actionName = ResManager.loadKDString("脚本服务", "KemParamsBuildUtil_1", ISC_KEM_FORMPLUGIN, new Object[0]);
				target.set(KEY_ACTIONNAME, actionName);
			}
			// The config JSON mirrors the one built in createSubData, so enabled records match
			// what the form currently shows.
			target.set(KEY_ACTIONCONFIG_TAG, config.toJSONString());
		}
		SaveServiceHelper.save(datas);

		// Queued row deletions are carried out after the save, and the cache entry is removed so
		// they are not repeated on close.
		String queuedJson = getPageCache().get("delIds");
		if (null != queuedJson) {
			List<Object> queuedIds = JSONArray.parseArray(queuedJson, Object.class);
			QFilter qFilter = new QFilter("id", "in", queuedIds);
			DeleteServiceHelper.delete(FORM_KEM_SUBSCRIBE, qFilter.toArray());
			getPageCache().remove("delIds");
		}
	}

	private void createSubData(DynamicObject eventSub) {
		IDataModel model = this.getModel();
		DynamicObject subData = null;
		// An existing subid means the record is loaded and rewritten, and no second one is
		// created; subid may be a reference or a bare id.
		if (null != eventSub.get(KEY_SUBID)) {
			Object pk = eventSub.get(KEY_SUBID);
			if (eventSub.get(KEY_SUBID) instanceof DynamicObject) {
				DynamicObject sub = (DynamicObject) eventSub.get(KEY_SUBID);
				pk = sub.get("Id");
			}
			subData = BusinessDataServiceHelper.loadSingle(pk, FORM_KEM_SUBSCRIBE);
		} else {
			subData = BusinessDataServiceHelper.newDynamicObject(FORM_KEM_SUBSCRIBE);
		}
		StringBuilder number = new StringBuilder();
		number.append(model.getValue(KEY_NUMBER));
		// Without an event the row gets no record: the method returns before anything is saved.
		if(null == eventSub.get(KEY_EVENTID)) {
			return;
		}
		number.append('_');
		DynamicObject event = (DynamicObject) eventSub.get(KEY_EVENTID);
		// The number is the header number plus "_" plus one generated id, so several rows under
		// one header still get distinct numbers.
		number.append(DBServiceHelper.genStringIds("kem_subscribe", 1)[0]);
		subData.set(KEY_NUMBER, number);
		subData.set(KEY_NAME, model.getValue(KEY_NAME));
		subData.set(KEY_DESC, model.getValue(KEY_DESC));
		subData.set(KEY_RETRY, model.getValue(KEY_RETRY));
		subData.set(KEY_TRIGGERTYPE, "1");//event 触发
		subData.set(KEY_EVENTID, event);
		subData.set(KEY_EDA_SOURCE, event.get("datasourceid.id"));
		subData.set("targetappname", getModel().getDataEntity().getLocaleString(KEY_WEBHOOKNAME).getLocaleValue());
		// Status "A" with enable "0" marks a temporary record. doSaveOp sets enable to "1"; if
		// that never happens, beforeClosed deletes it.
		subData.set(KEY_STATUS, "A");
		subData.set("enable", "0");
		subData.set(KEY_CREATOR, model.getValue(KEY_CREATOR));
		subData.set(KEY_ISVID, model.getValue(KEY_ISVID));
		subData.set("version", 1);
		// The data source is the isc_data_source numbered KemOpenEvt, and its id becomes
		// eventdatasourceid on every record.
		DynamicObject dataSource = QueryServiceHelper.queryOne("isc_data_source", "Id", new QFilter("number", "=", KEMOPENEVT).toArray());
		subData.set("eventdatasourceid", dataSource.get("Id"));
		subData.set("srcsubtype", "1");
		// srcsubtype "1" and srcsubid tie the subscription back to this form's data.
		subData.set("srcsubid", getModel().getDataEntity().getPkValue());

		DynamicObjectCollection targets = subData.getDynamicObjectCollection(KEY_TARGET_ENTRY);
		// The entry is cleared first so a reloaded record ends up with exactly one target.
		targets.clear();
		DynamicObject target = new DynamicObject(targets.getDynamicObjectType());
		JSONObject data = new JSONObject();
		if(getModel().getValue("push").equals("1")) {
			DynamicObject type = QueryServiceHelper.queryOne("kem_actiontype", "id", new QFilter("number", "=", "webhook").toArray());
			target.set(KEY_ACTIONTYPE, type.get("Id"));
			data.put("targetType", "webhook");
			data.put("url", model.getValue(KEY_WEBHOOKURL));
			data.put("targetsys", getModel().getDataEntity().getLocaleString(KEY_WEBHOOKNAME).getLocaleValue());
			data.put(KEY_WEBHOOKURL, model.getValue(KEY_WEBHOOKURL));
			data.put(KEY_WEBHOOKNAME, getModel().getDataEntity().getLocaleString(KEY_WEBHOOKNAME).getLocaleValue());
			data.put(KEY_SIGNTYPE, model.getValue(KEY_SIGNTYPE));
			data.put("signsecretkey", model.getValue("f" + KEY_SIGNKY));
			data.put(KEY_ENCRYPTTYPE, model.getValue(KEY_ENCRYPTTYPE));
			data.put("encryptsecretkey", model.getValue("f" + KEY_CYPKY));
			data.put(KEY_REQUEST_SCRIPT, this.getModel().getValue(KEY_REQUEST_SCRIPT_TAG));
			data.put(KEY_REQUEST_SCRIPT + "_remark", this.getModel().getValue(KEY_REQUEST_SCRIPT));
			target.set(KEY_ACTIONNAME, getModel().getDataEntity().getLocaleString(KEY_WEBHOOKNAME).getLocaleValue());
		}else {
			DynamicObject type = QueryServiceHelper.queryOne("kem_actiontype", "id", new QFilter("number", "=", "script").toArray());
			target.set(KEY_ACTIONTYPE, type.get("Id"));
			data.put("targetType", "script");
			Object remark = this.getModel().getValue(KEY_SCRIPT);
			data.put("remark", remark);
			data.put(KEY_SCRIPT, getModel().getValue(KEY_SCRIPT_TAG));
			String actionName = ResManager.loadKDString("脚本服务", "KemParamsBuildUtil_1", ISC_KEM_FORMPLUGIN, new Object[0]);
			target.set(KEY_ACTIONNAME, actionName);
		}
		target.set(KEY_ACTIONCONFIG_TAG, data.toJSONString());
		targets.add(target);
		// 保存临时订阅（未启用）
		Object[] success = SaveServiceHelper.save(new DynamicObject[] { subData });
		if(success.length > 0) {
			DynamicObject result = (DynamicObject)success[0];
			eventSub.set(KEY_SUBID, result.get("Id"));
			getModel().setValue(KEY_SUBID, result.get("Id"), eventSub.getInt("seq") - 1);
			//保存订阅数据后，清除事件缓存
			KemEventFactory.getEventService().clearCache();
		}else {
			this.getView().showMessage("fail");
		}
	}

	/**
	 * Stores the Id of each row's subscription record in the "subids" page cache entry as a
	 * comma-joined string; rows without a subid are skipped.
	 */
	private void cacheSubId() {
		List<String> ids = new ArrayList<>();
		DynamicObjectCollection evtSubs = getModel().getEntryEntity(KEY_OPENEVENTSUBDETL);
		if (evtSubs.size() <= 0) {
			return;
		}
		for (DynamicObject evtSub : evtSubs) {
			if (null != evtSub.get(KEY_SUBID)) {
				ids.add(evtSub.getDynamicObject(KEY_SUBID).getString(ID));
			}
		}
		if (ids.size() > 0) {
			getPageCache().put("subids", String.join(",", ids));
		}
	}

	private boolean checkUrl() {
		Pattern pat = Pattern.compile(URLPATTERN);
		// Surrounding spaces are trimmed before the whole value is matched against URLPATTERN.
		Matcher mat = pat.matcher(this.getModel().getValue(KEY_WEBHOOKURL).toString().trim());
		return mat.matches();
	}

	private boolean checkSignKey() {
		String key = getModel().getValue(KEY_SIGNKY).toString();
		// An empty key or the mask counts as valid: the mask means the stored key is unchanged.
		// Otherwise the key needs 16 to 50 characters from at least two classes (letters, digits,
		// others). "abcdefghijklmnop" fails, and "abcdefghijklmno1" passes.
		if(StringUtil.isNotEmpty(key) && !key.equals(MASKED_KEY)) {
			Pattern pat = Pattern.compile(SIGNPATTERN);
			Matcher mat = pat.matcher(this.getModel().getValue(KEY_SIGNKY).toString().trim());
			boolean match = mat.matches();
			if(!match) {
				this.getView().showTipNotification(
						ResManager.loadKDString("签名key要求：16-50个字符，需包含大小写字母、数字或特殊字符中的至少两类。", "KemOpenSubBasePlugin_8", ISC_KEM_FORMPLUGIN, new Object[0]));
			}
			return match;
		}
		return true;
	}

	private boolean checkEncrypt() {
		String key = getModel().getValue(KEY_CYPKY).toString();
		// validBase64Key reports a bad key by throwing; its message becomes the tip, and true
		// tells beforeDoOperation to cancel.
		if(StringUtil.isNotEmpty(key) && !key.equals(MASKED_KEY)) {
			try {
				String type = this.getModel().getValue(KEY_ENCRYPTTYPE).toString();
				int lens = Integer.parseInt(getModel().getValue(KEY_ENCRYPTLENS).toString());
				KemEncryptType.getEncryptType(type).validBase64Key(key, lens);
			} catch (Exception e) {
				this.getView().showTipNotification(e.getMessage());
				return true;
			}
		}
		return false;
	}

	private boolean checkIsLocalIsv(BeforeDoOperationEventArgs args) {
		String isvid = ISVServiceHelper.getISVInfo().getId();
		// Returns true, after cancelling, when the data's developer id differs from the current
		// one.
		if (!getModel().getValue(KEY_ISVID).equals(isvid)) {
			this.getView().showTipNotification(ResManager.loadKDString("非本开发商的数据不允许修改，请复制创建新的数据进行修改。",
					"KemOpenSubBasePlugin_5", ISC_KEM_FORMPLUGIN, new Object[0]));
			args.setCancel(true);
			return true;
		}
		return false;
	}

	/**
	 * Generates a key for the selected sign type; setting it fires propertyChanged, which encodes
	 * it into the "f" field.
	 */
	private void buildSignKey() {
		String type = getModel().getValue(KEY_SIGNTYPE).toString();
		String key = KemSignType.getSignType(type).getKey();
		getModel().setValue(KEY_SIGNKY, key);
	}

	private void buildEncrypt() {
		String type = getModel().getValue(KEY_ENCRYPTTYPE).toString();
		// The key is generated for the selected type and length, so the length field must hold a
		// number; propertyChanged and afterBindData fill its options.
		int lens = Integer.parseInt(getModel().getValue(KEY_ENCRYPTLENS).toString());
		String key = KemEncryptType.getEncryptType(type).getKey(lens);
		getModel().setValue(KEY_CYPKY, key);
	}

	private void encodeKey(String key) {
		if (!ObjectUtil.isEmpty(getModel().getValue(key))) {
			String originalText = getModel().getValue(key).toString();
			// The mask is never encoded, so masking a field after save leaves the encoded copy
			// alone. The plain key is also kept in the page cache under the field key.
			if (!originalText.equals(MASKED_KEY)) {
				String enString = KemSignEncryptHelper.encode(originalText);
				getModel().setValue('f' + key, enString);

				getPageCache().put(key, originalText);
			}
		}
	}

	private void loadKey(String key) {
		// The plain field gets the mask only when an encoded key exists; otherwise it is left as
		// loaded.
		if (!ObjectUtil.isEmpty(getModel().getValue('f' + key))) {
			getModel().setValue(key, MASKED_KEY);
		}
	}

	private List<ComboItem> buildMulComb() {
		List<ComboItem> tempList = new ArrayList<ComboItem>(10);
		// Type "0" (no encryption) gets no options. Otherwise each length the type supports
		// becomes an option whose caption and value are the same string, e.g. 128 and 256 become
		// "128" and "256". If lookup fails, the caller gets whatever was built, possibly nothing,
		// and propertyChanged then leaves the length empty.
		if (!getModel().getValue(KEY_ENCRYPTTYPE).equals("0")) {
			try {
				KemEncryptType type = KemEncryptType.getEncryptType(D.s(getModel().getValue(KEY_ENCRYPTTYPE)));
				for (int len : type.lens()) {
					ComboItem comboItem = new ComboItem();
					comboItem.setCaption(new LocaleString(len + ""));
					comboItem.setValue(len + "");
					tempList.add(comboItem);
				}
				ComboEdit edit = this.getControl(KEY_ENCRYPTLENS);
				edit.setComboItems(tempList);
			} catch (Exception e) {
			}
		}
		return tempList;
	}
}
