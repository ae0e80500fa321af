/*
 * Shows one open-event delivery log and lets the user resend a failed delivery. On creation,
 * buildData loads the kem_log row named by the form's "Id" parameter and copies its fields into
 * the model. It also looks up the webhook for the subscription and caches the subscription id.
 * From the node logs, it keeps the type "1" output as the event output and shows the newest type
 * "4" attempt in the code editors. The "reexecute" button is cancelled unless status is "0".
 * Otherwise it asks for confirmation, and on Yes reExecute resends the stored event output through
 * SubscriberManager, then rebuilds the form.
 */
package kd.isc.kem.form.plugin.open.log;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.logorm.LogORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.core.subscribe.SubscriberManager;
import kd.isc.kem.core.subscribe.model.NodeOutput;
import kd.isc.kem.form.util.KemParamsBuildUtil;

/**
 * 开放事件日志详情插件
 *
 */
public class KemOpenLogDetailPlugin extends AbstractFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(KemOpenLogDetailPlugin.class);
    private static final String ID = "Id";
    private static final String KEY_LOGID = "logid";
    private static final String KEY_MESSAGE_TAG = "message_tag";
    private static final String KEY_INPUT_TAG = "input_tag";
    private static final String KEY_OUTPUT_TAG = "output_tag";
    private static final String KEY_NODETYPE = "nodetype";
    private static final String KEY_EVENTNAME = "eventname";
    private static final String KEY_EVENTNUMBER = "eventnumber";
    private static final String KEY_SUBNUMBER = "subnumber";
    private static final String KEY_SUBNAME = "subname";
    private static final String KEY_SUBVERSION = "sub_version";
    private static final String KEY_EVENTID = "eventid";
    private static final String KEY_OPDATE = "opdate";
    private static final String KEY_RETRYSEQ = "retryseq";
    private static final String KEY_RETRYTYPE = "retrytype";
    private static final String KEY_COST = "cost";
    private static final String KEY_WEBHOOKNAME = "webhookname";
    private static final String KEY_WEBHOOKURL = "webhookurl";
    private static final String KEY_STATUS = "status";
    private static final String KEY_MSGID = "msgid";
    private static final String KEY_SUBID = "subid";
    private static final String FORM_KEM_SUBSCRIBE = "kem_subscribe";
    private static final String KEY_EVT_OUTPUT_TAG = "evt_output_tag";
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";
    private static final String KEY_NODEID = "nodeid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this registration, itemClick would not receive the "reexecute" toolbar click.
        this.addItemClickListeners(new String[]{"toolbarap"});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        buildData();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        // The tip text ties status "0" to the failed state, and only then may a retry start. Any
        // other status cancels before the confirmation dialog appears.
        if (evt.getItemKey().equals("reexecute") && !this.getModel().getValue(KEY_STATUS).equals("0")) {
            this.getView().showTipNotification(ResManager.loadKDString("状态为失败才可以重试。", "KemOpenLogDetailPlugin_0", ISC_KEM_FORMPLUGIN, new Object[0]));
            evt.setCancel(true);
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The callback id "reexecute" is what confirmCallBack matches, so both places must use the
        // same value.
        if (evt.getItemKey().equals("reexecute")) {
            this.getView()
                    .showConfirm(ResManager.loadKDString("您正在重新推送记录，请确认操作无误。", "KemOpenLogDetailPlugin_2", ISC_KEM_FORMPLUGIN, new Object[0]),
                            MessageBoxOptions.OKCancel, new ConfirmCallBackListener("reexecute"));

        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getCallBackId().equals("reexecute") && evt.getResultValue().equals("Yes")) {
            reExecute();
        }
    }

    /**
     * Resends the cached event output to the subscription's target, but only when the subscription
     * row still exists with status "B".
     */
    private void reExecute() {
        // Reads the value that buildData put into the page cache, so a retry depends on buildData
        // having found a log row.
        Long subId = Long.valueOf(this.getPageCache().get(KEY_SUBID));
        QFilter qFilter = new QFilter("id", "=", subId);
        qFilter.and(new QFilter(KEY_STATUS, "=", "B"));
        DynamicObject dyData = QueryServiceHelper.queryOne(FORM_KEM_SUBSCRIBE, "id,target_entry.id", qFilter.toArray());
        if (null != dyData) {
            long targetId = dyData.getLong("target_entry.id");
            // The same "Id" parameter that getLogDataById used to load the log row is passed on as
            // the instance id.
            Long subInstanceId = Long.valueOf(this.getView().getFormShowParameter().getCustomParam(ID).toString());
            String eventOutput = this.getModel().getValue(KEY_EVT_OUTPUT_TAG).toString();
            // Parsed from evt_output_tag, which buildData filled from the node log of type "1".
            NodeOutput sourceNodeOutput = JacksonUtil.readValue(eventOutput, NodeOutput.class);
            try {
                SubscriberManager.retryTarget(subInstanceId, subId, sourceNodeOutput, targetId, 0);
                this.getView().showSuccessNotification(ResManager.loadKDString("执行成功。", "KemLogDetailFormPlugin_6", ISC_KEM_FORMPLUGIN, new Object[0]));
                // After a successful retry the form reloads, so the newest target attempt and
                // status are shown.
                buildData();
            } catch (Exception e) {
                // On failure the exception is logged as a warning and the form keeps its current
                // values.
                LOGGER.warn(e);
                this.getView().showTipNotification(ResManager.loadKDString("执行失败。", "KemLogDetailFormPlugin_7", ISC_KEM_FORMPLUGIN, new Object[0]));
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("执行失败，该订阅可能未启用或已被删除。", "KemLogDetailFormPlugin_8", ISC_KEM_FORMPLUGIN, new Object[0]));
        }
    }

    /**
     * 生成数据
     */
    private void buildData() {
        // Fills the model from the log row, then from the webhook and node logs. When no log row
        // is found, the form stays as it is.
        DynamicObject logData = getLogDataById();
        if (logData != null) {
            IDataModel model = this.getModel();
            model.setValue(KEY_MSGID, logData.get(KEY_MSGID));
            model.setValue(KEY_STATUS, logData.get(KEY_STATUS));
            model.setValue(KEY_EVENTNUMBER, logData.get(KEY_EVENTNUMBER));
            model.setValue(KEY_EVENTNAME, logData.get(KEY_EVENTNAME));
            model.setValue(KEY_SUBNUMBER, logData.get(KEY_SUBNUMBER));
            model.setValue(KEY_SUBNAME, logData.get(KEY_SUBNAME));
            // 订阅版本
            model.setValue(KEY_SUBVERSION, logData.get(KEY_SUBVERSION));
            // 订阅源
            DynamicObject openSubData = QueryServiceHelper.queryOne("kem_sub_open", "id,webhookname,webhookurl", new QFilter("openeventsubdetl.subid.id", "=", logData.get(KEY_SUBID)).toArray());
            if (null != openSubData) {
                // webhook名称
                model.setValue(KEY_WEBHOOKNAME, openSubData.get(KEY_WEBHOOKNAME));
                // webhook地址
                model.setValue(KEY_WEBHOOKURL, openSubData.get(KEY_WEBHOOKURL));
            }
            // Cached for reExecute, which reads it back as a Long.
            this.getPageCache().put(KEY_SUBID, logData.get(KEY_SUBID).toString());
            DynamicObjectCollection nodeLogDatas = getNodeLogsByLogId(logData.getLong("id"), null);
            List<DynamicObject> targetNodeLogs = new ArrayList<>();
            if (null != nodeLogDatas && nodeLogDatas.size() > 0) {
                for (DynamicObject nodeLog : nodeLogDatas) {
                    // Trimming lets padded type values such as "4 " still match.
                    String nodeType = nodeLog.getString(KEY_NODETYPE).trim();
                    if (nodeType.equals("4")) {
                        targetNodeLogs.add(nodeLog);
                    } else if (nodeType.equals("1")) {
                        model.setValue(KEY_EVT_OUTPUT_TAG, nodeLog.get(KEY_OUTPUT_TAG));
                    }
                }
                // The code editors and the attempt fields are filled only when at least one type
                // "4" node log exists.
                if (targetNodeLogs.size() > 0) {
                    targetDataBuilder(targetNodeLogs);
                }
            }
        }
    }

    /**
     * 获取日志详情
     */
    private DynamicObject getLogDataById() {
        // Without an "Id" parameter there is nothing to query, and buildData then skips all
        // filling.
        if (null != this.getView().getFormShowParameter().getCustomParam(ID)) {
            MainEntityType type = MetadataServiceHelper.getDataEntityType("kem_log");
            // Queries every field of the kem_log metadata plus its primary key. Using a set keeps
            // the primary key from being selected twice.
            Set<String> fields = new HashSet<>(type.getAllFields().keySet());
            fields.add(type.getPrimaryKey().getName());
            QFilter filter = new QFilter("id", "=", this.getView().getFormShowParameter().getCustomParam(ID));
            DynamicObjectCollection objects = LogORM.create().query("kem_log", String.join(",", fields),
                    new QFilter[]{filter}, 1, 0);
            if (objects.size() > 0) {
                return objects.get(0);
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * 获取节点执行日志
     */
    private DynamicObjectCollection getNodeLogsByLogId(Long logId, Long nodeId) {
        if (null != logId) {
            QFilter qFilter = new QFilter(KEY_LOGID, QCP.equals, logId);
            if (null != nodeId) {
                qFilter.and(new QFilter(KEY_NODEID, QCP.equals, nodeId));
            }
            MainEntityType type = MetadataServiceHelper.getDataEntityType("kem_nodelog");
            Set<String> fields = new HashSet<>(type.getAllFields().keySet());
            fields.add(type.getPrimaryKey().getName());
            // The three tag fields are added explicitly, and the set drops any that the metadata
            // already listed.
            fields.add(KEY_MESSAGE_TAG);
            fields.add(KEY_INPUT_TAG);
            fields.add(KEY_OUTPUT_TAG);
            DynamicObjectCollection objects = LogORM.create().query("kem_nodelog", String.join(",", fields),
                    qFilter.toArray(), 2000, 0);
            // Returns null rather than an empty collection, and buildData checks for both.
            if (objects.size() > 0) {
                return objects;
            } else {
                return null;
            }

        } else {
            return null;
        }
    }

    private void targetDataBuilder(List<DynamicObject> nodeLogs) {
        // Sorting by opdate descending puts the newest attempt first. For example, attempts at t1
        // and at a later t2 display t2's data.
        List<DynamicObject> sortedNodeLogs = nodeLogs
                .stream().sorted(Comparator.comparing(a -> a.getDate(KEY_OPDATE), Comparator.reverseOrder()))
                .collect(Collectors.toList());
        DynamicObject targetData = sortedNodeLogs.get(0);
        String text;
        // Each editor is set only when its tag is non-empty, so an empty tag leaves the editor's
        // previous text in place.
        if (!ObjectUtils.isEmpty(targetData.getString(KEY_MESSAGE_TAG))) {
            CodeEdit codeEdit = this.getControl("codeeditap");
            codeEdit.setText(targetData.getString(KEY_MESSAGE_TAG));
        }
        if (!ObjectUtils.isEmpty(targetData.getString(KEY_INPUT_TAG))) {
            CodeEdit codeEdit = this.getControl("codeinput");
            text = targetData.getString(KEY_INPUT_TAG);
            // The formatted JSON is used when conversion succeeds. If it throws, the raw tag text
            // is shown instead.
            try {
                text = KemParamsBuildUtil.toInputJSONString(targetData.getString(KEY_INPUT_TAG));
            } catch (Exception ignored) {
            }
            codeEdit.setText(text);
            // The model keeps the raw input text, while the editor shows the formatted version.
            this.getModel().setValue("input_tag", targetData.getString(KEY_INPUT_TAG));
        }
        if (!ObjectUtils.isEmpty(targetData.getString(KEY_OUTPUT_TAG))) {
            CodeEdit codeEdit = this.getControl("codeoutput");
            text = targetData.getString(KEY_OUTPUT_TAG);
            try {
                text = KemParamsBuildUtil.toJSONString(targetData.getString(KEY_OUTPUT_TAG));
            } catch (Exception ignored) {
            }
            codeEdit.setText(text);
        }
        this.getModel().setValue(KEY_OPDATE, targetData.get(KEY_OPDATE));
        // Wraps the retry sequence in the localized pattern, so retryseq "2" becomes "第2次".
        this.getModel().setValue(KEY_RETRYSEQ, String.format(ResManager.loadKDString("第%s次", "KemOpenLogDetailPlugin_1", ISC_KEM_FORMPLUGIN, new Object[0]), targetData.getString(KEY_RETRYSEQ)));
        this.getModel().setValue(KEY_RETRYTYPE, targetData.get(KEY_RETRYTYPE));
        this.getModel().setValue(KEY_COST, targetData.get(KEY_COST));
    }

}
