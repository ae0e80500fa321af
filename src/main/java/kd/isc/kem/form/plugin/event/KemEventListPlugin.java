/*
 * Manages the event list shown beside an event category tree, guarding category and event actions
 * and steering new and existing events to the right form. initialize can restrict the tree to one
 * data source number passed as the "number" custom parameter, and beforeBindData then simulates a
 * click on the first child once per page using the page cache flag "new". Category buttons are
 * vetoed in beforeClick by level, root status and the KemOpenEvt data source. beforeShowBill sends
 * new events through the guide form with an apptype and switches KemOpenEvt events to the open
 * form. Changing the category takes two steps: afterDoOperation opens a category picker, and
 * closedCallBack writes the picked category onto the selected events.
 */
package kd.isc.kem.form.plugin.event;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.kem.common.exception.KemException;
import kd.isc.kem.common.util.StringUtil;
import kd.isc.kem.core.event.KemEventFactory;
import kd.isc.kem.form.util.FormOpener;

public class KemEventListPlugin extends AbstractTreeListPlugin {
	private static final String BTN_NEW = "btnnew";
	private static final String BTN_DEL = "btndel";
	private static final String BTN_EDIT = "btnedit";

	/**
	 * Data source number that marks provider events; events and categories under it are routed to
	 * kem_event_open and blocked from category edits and moves.
	 */
	private static final String KEM_OPEN_EVT = "KemOpenEvt";

	// 操作
	private static final String TBL_CHANGEGROUP = "changegroup";
	// 主键字段
	private static final String ID = "Id";

	// 字段
	private static final String KEY_NUMBER = "number";
	// 分类层级
	private static final String KEY_LEVEL = "level";
	/**
	 * Page cache key recording that the first-child click has been simulated, so later binds of
	 * the same page do not repeat it.
	 */
	private static final String KEY_NEW = "new";

	private static final String KEY_GROUP = "group";
	// 事件分类
	private static final String FORM_KEM_EVENTGROUP = "kem_eventgroup";
	// 新增事件向导
	private static final String FORM_KEM_EVENTGUIDE = "kem_eventguide";
	// 事件
	private static final String FORM_KEM_EVENT = "kem_event";

	// 服务商事件
	private static final String FORM_KEM_EVENT_OPEN = "kem_event_open";

	private static final String TREE_PARENT_ID = "tree_parent_id";

	private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
	// 灰度
	private static final String FEATURE_NUMBER = "KEM";

	@Override
	public void initialize() {
		super.initialize();
		// 获取参数
		ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
		// 获取树列表控制
		TreeView treeView = this.getTreeListView().getTreeView();
		// 第三方查看特殊处理
		if (null != showParameter.getCustomParam(KEY_NUMBER)) {
			// 获取第三方事件分类
			String groupNumber = (String) showParameter.getCustomParam(KEY_NUMBER);
			// 不显示根节点
			treeView.setRootVisible(false);
			// 转换过滤条件
			QFilter filter = new QFilter("datasourceid.number", "=", groupNumber);
			// The filter limits the tree to categories of that data source, and with the root
			// hidden those categories show as top-level nodes.
			this.getTreeModel().getTreeFilter().add(filter);
		}
		// 设置lisModel查询排序
		try {
			((TreeListModel) this.getTreeModel()).getQueryParas().put("order", "id asc");
		} catch (KemException e) {
		}

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		try {
			// Throws when the KEM feature is not licensed; the error is shown as a tip and the
			// feature application form is opened, but the list still loads.
			GrayFeatureUtil.checkLicenseState(FEATURE_NUMBER);
		} catch (IscBizException ex) {
			getView().showTipNotification(ex.getLocalizedMessage());
			GrayFeatureUtil.showApplyFormWhenNoLicense(this, FEATURE_NUMBER,
					ResManager.loadKDString("事件网格", "KemEventListPlugin_10",
							KemEventListPlugin.ISC_KEM_FORMPLUGIN, new Object[0]),
					ResManager.loadKDString("事件网格灰度特性申请", "KemEventListPlugin_11",
							KemEventListPlugin.ISC_KEM_FORMPLUGIN, new Object[0]));
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These three buttons must be registered here for beforeClick to see them.
		this.addClickListeners(BTN_NEW, BTN_DEL, BTN_EDIT);
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// 获取参数
		ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();

		// 获取树列表控制
		TreeView treeView = this.getTreeListView().getTreeView();
		// 第三方查看默认选中第一个节点
		if (!showParameter.getFormId().equals("kem_event_doc")
				&& null != showParameter.getCustomParam(KEY_NUMBER)) {
			// 获取根目录
			TreeNode root = this.getTreeModel().getRoot();
			// 判断是否初始化
			if (null == this.getPageCache().get(KEY_NEW)) {
				// Set before the simulated click, so any later beforeBindData on this page skips
				// it.
				this.getPageCache().put(KEY_NEW, "1");
				// 存在子节点
				if (null != root.getChildren() && root.getChildren().size() > 0) {
					// 事件模拟点击
					treeView.treeNodeClick(root.getId(), root.getChildren().get(0).getId());
				}
			}
		}
		// 取消展示根目录
		if (showParameter.getFormId().equals("kem_event_doc")) {
			// The doc form always hides the root, while the first-child click above is skipped for
			// it.
			treeView.setRootVisible(false);
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// 判断操作标识
		if (TBL_CHANGEGROUP.equals(evt.getActionId()) && null != evt.getReturnData()) {
			// 获取返回值
			ListSelectedRowCollection collection = (ListSelectedRowCollection) evt.getReturnData();
			// 获取listview
			ListView view = (ListView) this.getView();
			// 初始化选中行ID列表
			List<Object> ids = new ArrayList<>();
			// 添加选中行ID
			for (ListSelectedRow row : view.getSelectedRows()) {
				// Collects the primary keys of all rows selected in the list, which become the
				// events that are moved.
				ids.add(row.getPrimaryKeyValue());
			}
			// 根据ID查询对应的事件
			DynamicObject[] events = BusinessDataServiceHelper.load(FORM_KEM_EVENT, "Id,group",
					new QFilter(ID, "in", ids).toArray());
			// 批量注入树节点分类
			for (DynamicObject event : events) {
				// Every selected event gets the first returned row's key as its group; the picker
				// is created without multi-select, so a single row is expected.
				event.set(KEY_GROUP, collection.get(0).getPrimaryKeyValue());
			}
			// 保存事件
			SaveServiceHelper.save(events);
		}
		// 刷新事件分类树
		this.getTreeListView().refresh();
	}

	@Override
	public void beforeClick(BeforeClickEvent evt) {
		super.beforeClick(evt);
		// 获取目前点击的控件
		Control control = (Control) evt.getSource();
		// 获取当前树节点ID
		Object nodeId = this.getTreeModel().getCurrentNodeId();
		// 获取当前key
		String key = control.getKey();
		// 判断当前点击的按钮
		if (key.equals(BTN_NEW)) {
			// 有分类，不是根目录
			if (!nodeId.equals(this.getTreeModel().getRoot().getId())) {
				// 根据id获取分类相关的详细信息
				DynamicObject group = QueryServiceHelper.queryOne(FORM_KEM_EVENTGROUP, "Id,level,datasourceid.number",
						new QFilter(ID, "=", Long.valueOf((String) this.getTreeModel().getCurrentNodeId())).toArray());
				// 限制分类树形结构
				if (group.getInt(KEY_LEVEL) >= 3) {
					// 弹窗提示语
					this.getView().showTipNotification(ResManager.loadKDString("事件分类树形结构最多不能超过4层",
							"KemEventListPlugin_0", KemEventListPlugin.ISC_KEM_FORMPLUGIN, new Object[0]));
					// A category at level 3 or deeper cannot get a child: level 2 passes, while
					// level 3 is cancelled.
					evt.setCancel(true);
				}
				// 服务商分类下不允许新增分类
				if (KEM_OPEN_EVT.equals(group.getString("datasourceid.number"))) {
					// This check runs independently of the level check, so a KemOpenEvt category
					// at level 3 shows both notices.
					this.getView()
							.showTipNotification(ResManager.loadKDString("当前苍穹分类下不允许新增和修改分类。",
									"KemEventListPlugin_8", KemEventListPlugin.ISC_KEM_FORMPLUGIN,
									new Object[0]));
					// 取消创建
					evt.setCancel(true);
				}
			}

		} else if (key.equals(BTN_DEL) || key.equals(BTN_EDIT)) {
			if (!nodeId.equals(this.getTreeModel().getRoot().getId())) {// 不是根目录
				// 根据id获取分类相关的详细信息
				DynamicObject group = QueryServiceHelper.queryOne(FORM_KEM_EVENTGROUP, "parent,datasourceid.number",
						new QFilter(ID, "=", Long.valueOf(nodeId.toString())).toArray());
				// A parent that is null or 0 marks a first-level category directly under the root,
				// which is treated like the root for edit and delete.
				if (group.get("parent") == null || group.get("parent").equals(0L)) {// 判断是否有上级
					// 事件源下没有事件时允许删除
					if (key.equals(BTN_DEL)) {
						// Deleting a first-level category is allowed only when no event exists for
						// its data source number; returning here leaves the click uncancelled.
						if (!QueryServiceHelper.exists(FORM_KEM_EVENT,
								new QFilter("datasourceid.number", "=", group.getString("datasourceid.number"))
										.toArray())) {
							return;
						}
					}
					// 根目录不允许删除或修改
					this.getView().showTipNotification(ResManager.loadKDString("根目录不允许删除和修改。",
							"KemEventListPlugin_3", KemEventListPlugin.ISC_KEM_FORMPLUGIN, new Object[0]));
					// 取消按钮
					evt.setCancel(true);
				} else {// 不是第一级的目录

					// 当前是第三方服务商分类不允许编辑
					if (key.equals(BTN_EDIT) && KEM_OPEN_EVT.equals(group.getString("datasourceid.number"))) {
						// Below the first level, deletion is never refused here, and editing is
						// refused only for KemOpenEvt categories.
						this.getView()
								.showTipNotification(ResManager.loadKDString("当前苍穹分类下不允许新增和修改分类。",
										"KemEventListPlugin_8", KemEventListPlugin.ISC_KEM_FORMPLUGIN,
										new Object[0]));
						// 取消创建
						evt.setCancel(true);
					}
				}

			} else {// 是根目录
					// 根目录不允许删除或修改
				this.getView().showTipNotification(ResManager.loadKDString("根目录不允许删除和修改。",
						"KemEventListPlugin_3", KemEventListPlugin.ISC_KEM_FORMPLUGIN, new Object[0]));
				// 取消按钮
				evt.setCancel(true);
			}
		}
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		super.beforeShowBill(e);
		// 新增事件
		if (e.getParameter().getPkId() == null) {
			/*
			 * 第三方事件特殊处理
			 * 
			 */
			Object number = this.getView().getFormShowParameter().getCustomParam(KEY_NUMBER);
			// For a list opened with number KemOpenEvt, every check below is skipped and nothing
			// here cancels the default new-event form.
			if (null == number || !number.equals(KEM_OPEN_EVT)) {
				// 根目录下不允许新增
				if (this.getTreeModel().getCurrentNodeId().equals(this.getTreeModel().getRoot().getId())) {
					// Events need a category, so a new event on the root node is cancelled.
					e.setCancel(true);
					this.getView()
							.showTipNotification(ResManager.loadKDString("根目录下不支持新增事件，请选择子目录再操作。",
									"KemEventListPlugin_4", KemEventListPlugin.ISC_KEM_FORMPLUGIN, new Object[0]));
					return;
				}

				// 传入参数
				Map<String, Object> params = new HashMap<>();
				// Copies tree_parent_id from the bill's show parameter so the guide can forward it
				// to the event form it opens.
				params.put(TREE_PARENT_ID,
						e.getParameter().getCustomParam(TREE_PARENT_ID));
				// 判断当前是否服务商
				DynamicObject group = QueryServiceHelper.queryOne(FORM_KEM_EVENTGROUP, "Id,datasourceid.number",
						new QFilter(ID, "=", Long.valueOf((String) this.getTreeModel().getCurrentNodeId())).toArray());

				// 服务商事件分类
				if (null != group.get("datasourceid.number")
						&& group.get("datasourceid.number").equals(KEM_OPEN_EVT)) {
					// Provider categories open the guide with apptype open, where a row of type 1
					// leads to the custom-event variant of kem_event_open.
					if (e.getParameter().getPkId() == null) {// 判断当前是否有ID
						e.setCancel(true);
						// 注入参数
						params.put("apptype", "open");
						// 弹出窗口
						FormOpener.showForm(this, FORM_KEM_EVENTGUIDE, null, params, null);
					}
				}
				// 其他事件源
				else {
					if (e.getParameter().getPkId() == null) {
						// 不让直接打开详情
						e.setCancel(true);
						if (null != group.get("datasourceid.number")
								&& !group.get("datasourceid.number").equals(KEM_OPEN_EVT)) {
							// A category with a non-provider data source opens the guide with
							// apptype other, which adds the Webhook row; one without a data source
							// number gets no apptype and shows two rows.
							params.put("apptype", "other");
						}
						// 弹出窗口
						FormOpener.showForm(this, FORM_KEM_EVENTGUIDE, null, params, null);
					}
				}
			}

		} else {

			// 获取详情数据
			DynamicObject event = QueryServiceHelper.queryOne(FORM_KEM_EVENT, "Id,datasourceid.number",
					new QFilter(ID, "=", e.getParameter().getPkId()).toArray());
			// 判断是否是服务商事件
			if (KEM_OPEN_EVT.equals(event.get("datasourceid.number"))) {
				// 更换界面
				e.getParameter().setFormId(FORM_KEM_EVENT_OPEN);
			}
		}

	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);
		// 判断当前操作标识
		if (evt.getItemKey().equals(TBL_CHANGEGROUP)) {
			// 获取当前窗体
			ListView view = (ListView) this.getView();
			// 判断是否选中行
			if (view.getSelectedRows().size() <= 0) {
				// 弹窗提示
				this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "KemEventListPlugin_1",
						KemEventListPlugin.ISC_KEM_FORMPLUGIN, new Object[0]));
				// 取消按钮
				evt.setCancel(true);
				// return 不继续执行
				return;
			}
			// 获取选中行
			QFilter qFilter = new QFilter(ID, "in", this.getSelectedRows().getPrimaryKeyValues());
			// 获取事件实体
			Map<Object, DynamicObject> events = BusinessDataServiceHelper.loadFromCache(FORM_KEM_EVENT,
					qFilter.toArray());
			// 按事件源分组
			Map<String, List<DynamicObject>> sourceMap = events.values().stream()
					.filter(event -> StringUtil.isNotNull(event.getString("datasourceid.number")))
					.collect(Collectors.groupingBy(it -> it.getString("datasourceid.number")));
			// 判断不能跨事件源变更
			if (sourceMap.size() > 1) {
				// Events without a data source number are dropped before grouping, so one source
				// mixed with sourceless events still counts as a single source.
				view.showTipNotification(ResManager.loadKDString("请选择相同事件源的事件修改分类。",
						"KemEventListPlugin_7", KemEventListPlugin.ISC_KEM_FORMPLUGIN, new Object[0]));
				// 取消操作
				evt.setCancel(true);
			}
			// 处理服务商相关事件，不允许修改
			else if (sourceMap.size() == 1 && null != sourceMap.get(KEM_OPEN_EVT)) {
				// A single group keyed KemOpenEvt means every selected event that has a source is
				// a provider event, so the move is refused.
				view.showTipNotification(ResManager.loadKDString("当前苍穹分类下事件不允许修改分类。",
						"KemEventListPlugin_9", KemEventListPlugin.ISC_KEM_FORMPLUGIN,
						new Object[0]));
				// 取消操作
				evt.setCancel(true);
			}

		} else if (evt.getItemKey().equals("tbldisable")) {
			// 获取选中
			Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
			// 单选
			if (pks.length == 1) {
				// 查询是否被订阅
				QFilter qFilter = new QFilter("eventid.id", "=", pks[0]);
				// Only subscriptions with status B block disabling; subscriptions in other states
				// are ignored.
				qFilter.and(new QFilter("status", "=", "B"));
				// 如果存在不能禁用
				if (QueryServiceHelper.exists("kem_subscribe", qFilter.toArray())) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("当前事件已被订阅不可禁用，请先撤销对应订阅数据。",
									"KemEventBasePlugin_2", KemEventListPlugin.ISC_KEM_FORMPLUGIN,
									new Object[0]));
					evt.setCancel(true);
				}
			} else if (pks.length > 1) {
				// 查询是否被订阅
				QFilter qFilter = new QFilter("eventid.id", "in", pks);
				qFilter.and(new QFilter("status", "=", "B"));
				// 如果存在不能禁用
				DynamicObjectCollection subs = QueryServiceHelper.query("kem_subscribe", "Id,eventid.number,eventid.id",
						qFilter.toArray());
				// 批量处理
				if (null != subs && subs.size() > 0) {
					// Grouping by event id names each subscribed event once, however many
					// subscriptions it has; two subscriptions on E1 and one on E2 give E1、E2、 with
					// the separator after each number.
					Map<Long, List<DynamicObject>> map = subs.stream()
							.collect(Collectors.groupingBy(it -> it.getLong("eventid.id")));
					StringBuilder msg = new StringBuilder();
					for (Map.Entry<Long, List<DynamicObject>> row : map.entrySet()) {
						msg.append(row.getValue().get(0).getString("eventid.number"));
						msg.append('、');
					}
					String msgStr = String.format(ResManager.loadKDString("禁用失败，编码:%s的事件已经在订阅中，请先撤销订阅数据修改事件信息。",
							"KemEventListPlugin_6", KemEventListPlugin.ISC_KEM_FORMPLUGIN, new Object[0]),
							msg.toString());
					// The multi-row case reports through showMessage, not a tip, since the text
					// can name several events.
					evt.setCancel(true);
					this.getView().showMessage(msgStr);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// 修改事件分类
		if (args.getOperateKey().equals(TBL_CHANGEGROUP)) {
			// 查询事件分类树
			ListShowParameter showParameter = ShowFormHelper.createShowListForm(FORM_KEM_EVENTGROUP,
					false, 0);
			// 回调
			showParameter.setCloseCallBack(new CloseCallBack(this, TBL_CHANGEGROUP));
			// 获取参数
			ListShowParameter currentParameter = (ListShowParameter) this.getView().getFormShowParameter();
			// 默认分类
			String groupNumber = (String) currentParameter.getCustomParam(KEY_NUMBER);
			// Without a list-level number, the first selected event's data source filters the
			// picker; beforeItemClick has already refused selections spanning several sources.
			if (null == groupNumber) {
				// 获取选中行
				DynamicObject event = BusinessDataServiceHelper.loadSingle(this.getSelectedRows().getPrimaryKeyValues()[0],
						FORM_KEM_EVENT);
				groupNumber = event.getString("datasourceid.number");
			}
			// 设置过滤条件
			QFilter qFilter = new QFilter("datasourceid.number", "=", groupNumber);
			// 过滤事件分类
			showParameter.getTreeFilterParameter().getQFilters().add(qFilter);
			// 过滤事件网格
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
			// 弹窗
			this.getView().showForm(showParameter);
		}
		// 禁用/启用/删除成功后清除事件缓存
		else if ((args.getOperateKey().equals("disable") || args.getOperateKey().equals("enable") || args.getOperateKey().equals("delete"))
				&& args.getOperationResult().isSuccess()) {
			// Only a successful disable, enable or delete clears the event service cache, so later
			// lookups see the change.
			KemEventFactory.getEventService().clearCache();
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
	}

}
