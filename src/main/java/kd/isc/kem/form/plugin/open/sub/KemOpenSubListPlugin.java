/*
 * Backs the list of open-event subscriptions (kem_sub_open), with the same gray-feature license
 * check on load as the log list. When the page is opened with the custom parameter "sub_openid",
 * filterContainerInit pre-fills the founderid quick filter and setFilter restricts the query to
 * it. The "hisversion" and "log" toolbar items each need exactly one selected row. They open, in a
 * new tab, the history list or the open-event log list for that row. Deletion spans two callbacks:
 * beforeItemClick stores the linked kem_subscribe ids in the page cache under "subids" while the
 * rows still exist. afterDoOperation reads them back after a successful delete, removes those
 * subscriptions and clears the cache.
 */
package kd.isc.kem.form.plugin.open.sub;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.isc.iscb.platform.core.license.GrayFeatureUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.kem.common.util.KemLicenseUtil;

 public class KemOpenSubListPlugin extends AbstractListPlugin {

     //全局变量
     private static final Log LOGGER = LogFactory.getLog(KemOpenSubListPlugin.class);
     /**
      * Primary-key field name used in the QFilter that selects kem_sub_open rows.
      */
     private static final String ID = "Id";
     private static final String KEY_NUMBER = "number";
     //页面跳转常量
     private static final String FORM_KEM_SUBSCRIBE = "kem_subscribe";
     private static final String FORM_KEM_SUB_OPEN = "kem_sub_open";
     //授权常量
     private static final String FEATURE_NUMBER = "KemOpenEvent";
     private static final String KEY_STATUS = "status";
     public static final String	ISC_KEM_FORMPLUGIN	    = "isc-kem-formplugin";




     //方法：注册用户事件

     @Override
     public void afterCreateNewData(EventObject e) {
         super.afterCreateNewData(e);
         //开放事件灰度
         if (KemLicenseUtil.isEnableOpenEventGrayLicense()) {
             try {
                 GrayFeatureUtil.checkLicenseState(FEATURE_NUMBER);
             } catch (IscBizException ex) {
                 this.getView().showTipNotification(ex.getLocalizedMessage());
                 //校验授权,提示和申请模板
                 GrayFeatureUtil.showApplyFormWhenNoLicense(this, FEATURE_NUMBER, ResManager.loadKDString("开放事件", "KemOpenEventListPlugin_0", ISC_KEM_FORMPLUGIN), ResManager.loadKDString("开放事件灰度特性申请", "KemOpenEventListPlugin_1", ISC_KEM_FORMPLUGIN));
             }
         }
     }
     //方法：注册公共事件

     @Override
     public void filterContainerInit(FilterContainerInitArgs args) {
         super.filterContainerInit(args);
         // This parameter is set when the list is opened from the "hisversion" button, carrying
         // the record's founderid.
         Object subid = this.getView().getFormShowParameter().getCustomParam("sub_openid");
         if (null!=subid) {
             // Setting the quick filter's default only shows the value in the filter panel;
             // setFilter below is what restricts the rows.
             for (FilterColumn col : args.getFastFilterColumns()) {
                 if (col.getFieldName().equals("founderid")) {
                     col.setDefaultValue(subid.toString());
                 }
             }
         }
     }

     @Override
     public void setFilter(SetFilterEvent e) {
         super.setFilter(e);
         Object subid = this.getView().getFormShowParameter().getCustomParam("sub_openid");
         if (null!=subid) {
             // Adds the founderid condition to the list's own query filters, so only versions of
             // one subscription are listed.
             e.getQFilters().add(new QFilter("founderid", "=", subid));
         }
     }

     @Override
     public void beforeItemClick(BeforeItemClickEvent evt) {
         super.beforeItemClick(evt);
         if (evt.getItemKey().equals("tbldel")) {
             // Clearing first forces buildSubIdsForDelete to query the still-existing rows and
             // cache fresh ids; its null return is ignored here.
             this.getPageCache().remove("subids");
             buildSubIdsForDelete();
         } else if (evt.getItemKey().equals("hisversion")||evt.getItemKey().equals("log")) {
             Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
             // No selection cancels the click. More than one selection only shows a tip without
             // cancelling, and itemClick then does nothing because it requires exactly one key.
             if (pks.length <= 0) {
                 this.getView()
                         .showTipNotification(
                                 ResManager.loadKDString("请选择要执行的数据。", "KemEventListPlugin_1",
                                         ISC_KEM_FORMPLUGIN));
                 evt.setCancel(true);
             } else if (pks.length > 1) {
                 this.getView()
                         .showTipNotification(
                                 ResManager.loadKDString("请勾选单条记录。", "KemSubscribeListPlugin_1",
                                         "isc-kem-formplugin"));
             }
         }
     }

     @Override
     public void itemClick(ItemClickEvent evt) {
         super.itemClick(evt);
         Object[] pks = this.getSelectedRows().getPrimaryKeyValues();
         if (evt.getItemKey().equals("hisversion")) {
             if (pks.length == 1) {
                 // Reads the selected record through the cache by its primary key, to get its
                 // founderid.
                 DynamicObject sub = BusinessDataServiceHelper.loadSingleFromCache(
                         this.getSelectedRows().get(0).getPrimaryKeyValue(),
                         FORM_KEM_SUB_OPEN);

                 // A record without founderid has no history list to show, so only a tip is given.
                 if (sub.get("founderid") == null) {
                     this.getView()
                             .showTipNotification(
                                     ResManager.loadKDString("暂无历史数据。", "KemSubscribeListPlugin_4", ISC_KEM_FORMPLUGIN));
                     return;
                 }
                 ListShowParameter showParameter = new ListShowParameter();
                 showParameter.setBillFormId(FORM_KEM_SUB_OPEN + "_his");
                 showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                 // Appending the selected primary key makes the page id distinct per record.
                 showParameter.setPageId(this.getView().getPageId() + pks[0]);
                 showParameter.setCustomParam("sub_openid", sub.get("founderid"));
                 this.getView().showForm(showParameter);
             }
         }else if(evt.getItemKey().equals("log")){
             if (pks.length == 1) {
                 ListShowParameter showParameter = new ListShowParameter();
                 showParameter.setBillFormId("kem_log_open");
                 showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                 showParameter.setPageId(this.getView().getPageId() + pks[0]);
                 // Passes the selected row's number, not its primary key, as the "subid"
                 // parameter.
                 showParameter.setCustomParam("subid",this.getSelectedRows().get(0).getNumber());
                 this.getView().showForm(showParameter);
             }
         }
     }
     //方法：注册公共操作事件

     @Override
     public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if(key.equals("submit")) {
            if(args.getOperationResult().isSuccess()){
            }
        }else if(key.equals("unsubmit")){
            if(args.getOperationResult().isSuccess()){
             }

        }else if(key.equals("delete")){
            if(args.getOperationResult().isSuccess()){
                // Returns the ids cached before the click. If the cache is missing or empty, the
                // helper re-queries and returns null, and no kem_subscribe record is deleted in
                // this call.
                List<Long> subIds = buildSubIdsForDelete();
                if (subIds != null) {
                    DeleteServiceHelper.delete("kem_subscribe",
                            new QFilter("Id", "in", subIds).toArray());
                    this.getPageCache().remove("subids");
                }
            } else {
                // A failed delete drops the cached ids so a later delete cannot act on them.
                this.getPageCache().remove("subids");
            }
        }
    }
    //方法：私有方法
     private List<Long> buildSubIdsForDelete() {
         // Has two modes. With a non-empty "subids" entry it parses it, so "101,102" gives [101,
         // 102]. Otherwise it queries the selected rows, caches their ids and returns null, so
         // callers must call it once to fill the cache and again to read it.
         if (null != this.getPageCache().get("subids")&&!this.getPageCache().get("subids").equals("")) {
             String ids = this.getPageCache().get("subids");
             List<String> subids = Arrays.asList(ids.split(","));
             List<Long> subIds = new ArrayList<>(subids.size());
             for (String subid : subids) {
                 subIds.add(Long.valueOf(subid));
             }
             return subIds;
         }
         ListSelectedRowCollection coll = this.getSelectedRows();
         // Joins the detail entries, so one record with several entries yields one row per entry.
         DynamicObjectCollection collection = QueryServiceHelper.query(FORM_KEM_SUB_OPEN, "id,openeventsubdetl.subid.id",
                 new QFilter(ID, "in", coll.getPrimaryKeyValues()).toArray());
         List<String> subIds = new ArrayList<>(collection.size());
         String subid;
         for (DynamicObject sub : collection) {
             subid = sub.getString("openeventsubdetl.subid.id");
             // Entries whose subscription reference is "0" are left out of the cached list.
             if(!subid.equals("0")) {
                 subIds.add(subid);
             }
         }
         // An empty result caches "", which the check at the top treats the same as no cache
         // entry.
         this.getPageCache().put("subids",String.join(",",subIds));
         return null;
     }

     /**
      * Collects the subscription ids linked to the records the operation succeeded on, skipping
      * references equal to 0.
      */
     private List<Long> buildSubIds(AfterDoOperationEventArgs args) {
         DynamicObjectCollection collection = QueryServiceHelper.query(FORM_KEM_SUB_OPEN,
                 "id,openeventsubdetl.subid.id",
                 new QFilter(ID, "in", args.getOperationResult().getSuccessPkIds()).toArray());

         List<Long> subIds = new ArrayList<>();
         Long subid;
         for (DynamicObject sub : collection) {
             subid = sub.getLong("openeventsubdetl.subid.id");
             if(subid!=0) {
                 subIds.add(subid);
             }
         }
        return subIds;
     }

 }
