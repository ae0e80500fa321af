/*
 * List plugin that checks and carries out export and import of the selected rows. Loading the
 * class runs the init methods of the ignore-field filter and of the pre and post handler
 * factories. Their static registrations therefore exist before any operation runs. Before an
 * export, it cancels the operation when a selected subscription was not created by hand or when
 * more than 20 rows are chosen. After a successful operation, it dispatches on the operation key
 * to a platform export, the zip export form, the SQL export built here, or the import form.
 */
package kd.isc.kem.form.plugin.dts;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.common.util.SysUtil;
import kd.bos.openapi.form.util.ApiDataSetOperater;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.ExportUtil;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.util.ExportAndImportFormUtil;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.kem.common.util.CollectionUtil;

public class KemImportExportPlugin extends AbstractListPlugin {
  private static final Log LOG = LogFactory.getLog(KemImportExportPlugin.class);

  /**
   * Used both as an operation key and as the key of the control hidden in production.
   */
  public static final String EXPORT_SQL = "export_sql";

  public static final String EXPORT_ZIP = "export_zip";
  public static final String EXPORT = "export";
  public static final String IMPORT = "import";

  static {
    KemEntityAndFieldsFilter.init();
    KemPreHandlerFactory.init();
    KemPostHandlerFactory.init();
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // The SQL export control's visibility is set both ways on every new-data event, so it always
    // matches the current environment.
    if (SysUtil.isProdEnv()){
      // 生产环境默认隐藏导出SQL按钮
      getView().setVisible(Boolean.FALSE, EXPORT_SQL);
    } else {
      getView().setVisible(Boolean.TRUE, EXPORT_SQL);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    super.beforeDoOperation(args);
    ListSelectedRowCollection collection = args.getListSelectedData();
    // Sources that are not operations, and empty selections, pass through with no checks.
    if (!(args.getSource() instanceof AbstractOperate) || collection.size() <= 0) {
      return;
    }
    AbstractOperate operate = (AbstractOperate) args.getSource();
    String operateKey = operate.getOperateKey();
    try {
      // Import returns here without checks, as does any key not contained in one of the three
      // export constants.
      if (!EXPORT.contains(operateKey) && !EXPORT_ZIP.contains(operateKey) && !EXPORT_SQL.contains(operateKey)) {
        return;
      }
      // 来源非手工创建（srcsubtype 不为 0）的订阅不允许导出
      if ("kem_subscribe".equals(operate.getEntityId())) {
        // Collects the selected primary keys and queries only those rows whose srcsubtype is not
        // "0". A single hit cancels the export of the whole selection.
        List<Object> ids = collection.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
        DynamicObjectCollection query = QueryServiceHelper.query("kem_subscribe", "srcsubtype", new QFilter("id", "in", ids).and("srcsubtype", "!=", "0").toArray());
        if (!CollectionUtil.isEmpty(query)) {
          getView().showTipNotification(ResManager.loadKDString("来源为非 “手工创建” 的订阅不允许导出。", "KemImportExportPlugin_2", "isc-kem-formplugin"));
          args.setCancel(true);
          return;
        }
      }
      // The size limit is checked after the subscription check. Exactly 20 rows pass, and 21 rows
      // cancel.
      if (collection.size() > 20) {
        getView().showTipNotification(ResManager.loadKDString("导出数量不能超过20条，请重新选择。", "KemImportExportPlugin_0", "isc-kem-formplugin"));
        args.setCancel(true);
      }
    } catch (Exception e) {
      // Any exception from the checks cancels the operation as well as showing the error.
      args.setCancel(true);
      FormOpener.showErrorMessage(getView(), e);
    }
  }

  @SuppressWarnings("unchecked")
  @Override
  public void afterDoOperation(AfterDoOperationEventArgs evt) {
    super.afterDoOperation(evt);
    try {
      // A missing or unsuccessful result ends the method, so nothing is opened for a failed
      // operation.
      if (null == evt.getOperationResult() || !evt.getOperationResult().isSuccess()) {
        return;
      }
      if (!(evt.getSource() instanceof AbstractOperate)) {
        return;
      }
      String entity = ((AbstractOperate) evt.getSource()).getEntityId();
      String operationKey = evt.getOperateKey();
      // Only the keys the operation reports as successful are exported.
      List<Object> pkIds = evt.getOperationResult().getSuccessPkIds();
      if (EXPORT.equals(operationKey)){
        // Loads full objects using the metadata of the operation's entity, then hands them to the
        // platform export.
        DynamicObject[] dObjects = BusinessDataServiceHelper.load(pkIds.toArray(), EntityMetadataCache.getDataEntityType(entity));
        ExportAndImportFormUtil.export(getView(), dObjects);
      } else if (EXPORT_ZIP.equals(operationKey)) {
        ExportUtil.showExportForm(this,evt,entity);
      } else if (EXPORT_SQL.equals(operationKey)) {
        exportSql(pkIds);
      } else if (IMPORT.equals(operationKey)) {
        FormOpener.openImportForm(this, getView(), entity);
      }
    }catch (Exception e) {
      FormOpener.showErrorMessage(getView(),e);
    }
  }

  /**
   * Builds one SQL script per selected key and stores each script as a temporary file. It
   * compresses all the files into a single zip and opens the zip's URL in the view. Errors are
   * logged and shown, not rethrown.
   */
  private void exportSql(List<Object> pkIds) {
    try {
      List<String> urls = new ArrayList<>(pkIds.size());
      // Here the entity id comes from the list view's bill form, not from the operation.
      String entityId = ((ListView) getView()).getBillFormId();
      ApiDataSetOperater operater = new ApiDataSetOperater(entityId);
      List<Map<String, Object>> sqlList = operater.getExpDataSetSqlWithIds(pkIds.stream().map(String::valueOf).collect(Collectors.toList()));
      for (Map<String, Object> map : sqlList) {
        String sql = (String)map.get("sql");
        String number = (String)map.get("number");
        // The name joins the entity id, the row's number and a hash of the current time, then
        // strips illegal characters. The .sql extension is appended after that. For example,
        // entity kem_event with number E001 gives kem_event_E001_<hash>.sql.
        String fileName = kd.bos.openapi.form.util.ExportUtil.removeIllegalChar(entityId  + "_" + number + "_"
          + Hash.mur16(System.currentTimeMillis())) + ".sql";
        // The script is stored as UTF-8 bytes, with an expiry argument of 60 * 5 = 300.
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, sql.getBytes(StandardCharsets.UTF_8), 60 * 5);
        urls.add(url);
      }
      // The zip name hashes the global session id, so repeated exports in one session get the same
      // zip name.
      String zipName = entityId + "_" + Hash.mur16(RequestContext.get().getGlobalSessionId()) + ".zip";
      String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(zipName, urls.toArray(new String[]{}), 60 * 5);
      getView().openUrl(zipUrl);
    } catch (Exception e) {
      LOG.error(e);
      FormOpener.showErrorMessage(getView(), e);
    }
  }
}
