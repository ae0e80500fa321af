/*
 * Backs the event definition form: it stamps the current developer (ISV) id on new and copied
 * records, locks the number field once a record is saved, and guards the save, disable and modify
 * operations. On save the checks run in a fixed order: enabled flag, developer ownership, number
 * format for new records, at least one parameter row, parameter names and active subscriptions.
 * Only when all pass, and the data source number is not "KemOpenEvt", are the HTTP method, URL and
 * the URL, header and body grids packed into the request config field. JSON import and preview
 * open child forms, and the import form's closed callback rebuilds the parameter grid. A modify
 * first asks the user to disable the event, through a confirm callback that invokes the disable
 * operation.
 */
package kd.isc.kem.form.plugin.event;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.StatusConvert;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.Modify;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.form.util.DataHandler;
import kd.isc.kem.form.util.FormOpener;
import kd.isc.kem.form.util.ParamDataPreviewUtil;

/**
 * Base form plugin whose public constants name the model fields, grids, buttons, operation keys
 * and form ids referred to by its handlers.
 */
public class AbstractKemEventBasePlugin extends AbstractBasePlugIn {

    public static final String ID = "Id";
    public static final String PID = "pid";
    public static final String KEY_EVNT_TYPE = "eventtype";
    public static final String KEY_ISVID = "isvid";
    public static final String KEY_WEBAPIID = "webapiid";
    public static final String KEY_PARALEVEL = "paralevel";
    public static final String KEY_PARANAME = "paraname";
    public static final String KEY_PARANUMBER = "paranumber";
    public static final String KEY_DATA_ENTRY = "data_entry";
    public static final String KEY_WEB_URL_PARAMS = "web_url_params";
    public static final String KEY_URL_PARAM_NAME = "url_param_name";
    public static final String KEY_URL_PARAM_VALUE = "url_param_value";
    public static final String KEY_URL_PARAM_DESC = "url_param_desc";
    public static final String KEY_WEB_REQ_BODY = "web_req_body";
    public static final String KEY_REQ_B_PARAM_NAME = "req_b_param_name";
    public static final String KEY_REQ_B_PARAM_VALUE = "req_b_param_value";
    public static final String KEY_REQ_B_PARAM_TYPE = "req_b_param_type";
    public static final String KEY_REQ_B_PARAM_DESC = "req_b_param_desc";
    public static final String KEY_REQ_B_PARAM_IS_ARRAY = "req_b_param_is_array";
    public static final String KEY_REQ_B_PARAM_REQUIRED = "req_b_param_required";
    public static final String KEY_REQ_B_PARAM_EXAMPLE = "req_b_param_example";
    public static final String KEY_WEB_REQ_HEADER = "web_req_header";
    public static final String KEY_REQ_H_PARAM_NAME = "req_h_param_name";
    public static final String KEY_REQ_H_PARAM_VALUE = "req_h_param_value";
    public static final String KEY_REQ_H_PARAM_DESC = "req_h_param_desc";
    public static final String KEY_CODEEDITAP = "codeeditap";
    public static final String KEY_HTTPMETHOD = "httpmethod";
    public static final String KEY_URL = "url";
    public static final String KEY_NUMBER = "number";
    public static final String KEY_OPENAPI= "openapi";
    public static final String KEY_REQUESTCONFIG_TAG = "requestconfig_tag";
    public static final String KEY_API_SCRIPT = "api_script";
    public static final String KEY_REQUESTSCRIPT_TAG = "requestscript_tag";
    public static final String KEY_PARAMTYPE = "paramtype";
    public static final String KEY_TYPE = "type";
    public static final String KEY_PARAVALUE= "paravalue";
    public static final String KEY_ISC_BIZOBJECT = "isc_bizobject";
    public static final String KEY_ISC_OPERATION = "isc_operation";
    public static final String KEY_BIZ_TYPE = "biz_type";
    public static final String KEY_OPERATION = "operation";
    public static final String KEY_BIZOBJECTNUMBER = "bizobjectnumber";
    public static final String KEY_BIZOBJECTNAME = "bizobjectname";
    public static final String KEY_DATASOURCEID= "datasourceid";
    public static final String ISGROUPNODE = "isGroupNode";
    public static final String BTN_WEBHOOK= "changewebhook";
    public static final String BTN_OPEN= "open";
    public static final String BTN_CLOSE= "close";
    public static final String OP_SAVE = "save";
    public static final String OP_JSONIMPORT = "jsonimport";
    public static final String OP_PREVIEW = "preview";
    public static final String FORM_ISC_APIC_WEBAPI = "isc_apic_webapi";
    public static final String FORM_OPENAPI_APILIST = "openapi_apilist";
    public static final String FORM_KEM_PARAMS_VALUE = "kem_params_value";
    public static final String FORM_OPENAPI_IMPORT_JSON = "openapi_import_json";
    public static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }



    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 设置开发商ID
        String isvid = ISVServiceHelper.getISVInfo().getId();
        // A new record gets the current developer id, so checkIsLocalIsv lets its later saves
        // through.
        getModel().setValue(KEY_ISVID, isvid);

    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A primary key of 0 marks a record that has not been saved yet; every saved record shows
        // its number read-only.
        if(!getModel().getDataEntity().getPkValue().equals(0L)){
            getView().setEnable(false,KEY_NUMBER);
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Each save check cancels the operation and returns at its first failure, so the request
        // config is only rebuilt when every check has passed.
        if (args.getSource() instanceof Save) {
            // 已启用的数据不能保存
            if (getModel().getValue("enable").equals("1")) {
                args.setCancel(true);
                args.setCancelMessage("is already enable");
                return;
            }
            // Rejects records whose stored developer id differs from the current one; the tip is
            // shown inside the helper.
            if (checkIsLocalIsv(args)) return;
            //验证编码
            String number = getModel().getValue(KEY_NUMBER).toString();
            // Only new records are checked, because the number is locked after the first save; for
            // example "ab" (two characters) or "order-1" (hyphen) fail, while "order_01" passes.
            if (getModel().getDataEntity().getPkValue().equals(0L) && !number.matches("^[0-9_a-zA-Z]{3,40}$")){
                getView().showTipNotification(ResManager.loadKDString("编码不符合编码要求（3~40位字符，大小写及数字、下划线组合）。", "KemEventBasePlugin_1", ISC_KEM_FORMPLUGIN));
                args.setCancel(true);
                return;
            }

            //验证参数有无
            if(!getModel().getValue(KEY_EVNT_TYPE).equals("3") && getModel().getEntryRowCount(KEY_DATA_ENTRY)<=0){
                getView().showTipNotification(ResManager.loadKDString("请至少维护一条事件传递参数。", "KemEventBasePlugin_0", ISC_KEM_FORMPLUGIN));
                args.setCancel(true);
                return;
            }

            if (checkParamData(args)) return;

            //判断有无被订阅
            if (checkHaveSub(args)) return;

            // The data source is read as a referenced object and its own number decides the
            // branch; for every other source the request config and script fields are rewritten on
            // each save.
            if(!((DynamicObject)getModel().getValue(KEY_DATASOURCEID)).getString(KEY_NUMBER).equals("KemOpenEvt")){
                //组织参数data
                buildJsonDataByParams();
            }
        } else if ((args.getSource() instanceof StatusConvert) && (((StatusConvert)args.getSource()).getOperateKey().equals("disable"))) {
            // Disable is blocked only while an active subscription exists; none of the save checks
            // run for it.
            if (checkHaveSub(args)) return;
        }
        else if(args.getSource() instanceof Modify){
            //验证开发商及有无被订阅
            if (checkIsLocalIsv(args)) return;
            Object id = getModel().getDataEntity().getPkValue();
            QFilter qFilter = new QFilter("eventid.id", "=", id);
            qFilter.and(new QFilter("status", "=", "B"));
            boolean isInSub = QueryServiceHelper.exists("kem_subscribe", qFilter.toArray());
            if(isInSub){
                getView().showTipNotification(ResManager.loadKDString("事件已经被订阅，请撤销订阅后再修改。", "KemEventBasePlugin_8", ISC_KEM_FORMPLUGIN));
                args.setCancel(true);
            }else {
                getView().showConfirm(ResManager.loadKDString("禁用后才能修改，是否禁用？", "KemEventBasePlugin_10", ISC_KEM_FORMPLUGIN), MessageBoxOptions.OKCancel
                        ,new ConfirmCallBackListener("idDisable"));
            }
        }

    }


    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        // Row 0 is left unchanged; any later row inserted in the parameter grid (not the URL,
        // header or body grids) gets the level of the current row plus one, or 0 when the current
        // row has no level, e.g. current level 2 gives 3.
        if(e.getInsertRow() > 0 && KEY_DATA_ENTRY.equals(e.getEntryProp().getName())){
            // The row that is current when the insert happens acts as the parent, so the new row
            // sits one level below it.
            int index = getModel().getEntryCurrentRowIndex("data_entry");
            Object paramLevel = getModel().getValue("paralevel",index);
            int level = 0;
            if(null != paramLevel){
                level = Integer.parseInt(paramLevel.toString()) + 1;
            }
            getModel().setValue("paralevel",level,e.getInsertRow());
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Once a save succeeds the number is locked, matching what afterBindData does for records
        // that are loaded later.
        if(args.getOperateKey().equals("save")){
            if(args.getOperationResult().isSuccess()){
                getView().setEnable(false,KEY_NUMBER);
            }
        }else if(args.getOperateKey().equals(OP_JSONIMPORT)){
            // 事件json数据导入
            FormOpener.showForm(this, "isc_data_content", ResManager.loadKDString("导入请求模型（json格式）", "KemEventBasePlugin_7", ISC_KEM_FORMPLUGIN),
                    new HashMap<>(), "gen_req_model");

        } else if (args.getOperateKey().equals(OP_PREVIEW)) {
            //请求数据预览
            Map<String, Object> params = new HashMap<>();
            // The parameter rows are turned into a nested structure, written as pretty-printed
            // JSON and passed to the preview form under the "param" key.
            Object object = ParamDataPreviewUtil.getCustomParams("data_entry", getModel().getEntryEntity("data_entry"));
            params.put("param",JacksonUtil.writeValueAsPrettyString(object));
            FormOpener.showForm(this, "kem_param_preview", null, params, null);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        // Closing a child form without return data leaves the model untouched.
        if (null == evt.getReturnData()) return;
        //导入事件json模版
        if (!OP_JSONIMPORT.equals(evt.getActionId()) && evt.getActionId().equals("gen_req_model")) {
            setDataBody(evt);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only a "Yes" result on the "idDisable" prompt triggers the disable operation; any other
        // answer leaves the record as it is.
        if(evt.getCallBackId().equals("idDisable") && evt.getResult().name().equals("Yes")){
            getView().invokeOperation("disable");
        }
    }

    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 设置开发商ID
         String isvid = ISVServiceHelper.getISVInfo().getId();
         // A copy takes the current developer id, which is why copying is the way to edit another
         // developer's event: the copy then passes checkIsLocalIsv.
         getModel().setValue(KEY_ISVID, isvid);
    }

    /**
     * Returns true, after showing a tip and cancelling, when a saved record is referenced by a
     * kem_subscribe row with status "B". Unsaved records (key 0) skip the query and return false.
     */
    private boolean checkHaveSub(BeforeDoOperationEventArgs args){
        Object pk = getModel().getDataEntity().getPkValue();
        if(!pk.equals(0L)){
            QFilter qFilter = new QFilter("eventid.id", "=", pk);
            qFilter.and(new QFilter("status", "=", "B"));
            if(QueryServiceHelper.exists("kem_subscribe", qFilter.toArray())){
                getView().showTipNotification(ResManager.loadKDString("事件已经被订阅，请撤销订阅后再修改。", "KemEventBasePlugin_8", ISC_KEM_FORMPLUGIN));
                args.setCancel(true);
                return true;
            }
        }
        return false;
    }

    /**
     * A parameter name must start with a letter and continue with up to 30 letters, digits, "_" or
     * "$", so at most 31 characters. For example "orderId" passes and "1id" fails. Only the first
     * failing row is reported, by its seq value.
     */
    private boolean checkParamData(BeforeDoOperationEventArgs args) {
        DynamicObjectCollection dataEntry = getModel().getEntryEntity(KEY_DATA_ENTRY);
        for(DynamicObject row : dataEntry){
            if(!row.getString("paraname").matches("^[a-zA-Z][a-zA-Z0-9_$]{0,30}$")){
                getView().showTipNotification(String.format(ResManager.loadKDString("事件参数第%s行，参数仅支持字母、数字和下划线，且只能以字母开头。",
                        "KemEventBasePlugin_6", ISC_KEM_FORMPLUGIN),row.getString("seq")));
                args.setCancel(true);
                return true;
            }
        }
        return false;
    }


    /**
     * The code editor text is copied into requestscript_tag first. Then a JSON object is built
     * holding the method, the URL and three grids, each grid stored as a JSON string rather than
     * as a nested array.
     */
    private void buildJsonDataByParams() {
        JSONObject requestconfig = new JSONObject();
        CodeEdit edit = getControl(KEY_CODEEDITAP);
        //代码编辑区域数据获取
        getModel().setValue(KEY_REQUESTSCRIPT_TAG,edit.getText());
        // 基础配置
        requestconfig.put(KEY_HTTPMETHOD,getModel().getValue(KEY_HTTPMETHOD));
        requestconfig.put(KEY_URL,getModel().getValue(KEY_URL));

        // url参数
        DynamicObjectCollection urls = getModel().getEntryEntity(KEY_WEB_URL_PARAMS);
        // Each URL parameter row becomes an object with its name, value and description; the
        // header grid below follows the same pattern.
        JSONArray urlsArr = new JSONArray(urls.size());
        for(DynamicObject url:urls){
            JSONObject obj = new JSONObject();
            obj.put(KEY_URL_PARAM_NAME,url.get(KEY_URL_PARAM_NAME));
            obj.put(KEY_URL_PARAM_VALUE,url.get(KEY_URL_PARAM_VALUE));
            obj.put(KEY_URL_PARAM_DESC,url.get(KEY_URL_PARAM_DESC));
            urlsArr.add(obj);
        }
        requestconfig.put(KEY_WEB_URL_PARAMS,urlsArr.toString());

        // 请求头参数
        DynamicObjectCollection headers = getModel().getEntryEntity(KEY_WEB_REQ_HEADER);
        JSONArray headersArr = new JSONArray(headers.size());
        for(DynamicObject header:headers){
            JSONObject obj = new JSONObject();
            obj.put(KEY_REQ_H_PARAM_NAME,header.get(KEY_REQ_H_PARAM_NAME));
            obj.put(KEY_REQ_H_PARAM_VALUE,header.get(KEY_REQ_H_PARAM_VALUE));
            obj.put(KEY_REQ_H_PARAM_DESC,header.get(KEY_REQ_H_PARAM_DESC));
            headersArr.add(obj);
        }
        requestconfig.put(KEY_WEB_REQ_HEADER,headersArr.toString());

        // 请求体参数
        DynamicObjectCollection bodys = getModel().getEntryEntity(KEY_WEB_REQ_BODY);
        JSONArray bodysArr = new JSONArray(bodys.size());
        // All body rows are merged into one object keyed by parameter name and wrapped in a
        // one-element array. Rows (a,1) and (b,2) give "[{\"a\":1,\"b\":2}]", a repeated name
        // keeps the later row's value, and an empty grid gives "[{}]".
        JSONObject obj = new JSONObject();
        for(DynamicObject body:bodys){
            obj.put(body.getString(KEY_REQ_B_PARAM_NAME),body.get(KEY_REQ_B_PARAM_VALUE));
        }
        bodysArr.add(obj);
        requestconfig.put(KEY_WEB_REQ_BODY,bodysArr.toString());
        // The whole config object is set into requestconfig_tag, which the save then persists.
        getModel().setValue(KEY_REQUESTCONFIG_TAG, requestconfig);
    }


    private void setDataBody(ClosedCallBackEvent evt) {
        String reqData = D.s(evt.getReturnData());
        // A null converted value leaves the grid unchanged. Otherwise the entire data_entry
        // collection is replaced by rows DataHandler builds from the JSON text, and only that grid
        // is refreshed.
        if(reqData != null ){
            // 初始化数据表体
            DynamicObject obj = getModel().getDataEntity(true);
            obj.set(KEY_DATA_ENTRY,DataHandler.initDataBody(reqData,obj));
            // 更新视图
            getView().updateView(KEY_DATA_ENTRY);
        }
    }

    private boolean checkIsLocalIsv(BeforeDoOperationEventArgs args) {
        String isvid = ISVServiceHelper.getISVInfo().getId();
        // The stored developer id is compared with the current one; any mismatch cancels the
        // operation with a hint to copy the event instead.
        if(!getModel().getValue(KEY_ISVID).equals(isvid)){
            getView().showTipNotification(ResManager.loadKDString("非本开发商的数据不允许修改，请复制创建新的事件数据进行修改。", "KemEventBasePlugin_9", ISC_KEM_FORMPLUGIN));
            args.setCancel(true);
            return true;
        }
        return false;
    }

    private void rebuildNumber(BeforeDoOperationEventArgs e) {
        DynamicObject data = getModel().getDataEntity();
        if (!data.getPkValue().equals(0L)) return;

        StringBuilder number = new StringBuilder();
        String isvid = data.getString("isvid");
        if (!isvid.equals("kingdee")) {
            number.append(isvid).append('.');
        }
        DynamicObject source = data.getDynamicObject("datasourceid");
        number.append(source.getString("number")).append('.');
        DynamicObject group = data.getDynamicObject("group");
        number.append(group.getString("number")).append('.');
        number.append(data.getString("number"));
        if (QueryServiceHelper.exists("kem_event", new QFilter("number", "=", number.toString().toLowerCase()).toArray())) {
            e.setCancel(true);
            getView().showErrorNotification(ResManager.loadKDString("事件编码已存在。", "KemOpenEventBasePlugin_1", ISC_KEM_FORMPLUGIN));
            return;
        }
        data.set("number", number.toString().toLowerCase());
    }

}
