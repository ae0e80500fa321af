/*
 * Backs a script-editing dialog. Its custom param `type` picks which help label shows and which
 * script type the snippet tree is built for. Saved script and remark come from `actionconfig_tag`.
 * The saved script is kept in the page cache, which `treeNodeClick` passes to `KemScriptTreeUtil`
 * along with the clicked node. Pressing `btnok` copies the editor text into `script_tag` and
 * `script`, returns it with `remark` to the parent and closes the dialog. This happens only for a
 * fixed set of parent forms.
 */
package kd.isc.kem.form.plugin.sub.target;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.form.util.KemScriptTreeUtil;

public class KemSubTargetScriptFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener {
	
	private static final String KEY_SCRIPT_TREE = "script_tree";
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = this.getControl(KEY_SCRIPT_TREE);
		treeView.addTreeNodeClickListener(this);
		
		this.addClickListeners("btnok");
	}
	
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// 判断是否从目标下的某条数据进入，日志详情页面也和订阅详情页面查看交互等同
		if(null != this.getView().getParentView() ) {
			String parentEntityId = this.getView().getParentView().getEntityId();
			// Under a subscription or log detail view, the editor is disabled and the confirm
			// button hidden.
			if((parentEntityId.equals("kem_subscribe_inh") || parentEntityId.equals("kem_log_detail"))) {
				this.getView().setEnable(false, "flexpanelap");
				this.getView().setVisible(false, "btnok","flexpanelap4");
			}
			
			// A script opened from an API or SF model that itself sits under a subscription or log
			// detail view is also shown read-only.
			if((parentEntityId.equals("kem_target_api_model") || parentEntityId.equals("kem_target_sf_model")) && null != this.getView().getParentView().getParentView() && (this.getView().getParentView().getParentView().getEntityId().equals("kem_subscribe_inh") || this.getView().getParentView().getParentView().getEntityId().equals("kem_subscribe") || this.getView().getParentView().getParentView().getEntityId().equals("kem_log_detail"))) {
				this.getView().setEnable(false, "contentpanel");
				this.getView().setVisible(false, "btnok","flexpanelap4");
			}
		}
		
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		
		// Each recognised `type` shows exactly one help label and hides the other five. The match
		// types share `labmatch`.
		if(null != showParameter.getCustomParam("type")) {
			Object type = showParameter.getCustomParam("type");
			if ("btn_script_d".equals(type)) {
				this.getView().setVisible(true, "labdy");
				this.getView().setVisible(false, "labscr","labsf","labmatch","labopen","labopenre");
			} else if ("btn_script_p".equals(type)) {
				this.getView().setVisible(false, "labdy","labsf","labmatch","labopen","labopenre");
				this.getView().setVisible(true, "labscr");
			} else if ("btn_script_sf".equals(type)) {
				this.getView().setVisible(true, "labsf");
				this.getView().setVisible(false, "labscr","labdy","labmatch","labopen","labopenre");
			}else if ("btn_script_open".equals(type)) {
				this.getView().setVisible(true, "labopen");
				this.getView().setVisible(false, "labscr","labdy","labmatch","labsf","labopenre");
			}else if ("btn_rescript_open".equals(type)) {
				this.getView().setVisible(true, "labopenre");
				this.getView().setVisible(false, "labscr","labdy","labmatch","labsf","labopen");
			}else if ("btn_script_match".equals(type) || "btn_script_match1".equals(type)) {
				this.getView().setVisible(true, "labmatch");
				this.getView().setVisible(false, "labscr","labdy","labsf","labopen","labopenre");
				// btn_script_match1 时只读
				if("btn_script_match1".equals(type)) {
					this.getView().setEnable(false, "flexpanelap");
					this.getView().setVisible(false, "btnok","flexpanelap4");
				}
			}
			// 判断是否传入脚本
			if(null != showParameter.getCustomParam("script")) {
				CodeEdit edit = this.getControl("codeeditap");
				edit.setText((String)showParameter.getCustomParam("script"));
			}
			
		}
		// 未传operatepanel1时隐藏该面板
		if(null == showParameter.getCustomParam("operatepanel1")) {
			this.getView().setVisible(false, "operatepanel1");
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		
		FormShowParameter showParameter = this.getView().getFormShowParameter();
		// 给控件回显之前保存的内容
		if(null != showParameter.getCustomParam("remark")) {
			// `remark` from the params is set first, and a saved config below overwrites it.
			this.getModel().setValue("remark", showParameter.getCustomParam("remark").toString());
		}
		
		Map<String, Object> actionData = showParameter.getCustomParams();
		if(null != actionData) {
			Object config = actionData.get("actionconfig_tag");
			if (!ObjectUtils.isEmpty(config)) {
				JSONObject data = JSONObject.parseObject(config.toString());
				this.getModel().setValue("remark", data.get("remark"));
				CodeEdit edit = this.getControl("codeeditap");
				edit.setText( data.getString("script"));
				// The page cache keeps the saved script so later tree-node clicks can use it.
				this.getPageCache().put("script", data.getString("script"));
				this.getModel().setValue("script", data.getString("script"));
				this.getModel().setValue("script_tag", data.getString("script"));
			}
		}
		// Without an `eventid` param, the tree is built with event id 0.
		Long id = 0l;
		if(showParameter.getCustomParam("eventid") != null) {
			id = Long.parseLong(showParameter.getCustomParam("eventid").toString());
		}
		
		TreeView treeView = this.getControl(KEY_SCRIPT_TREE);
		KemScriptTreeUtil.buildScriptTree(treeView,scriptType() ,id);
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		if(control.getKey().equals("btnok")) {
			String parentFormId = this.getView().getParentView().getEntityId();
			// For any other parent form, the click does nothing and the dialog stays open.
			if(parentFormId.equals("kem_target_sf_model") || parentFormId.equals("kem_target_api_model") || parentFormId.equals("kem_subscribe") || parentFormId.equals("kem_target_table") || parentFormId.equals("kem_sub_open")) {
				CodeEdit edit = this.getControl("codeeditap");
				// Both fields take the editor's current text, so edits made after loading are
				// returned.
				this.getModel().setValue("script_tag",edit.getText() );
				this.getModel().setValue("script",edit.getText());
				Map<String, Object> data = new HashMap<>();
				data.put("script_tag", this.getModel().getValue("script_tag"));
				data.put("remark", this.getModel().getValue("remark"));
				this.getView().returnDataToParent(data);
				this.getView().close();
			}
		}
		
	}
	
	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		TreeNodeClickListener.super.treeNodeClick(evt);
		// The snippet is placed into the editor using the same script type the tree was built
		// with.
		KemScriptTreeUtil.nodeForCodeEdit(this.getControl("codeeditap"), evt.getNodeId(), this.scriptType(), this.getPageCache().get("script"));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
	}
	
	/**
	 * Maps `type` to the script type used by the tree utility. For example, `btn_script_p` gives
	 * 2, `btn_script_d` gives 3, `btn_script_sf` gives 4 and `btn_rescript_open` gives 5. An empty
	 * type, `btn_script_open`, the match types and any unknown value give 1.
	 */
	private int scriptType() {
		Object type = this.getView().getFormShowParameter().getCustomParam("type");
		if(ObjectUtil.isEmpty(type)) {
			return 1;
		}
		
		if(type.equals("btn_script_p")) {
			return 2;
		}
		
		if(type.equals("btn_script_d")) {
			return 3;
		}
		
		if(type.equals("btn_script_sf")) {
			return 4;
		}
		
		if(type.equals("btn_script_open")) {
			return 1;
		}
		
		if(type.equals("btn_rescript_open")) {
			return 5;
		}
		
		return 1;
	}
}
