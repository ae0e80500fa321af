/*
 * Drives a guide dialog that lists the kinds of event a user can create and, on confirmation,
 * opens the matching event form in a new main tab of the parent view. The "apptype" custom
 * parameter shapes the whole flow: preOpenForm narrows the dialog for "other", afterCreateNewData
 * fills the entry grid with two or three rows, afterBindData preselects the first row, and click
 * reads the "type" value of the current row to choose the target form and its parameters. The
 * tree_parent_id parameter received by this dialog is forwarded unchanged to the form it opens.
 */
package kd.isc.kem.form.plugin.event;

import java.util.EventObject;

import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.kem.form.plugin.home.util.KemCardUtil;

public class KemEventGuideFormPlugin extends AbstractFormPlugin {
	private static final String BTN_OK = "btnok";
	private static final String KEY_TITLE = "title";
	private static final String KEY_PICTURE = "picturefield";
	private static final String KEY_TYPE = "type";
	private static final String KEY_DES = "des";
	private static final String KEY_EVNT_TYPE = "eventtype";
	private static final String KEY_ENTRYENTITY = "entryentity";

	private static final String FORM_KEM_EVENT = "kem_event";

	private static final String TREE_PARENT_ID = "tree_parent_id";

	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

	@Override
	public void preOpenForm(PreOpenFormEventArgs e) {
		super.preOpenForm(e);
		// 获取参数
		Object apptype = e.getFormShowParameter().getCustomParam("apptype");
		// 第三方系统宽度特殊处理
		if (null != apptype && apptype.equals("other")) {
			StyleCss styleCss = new StyleCss();
			// Width is given as a string of digits; only the "other" case overrides the open
			// style, so every other apptype, including none, keeps the configured width.
			styleCss.setWidth("560");
			e.getFormShowParameter().getOpenStyle().setInlineStyleCss(styleCss);
		}

	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Without this registration the click handler below never fires for the confirm button.
		this.addClickListeners(BTN_OK);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 获取参数
		Object apptype = this.getView().getFormShowParameter().getCustomParam("apptype");
		// index is the next row to fill: it stays 0 normally, but the Webhook row takes row 0 for
		// "other" and bumps it to 1, so the two shared rows land on 1 and 2 there and on 0 and 1
		// otherwise.
		int index = 0;
		// 创建第三方系统默认分录
		if (null != apptype && apptype.equals("other")) {
			// 动态创建3行分录
			this.getModel().batchCreateNewEntryRow("entryentity", 3);
			this.getModel().setValue(KEY_PICTURE, KemCardUtil.buildPictureUrl("evt_47"), index);
			this.getModel().setValue(KEY_TITLE, "Webhook", index);
			this.getModel().setValue(KEY_DES,
					ResManager.loadKDString("其他第三方系统一般通过Webhook方式触发事件", "KemEventGuideFormPlugin_2", KemEventGuideFormPlugin.ISC_KEM_FORMPLUGIN, new Object[0]),
					index);
			// Type 2 marks the Webhook row; the type value is what click later passes on as the
			// eventtype parameter.
			this.getModel().setValue(KEY_TYPE, 2, index);
			index++;

		} else {// 创建正常默认分录 动态创建2行分录
			// Two rows only, holding the operation event at 0 and the custom event at 1.
			this.getModel().batchCreateNewEntryRow("entryentity", 2);
		}
		// 公共部分分录 操作事件，自定义事件
		// 操作事件
		this.getModel().setValue(KEY_PICTURE, KemCardUtil.buildPictureUrl("evt_35"), index);
		// Type 5 identifies the operation event row.
		this.getModel().setValue(KEY_TYPE, 5, index);
		this.getModel().setValue(KEY_TITLE,
				ResManager.loadKDString("操作事件", "KemEventGuideFormPlugin_7", KemEventGuideFormPlugin.ISC_KEM_FORMPLUGIN, new Object[0]),
				index);
		this.getModel().setValue(KEY_DES,
				ResManager.loadKDString("对苍穹平台和EAS可直接监听到实体操作事件", "KemEventGuideFormPlugin_8", KemEventGuideFormPlugin.ISC_KEM_FORMPLUGIN, new Object[0]),
				index);
		index++;
		// 自定义事件
		this.getModel().setValue(KEY_PICTURE, KemCardUtil.buildPictureUrl("evt_43"), index);
		this.getModel().setValue(KEY_TITLE,
				ResManager.loadKDString("自定义事件", "KemEventGuideFormPlugin_0", KemEventGuideFormPlugin.ISC_KEM_FORMPLUGIN, new Object[0]),
				index);
		this.getModel().setValue(KEY_DES,
				ResManager.loadKDString("监听平台应用程序中触发的自定义事件", "KemEventGuideFormPlugin_9", KemEventGuideFormPlugin.ISC_KEM_FORMPLUGIN, new Object[0]),
				index);
		// Type 1 is the value click compares against to tag a custom event for the open-platform
		// form.
		this.getModel().setValue(KEY_TYPE, 1, index);
		index++;

	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Selecting row 0 after binding gives click a current row even when the user confirms
		// without picking one; that row is Webhook for "other" and the operation event otherwise.
		EntryGrid grid = this.getControl(KEY_ENTRYENTITY);
		// 选中默认行
		grid.selectRows(new int[] { 0 }, 0);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		// 判断当前按钮
		if (control.getKey().equals(BTN_OK)) {
			// 获取参数
			Object apptype = this.getView().getFormShowParameter().getCustomParam("apptype");
			// 获取分录行
			int rowIndex = this.getModel().getEntryCurrentRowIndex(KEY_ENTRYENTITY);
			// 初始化参数
			BaseShowParameter showParameter = new BaseShowParameter();
			// 选择分类
			if (null != apptype && apptype.equals("open")) {
				// For apptype "open" the open-platform event form is used, and a row whose type
				// prints as "1" also gets addType=cus so that form knows a custom event is being
				// added.
				showParameter.setFormId("kem_event_open");
				if (this.getModel().getValue(KEY_TYPE, rowIndex).toString().equals("1")) {
					showParameter.setCustomParam("addType", "cus");// 自定义事件
				}
			} else {
				// Any apptype other than "open", including none and "other", goes to the standard
				// event form without addType.
				showParameter.setFormId(FORM_KEM_EVENT);
			}
			// 打开方式
			showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// 参数
			showParameter.setCustomParam(KEY_EVNT_TYPE, this.getModel().getValue(KEY_TYPE, rowIndex));

			// Passes on the parent tree node id this dialog was opened with, so the new event can
			// be placed under the category chosen in the list.
			showParameter.setCustomParam(TREE_PARENT_ID,
					this.getView().getFormShowParameter().getCustomParam(TREE_PARENT_ID));

			// The form is shown on the parent view rather than on this dialog; sendFormAction then
			// sends the parent's queued actions, including this showForm, before the dialog
			// closes.
			this.getView().getParentView().showForm(showParameter);
			// 刷新列表
			this.getView().sendFormAction(this.getView().getParentView());
			// 关闭当前窗口
			this.getView().close();

		}
	}

}
