/*
 * Backs the open-event definition tree list, showing only nodes and rows whose data source number
 * is KemOpenEvt. On list creation it makes sure the isc_data_source record points at a database
 * link, creating a self-type link under a fixed id when none can be reused, then runs the gray
 * license check. A "tblnew_cus" toolbar click leaves an addType marker in the page cache, and
 * beforeShowBill passes it to the bill form it opens. Disabling is cancelled while enabled
 * kem_subscribe rows reference a selected event. Successful enable, disable or delete clears the
 * event service cache, and Refresh is routed through a click on a fixed tree node.
 */
package kd.isc.kem.form.plugin.open.event;

import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.kem.common.util.KemLicenseUtil;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.core.event.KemEventFactory;

/**
 * 开放事件注册：事件定义列表
 *
 */
public class KemOpenEventListPlugin extends AbstractTreeListPlugin {
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_DEL = "btndel";
    private static final String BTN_EDIT = "btnedit";
    private static final String TBL_CHANGEGROUP = "changegroup";
    private static final String ID = "Id";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_LEVEL = "level";
    private static final String KEY_NEW = "new";
    private static final String KEY_GROUP = "group";
    private static final String FORM_KEM_EVENTGROUP = "kem_eventgroup";
    private static final String FORM_KEM_EVENTGUIDE = "kem_eventguide";
    private static final String FORM_KEM_EVENT = "kem_event";
    private static final String TREE_PARENT_ID = "tree_parent_id";
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
    /**
     * Feature code passed to both the license state check and the application form shown when that
     * check fails.
     */
    private static final String FEATURE_NUMBER = "KemOpenEvent";// 开放事件灰度特性编码

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void initialize() {
        super.initialize();
        // The three toolbar buttons are hidden on every open; the literals duplicate BTN_NEW,
        // BTN_DEL and BTN_EDIT, so renaming a constant does not change which buttons are hidden.
        this.getView().setVisible(Boolean.FALSE, new String[]{"btnnew", "btndel", "btnedit"});
        // Tree filter; treeNodeClick adds the same condition to the list filter when node "9" is
        // clicked.
        getTreeModel().getTreeFilter().add(new QFilter("datasourceid.number", "=", "KemOpenEvt"));
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
        // Consumes the one-shot marker set in beforeItemClick for "tblnew_cus". The cache entry is
        // removed once it is passed on, so only the next bill form opened gets addType "cus".
        if (this.getPageCache().get("addType") != null && this.getPageCache().get("addType").equals("cus")) {
            event.getParameter().setCustomParam("addType", "cus");
            this.getPageCache().remove("addType");
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 初始化创建预置连接
        doExistsDataBase();
        //灰度特性设置
        if (KemLicenseUtil.isEnableOpenEventGrayLicense()) {
            // A failed check does not close the list: it shows the exception text as a tip, then
            // opens the apply form for the feature.
            try {
                GrayFeatureUtil.checkLicenseState(FEATURE_NUMBER);
            } catch (IscBizException ex) {
                this.getView().showTipNotification(ex.getLocalizedMessage());
                GrayFeatureUtil.showApplyFormWhenNoLicense(this, FEATURE_NUMBER,
                        ResManager.loadKDString("开放事件", "KemOpenEventListPlugin_0", ISC_KEM_FORMPLUGIN, new Object[0]),
                        ResManager.loadKDString("开放事件灰度特性申请", "KemOpenEventListPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]));
            }
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        super.treeNodeClick(e);
        // This is the same fixed id that beforeDoOperation clicks on Refresh. For that node only
        // the base handling in super runs.
        String id = e.getNodeId().toString();
        if (id.equals("8609760E-EF83-4775-A9FF-CCDEC7C0B689")) {
            return;
        }

        if (id.equals("9")) {
            getTreeModel().getTreeListFilter().add(new QFilter("datasourceid.number", "=", "KemOpenEvt"));
        }
        this.getTreeListView().getTreeModel();
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        ListShowParameter showParameter = (ListShowParameter) this.getView().getFormShowParameter();
        TreeView treeView = this.getTreeListView().getTreeView();
        // Auto-selection applies only when the list is opened with a "number" custom param and its
        // form id is not kem_event_doc.
        if (!showParameter.getFormId().equals("kem_event_doc") && null != showParameter.getCustomParam("number")) {
            TreeNode rootNode = this.getTreeModel().getRoot();
            // The "new" page-cache flag limits the selection to the first bind of this page, so
            // later binds keep whatever node the user picked.
            if (null == getPageCache().get("new")) {
                //已创建
                this.getPageCache().put("new", "1");
                // Clicks the root's first child. With no children under the root, nothing is
                // selected.
                if (null != rootNode.getChildren() && rootNode.getChildren().size() > 0) {
                    treeView.treeNodeClick(rootNode.getId(), rootNode.getChildren().get(0).getId());
                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (evt.getItemKey().equals("tbldisable")) {
            //禁用事件前先检测事件是否已被订阅
            ListSelectedRowCollection rowList = this.getSelectedRows();
            Object[] pks = rowList.getPrimaryKeyValues();
            // With exactly one row selected, a single existence query on enabled subscriptions
            // (status "B") decides. With no rows selected, neither branch runs and the disable
            // proceeds.
            if (pks.length == 1) {
                QFilter qFilter = new QFilter("eventid.id", "=", pks[0]);
                qFilter.and(new QFilter("status", "=", "B"));
                boolean doExists = QueryServiceHelper.exists("kem_subscribe", qFilter.toArray());
                if (doExists) {
                    //当事件已被订阅时不允许禁用
                    this.getView().showTipNotification(ResManager.loadKDString("当前事件已被订阅不可禁用，请先撤销对应订阅数据。", "KemEventBasePlugin_2", ISC_KEM_FORMPLUGIN, new Object[0]));
                    evt.setCancel(true);
                }
            } else if (pks.length > 1) {
                QFilter qFilter = new QFilter("eventid.id", "in", pks);
                qFilter.and(new QFilter("status", "=", "B"));
                DynamicObjectCollection objDys = QueryServiceHelper.query("kem_subscribe", "Id,eventid.number,eventid.id", qFilter.toArray());
                if (null != objDys && objDys.size() > 0) {
                    // Grouping by event id lists each subscribed event once. For example, event E1
                    // with two enabled subscriptions contributes a single "E1、". The listing
                    // follows the map's iteration order, not the selection order.
                    Map<Long, List<DynamicObject>> objDyMap = objDys.stream().collect(Collectors.groupingBy(it -> it.getLong("eventid.id")));
                    StringBuilder sb = new StringBuilder();
                    Iterator<Map.Entry<Long, List<DynamicObject>>> objDyIterator = objDyMap.entrySet().iterator();
                    while (objDyIterator.hasNext()) {
                        Map.Entry<Long, List<DynamicObject>> row = objDyIterator.next();
                        sb.append(row.getValue().get(0).getString("eventid.number"));
                        sb.append('、');
                    }
                    String msgStr = String.format(ResManager.loadKDString("禁用失败，编码:%s的事件已经在订阅中，请先撤销订阅数据修改事件信息。", "KemEventListPlugin_6", ISC_KEM_FORMPLUGIN, new Object[0]), sb.toString());
                    // Any single subscribed event in the selection cancels the whole disable,
                    // including events that have no subscriptions.
                    evt.setCancel(true);
                    this.getView().showMessage(msgStr);
                }
            }
        } else if (evt.getItemKey().equals("tblnew_cus")) {
            // Read and removed by beforeShowBill when the new-bill form opens.
            this.getPageCache().put("addType", "cus");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The cache is cleared only for these three operation keys, and only when the operation
        // result reports success.
        if ((args.getOperateKey().equals("disable") || args.getOperateKey().equals("enable") || args.getOperateKey().equals("delete"))
                && args.getOperationResult().isSuccess()) {
            KemEventFactory.getEventService().clearCache();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Refresh clicks the fixed node, which treeNodeClick leaves to base handling only.
        if (args.getSource() instanceof Refresh) {
            TreeView treeView = this.getTreeListView().getTreeView();
            treeView.treeNodeClick(null, "8609760E-EF83-4775-A9FF-CCDEC7C0B689");
        }
    }

    /**
     * Checks the fixed link id first and returns when it exists. Otherwise it keeps the data
     * source's current link if that record still exists, reuses any "self" link, or creates one
     * under the fixed id.
     */
    private void doExistsDataBase() {
        boolean isExists = QueryServiceHelper.exists("isc_database_link", new QFilter("id", QCP.equals, 896143281933550592L).toArray());
        if (!isExists) {
            // The self-type link is looked up before the data source is inspected, so it is ready
            // for the reuse branch below.
            DynamicObject dbLink = QueryServiceHelper.queryOne("isc_database_link", "id", new QFilter("database_type", QCP.equals, "self").toArray());
            DynamicObject dataSource = BusinessDataServiceHelper.loadSingle(1838491180434783232L, "isc_data_source");
            // When the data source already references a link row that still exists, nothing is
            // changed or saved.
            if (!ObjectUtil.isEmpty(dataSource.get("dblink"))) {
                isExists = QueryServiceHelper.exists("isc_database_link", new QFilter("id", QCP.equals, dataSource.getDynamicObject("dblink").getLong("id")).toArray());
                if (isExists) {
                    return;
                }
            }
            // A found self link with a non-zero id is reused instead of creating a new record.
            if (null != dbLink && 0 != dbLink.getLong("id")) {
                dataSource.set("dblink", dbLink.get("id"));
            } else {
                // 创建预置的当前账套数据连接
                DynamicObject dblinkNew = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
                // This is the same id the first existence check looks for, so once it is saved,
                // later calls return at the top.
                dblinkNew.set("id", 896143281933550592L);
                dblinkNew.set("number", "PREINS_SELF");
                dblinkNew.set("name", new LocaleString(ResManager.loadKDString("预置当前账套连接", "KemOpenEventListPlugin_2", ISC_KEM_FORMPLUGIN, new Object[0])));
                dblinkNew.set("database_type", "self");
                dblinkNew.set("isv", ResManager.loadKDString("kingdee.集成服务云", "KemOpenEventListPlugin_3", ISC_KEM_FORMPLUGIN, new Object[0]));
                dblinkNew.set("creator", 0L);
                dblinkNew.set("status", 'C');
                dblinkNew.set("enable", '1');
                SaveServiceHelper.save(new DynamicObject[]{dblinkNew});
                dataSource.set("dblink", 896143281933550592L);
            }
            // Reached from both the reuse and the create branches, so the data source is saved
            // with its new dblink in either case.
            SaveServiceHelper.save(new DynamicObject[]{dataSource});
        }
    }

}
