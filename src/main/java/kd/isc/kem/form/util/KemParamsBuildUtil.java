/*
 * Moves subscription action settings between form models and JSON. webapiDataPadding copies a web
 * API definition into the current form, first clearing its three parameter grids and the script
 * editor. The build*TargetData methods read a filled form model and put an actionconfig_tag object
 * plus display and base metadata into the caller's action JSON. setTargetRow and
 * setWebHookTargetData then write such data into one row of a sub view's entry, storing the config
 * as a JSON string. The other methods convert strings: pretty-printing JSON, classifying a
 * parameter value into a paramType, and parsing a map's toString text.
 */
package kd.isc.kem.form.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.CodeEdit;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.isc.kem.common.util.JacksonUtil;
import kd.isc.kem.common.util.ObjectUtil;
import kd.isc.kem.core.subscribe.model.TargetInput;

public class KemParamsBuildUtil {
    // 动态表单Id
    private  static final String ID = "Id";
    // 父级Id
    private static final String PID = "pid";
    /**
     * url参数分录
     */
    private static final String KEY_WEB_URL_PARAMS = "web_url_params";
    /*** bodyEntity ***/
    private static final String KEY_WEB_REQ_BODY = "web_req_body";
    /*** headerEntity ***/
    private static final String KEY_WEB_REQ_HEADER = "web_req_header";
    // API数据
    private static final String KEY_TARGETAPI = "targetapi";
    // 目标数据源
    private static final String KEY_TARGET_DATASOURCE = "target_datasource";
    // 脚本
    private static final String KEY_SCRIPT = "script";
    // 判断条件
    private static final String KEY_ASSERTION = "assertion";
    // 请求头
    private static final String KEY_HEADER = "header";
    // 请求体
    private static final String KEY_BODY = "body";
    // url参数
    private static final String KEY_QUERYSTRING = "queryString";
    // 脚本编辑控件
    private static final String KEY_CODEEDITAP = "codeeditap";

    /*** codeeditap ***/
    // 脚本参数值编辑控件
    private static final String KEY_CODEEDIT_SCRIPT = "codeedit_script";
    /**
     * Editor that receives quoted and unmarked values in buildParamValue; script values go to
     * codeedit_script instead.
     */
    private static final String KEY_CODEEDIT_COM = "codeedit_com";

    /*** target ***/
    // http请求方式
    private static final String KEY_HTTPMETHOD = "httpmethod";
    // 请求方式
    private static final String KEY_METHOD = "method";
    /*** url ***/
    // url前缀
    private static final String KEY_URL_PREFIX = "url_prefix";
    // url路径
    private static final String KEY_URL_PATH = "url_path";
    // URL
    private static final String KEY_URL = "url";

    /*** action ***/
    // 目标数据源
    private static final String KEY_ACTIONDATASOURCEID = "actiondatasourceid";
    // 操作的ID
    private static final String KEY_ACTIONID = "actionid";
    // 操作的编码
    private static final String KEY_ACTIONNUMBER = "actionnumber";
    // 操作的名称
    private static final String KEY_ACTIONNAME = "actionname";
    // 操作的类型
    private static final String KEY_ACTIONTYPE = "actiontype";
    // 操作的类型
    private static final String KEY_TARGETTYPE = "targetType";
    // 操作的id
    private static final String KEY_TARGETID = "targetId";

    // 是否数组
    private static final String KEY_ISARRAY = "isArray";

    // 是否必填
    private static final String KEY_REQUIRED = "required";

    /*** url参数 ***/
    // url参数名称
    private static final String KEY_URL_PARAM_NAME = "url_param_name";
    // url参数值
    private static final String KEY_URL_PARAM_VALUE = "url_param_value";
    /*** action tag ***/
    //统一tag字段
    private static final String KEY_ACTIONCONFIG_TAG = "actionconfig_tag";
    //动作的基础类型
    private static final String KEY_ACTION_BASETYPE = "action_basetype";
    //动作的基础元数据
    private static final String KEY_ACTION_BASEDATA = "action_basedata";
    //编码
    private static final String KEY_NUMBER = "number";

    private static final String KEY_NAME = "name";

    /**
     * JSON key under which each parameter's pid is exported, so the parent-child tree of
     * parameters can be rebuilt from the flat list.
     */
    private static final String KEY_PARENTID = "parentId";

    private static final String KEY_PARAMTYPE = "paramType";

    private static final String KEY_PARAMVALUE = "paramValue";

    private static final String KEY_PARAMNAME = "paramName";

    private static final String KEY_PARAMDESC = "paramDesc";

    /*** body参数 ***/
    // body参数名称
    private static final String KEY_REQ_B_PARAM_NAME = "req_b_param_name";
    // body参数类型
    private static final String KEY_REQ_B_PARAM_TYPE = "req_b_param_type";

    /**
     * Read with getBoolean when copying rows, so the entry always receives a boolean for this flag
     * and for the required flag below.
     */
    private static final String KEY_REQ_B_PARAM_IS_ARRAY = "req_b_param_is_array";

    private static final String KEY_REQ_B_PARAM_REQUIRED = "req_b_param_required";
    /*** header参数 ***/
    // header参数值
    private static final String KEY_REQ_H_PARAM_VALUE = "req_h_param_value";
    // header参数名称
    private static final String KEY_REQ_H_PARAM_NAME = "req_h_param_name";

    /**
     * Body value column; webapiDataPadding copies only rows where it is empty, and
     * buildApiTargetData exports it as both the form value and paramValue.
     */
    private static final String KEY_REQ_B_PARAM_VALUE = "req_b_param_value";

    private static final String KEY_REQ_B_PARAM_DESC = "req_b_param_desc";


    /**
     * Resource group used when loading localized strings in this class.
     */
    private static final String ISC_KEM_FORMPLUGIN = "isc-kem-formplugin";

    /**
     * webapi表单赋值填充
     */
    public static void webapiDataPadding(IFormView view, DynamicObject webapi) {
        // Clearing first means repeated calls replace the grids instead of appending to rows from
        // a previously chosen API.
        IDataModel model = view.getModel();
        //1.清空数据
        clearData(view);
        //2.填充基础数据
        model.setValue(KEY_HTTPMETHOD, webapi.get(KEY_METHOD));
        model.setValue(KEY_URL_PREFIX, webapi.get(KEY_URL_PREFIX));
        model.setValue(KEY_URL_PATH, webapi.get(KEY_URL_PATH));
        // The source's method value is written twice, into httpmethod above and into method here.
        model.setValue(KEY_METHOD, webapi.get(KEY_METHOD));
        //3.填充url参数
        DynamicObjectCollection urls = webapi.getDynamicObjectCollection(KEY_WEB_URL_PARAMS);
        if (!CollectionUtils.isEmpty(urls)) {
            // Only rows with an empty value are copied. Example: params a (no value) and b (value
            // "1") give a single new row for a; the same filter is applied to body and header
            // rows.
            List<DynamicObject> urlData = urls.stream().filter(p -> ObjectUtils.isEmpty(p.get(KEY_URL_PARAM_VALUE))).collect(Collectors.toList());
            for (DynamicObject url : urlData) {
                model.createNewEntryRow(KEY_WEB_URL_PARAMS, url);
            }
        }
        //4.填充请求体数据
        DynamicObjectCollection bodys = webapi.getDynamicObjectCollection(KEY_WEB_REQ_BODY);
        if (!CollectionUtils.isEmpty(bodys)) {
            List<DynamicObject> bodyData = bodys.stream().filter(p -> ObjectUtils.isEmpty(p.get(KEY_REQ_B_PARAM_VALUE))).collect(Collectors.toList());
            DynamicObjectCollection bodyEntries = model.getEntryEntity(KEY_WEB_REQ_BODY);
            for (DynamicObject body : bodyData) {
                // Body rows are rebuilt field by field on the target entry's own row type. pid and
                // Id are copied so nested body parameters keep their parent links.
                DynamicObject row = new DynamicObject(bodyEntries.getDynamicObjectType());
                row.set(PID, body.get(PID));
                row.set(ID, body.get(ID));
                row.set(KEY_REQ_B_PARAM_NAME, body.get(KEY_REQ_B_PARAM_NAME));
                row.set(KEY_REQ_B_PARAM_TYPE, body.get(KEY_REQ_B_PARAM_TYPE));
                row.set(KEY_REQ_B_PARAM_DESC, body.get(KEY_REQ_B_PARAM_DESC));
                row.set(KEY_REQ_B_PARAM_IS_ARRAY, body.getBoolean(KEY_REQ_B_PARAM_IS_ARRAY));
                row.set(KEY_REQ_B_PARAM_REQUIRED, body.getBoolean(KEY_REQ_B_PARAM_REQUIRED));
                row.set("req_b_param_example", body.get("req_b_param_example"));
                int i = model.createNewEntryRow(KEY_WEB_REQ_BODY, row);
                // createNewEntryRow returns the new row's index, which is used to set both boolean
                // flags again through the model on that row.
                model.setValue("req_b_param_is_array", body.getBoolean(KEY_REQ_B_PARAM_IS_ARRAY), i);
                model.setValue("req_b_param_required", body.getBoolean(KEY_REQ_B_PARAM_REQUIRED), i);
            }
        }
        //5.填充请求头数据
        DynamicObjectCollection headers = webapi.getDynamicObjectCollection(KEY_WEB_REQ_HEADER);
        if (!CollectionUtils.isEmpty(headers)) {
            List<DynamicObject> headerData = headers.stream().filter(p -> ObjectUtils.isEmpty(p.get(KEY_REQ_H_PARAM_VALUE))).collect(Collectors.toList());
            for (DynamicObject header : headerData) {
                model.createNewEntryRow(KEY_WEB_REQ_HEADER, header);
            }
        }
        // Called once, after all three grids are filled.
        model.updateCache();
    }

    /**
     * Reparses the text and writes it back indented. Input must be JSON that JacksonUtil can read.
     */
    public static String toJSONString(String data) {
        // 读取原始JSON数据
        JsonNode jsonNode = JacksonUtil.readTree(data);
        return JacksonUtil.writeValueAsPrettyString(jsonNode);
    }

    public static String toInputJSONString(String data) {
        // 读取原始JSON数据
        TargetInput targetInput = JacksonUtil.readValue(data, TargetInput.class);
        // Only the "originalData" entry of the parsed input's data map is printed, so getData()
        // must be non-null.
        return JacksonUtil.writeValueAsPrettyString(targetInput.getData().get("originalData"));
    }




    /**
     * Classifies by delimiters, checked in this order: "<%...%>" gives paramType 3 and the script
     * editor gets the text with every "<%" and "%>" removed; "#{...}" gives 2 and no editor is
     * touched; a quoted value gives 1 and the common editor gets it with all quotes removed;
     * anything else gives 1 with the raw text. Example: "\"abc\"" puts abc in codeedit_com with
     * paramType 1, and a lone "\"" yields an empty text. A null value throws at startsWith.
     */
    public static void buildParamValue(String value, IFormView view) {
        int paramtype = 1;
        String text = "";
        CodeEdit codeEdit = null;
        if (value.startsWith("<%") && value.endsWith("%>")) {
            paramtype = 3;
            text = value.replace("<%","");
            text = text.replace("%>","");
            codeEdit = view.getControl(KEY_CODEEDIT_SCRIPT);
            codeEdit.setText(text);

        } else if (value.startsWith("#{") && value.endsWith("}")) {
            paramtype = 2;
        } else if (value.startsWith("\"") && value.endsWith("\"")) {
            paramtype = 1;
            text = value.replace("\"","");
            codeEdit = view.getControl(KEY_CODEEDIT_COM);
            codeEdit.setText(text);
        } else {
            // 其他格式当成普通字段处理
            codeEdit = view.getControl(KEY_CODEEDIT_COM);
            codeEdit.setText(value);
        }
        view.getModel().setValue(KEY_PARAMTYPE,paramtype);
    }

    /**
     * Copies an action built by buildApiTargetData, which fills every key read here, into row
     * index of the sub view. actionconfig_tag must be present as a JSON object, because it is
     * turned into a string with toJSONString, and a missing one throws NullPointerException.
     */
    public static void setTargetRow(int index, IFormView subView, JSONObject action) {
        subView.getModel().setValue(KEY_ACTIONDATASOURCEID,action.get(KEY_ACTIONDATASOURCEID),index);
        subView.getModel().setValue(KEY_ACTIONID,action.getString(KEY_ACTIONID),index);
        subView.getModel().setValue(KEY_ACTIONNUMBER,action.getString(KEY_ACTIONNUMBER),index);
        subView.getModel().setValue(KEY_ACTIONNAME,action.getString(KEY_ACTIONNAME),index);
        subView.getModel().setValue(KEY_ACTIONCONFIG_TAG,action.getJSONObject(KEY_ACTIONCONFIG_TAG).toJSONString(),index);
        subView.getModel().setValue(KEY_ACTION_BASETYPE,action.get(KEY_ACTION_BASETYPE),index);
        subView.getModel().setValue(KEY_ACTION_BASEDATA,action.get(KEY_ACTION_BASEDATA),index);
        subView.getModel().updateCache();

    }

    /**
     * 构建action第三方接口数据
     */
    public static void buildApiTargetData( JSONObject action,IDataModel model) {
        JSONObject data = new JSONObject();
        // targetapi is read before the datasource check. With no datasource selected the method
        // returns and leaves action unchanged; with one selected, targetapi must also be set or
        // getString throws.
        DynamicObject targetapi = (DynamicObject) model.getValue(KEY_TARGETAPI);
        if(model.getValue(KEY_TARGET_DATASOURCE) == null){
            return;
        }
        DynamicObject dataSource = (DynamicObject) model.getValue(KEY_TARGET_DATASOURCE);
        data.put(KEY_TARGETID,targetapi.getString(ID));
        // The config stores the datasource number, while the action's own actiondatasourceid below
        // stores the datasource Id.
        data.put(KEY_ACTIONDATASOURCEID,dataSource.get("number"));
        // 获取集合
        DynamicObjectCollection bodyRows = model.getEntryEntity(KEY_WEB_REQ_BODY);
        // 获取参数
        JSONObject bodyform = new JSONObject();
        List<JSONObject> bodys = new ArrayList<>();
        // Each body row yields a name-to-value entry in body_form and a full descriptor in body.
        // Two rows both named "id" leave one key in body_form holding the later value, while body
        // keeps both descriptors.
        for (DynamicObject row : bodyRows) {
            bodyform.put(row.getString(KEY_REQ_B_PARAM_NAME), row.get(KEY_REQ_B_PARAM_VALUE));
            JSONObject body = new JSONObject();
            body.put(ID, row.get(ID));
            body.put(KEY_PARENTID, row.get(PID));
            body.put(KEY_PARAMNAME, row.get(KEY_REQ_B_PARAM_NAME));
            body.put(KEY_PARAMTYPE, row.get(KEY_REQ_B_PARAM_TYPE));
            body.put(KEY_ISARRAY, row.get(KEY_REQ_B_PARAM_IS_ARRAY));
            body.put(KEY_REQUIRED, row.get(KEY_REQ_B_PARAM_REQUIRED));
            body.put(KEY_PARAMVALUE, row.get(KEY_REQ_B_PARAM_VALUE));
            body.put(KEY_PARAMDESC, row.get(KEY_REQ_B_PARAM_DESC));
            bodys.add(body);
        }
        data.put("body_form",bodyform);
        data.put(KEY_BODY,bodys);

        DynamicObjectCollection headerRows = model.getEntryEntity(KEY_WEB_REQ_HEADER);
        JSONObject headerform = new JSONObject();
        List<JSONObject> headers = new ArrayList<>();
        // Header rows are exported the same way, but each descriptor carries only the name and the
        // value.
        for (DynamicObject row :headerRows){
            headerform.put(row.getString(KEY_REQ_H_PARAM_NAME),row.get(KEY_REQ_H_PARAM_VALUE));
            JSONObject header = new JSONObject();
            header.put(KEY_PARAMNAME,row.get(KEY_REQ_H_PARAM_NAME));
            header.put(KEY_PARAMVALUE,row.get(KEY_REQ_H_PARAM_VALUE));
            headers.add(header);
        }
        data.put("header_form",headerform);
        data.put(KEY_HEADER,headers);

        DynamicObjectCollection urlRows = model.getEntryEntity(KEY_WEB_URL_PARAMS);
        JSONObject urlform = new JSONObject();
        List<JSONObject> urls = new ArrayList<>();
        // URL query rows follow the same pattern as header rows, into queryString_form and
        // queryString.
        for (DynamicObject row :urlRows){
            urlform.put(row.getString(KEY_URL_PARAM_NAME),row.get(KEY_URL_PARAM_VALUE));
            JSONObject url = new JSONObject();
            url.put(KEY_PARAMNAME,row.get(KEY_URL_PARAM_NAME));
            url.put(KEY_PARAMVALUE,row.get(KEY_URL_PARAM_VALUE));
            urls.add(url);
        }
        data.put("queryString_form",urlform);
        data.put(KEY_QUERYSTRING,urls);
        data.put("url_prefix",model.getValue("url_prefix"));
        // The *_tag fields are exported as script and assertion, and the plain fields beside them
        // as script_remark and assertion_remark.
        data.put(KEY_SCRIPT,model.getValue("script_t_tag"));
        data.put("script_remark",model.getValue("script_t"));
        data.put(KEY_ASSERTION,model.getValue("success_d_tag"));
        data.put("assertion_remark",model.getValue("success_d"));
        // The config is stored as a JSONObject here; setTargetRow later converts it to a string
        // for the row.
        action.put(KEY_ACTIONCONFIG_TAG,data);

        //添加基础元数据
        action.put(KEY_ACTIONDATASOURCEID,dataSource.get(ID));
        action.put(KEY_ACTIONID,targetapi.getString(ID));
        action.put(KEY_ACTIONNUMBER,targetapi.getString(KEY_NUMBER));
        action.put(KEY_ACTIONNAME ,targetapi.getString(KEY_NAME));
        // The base type is the entity name of targetapi's type, and the full DynamicObject is kept
        // as base data.
        action.put(KEY_ACTION_BASETYPE,targetapi.getDynamicObjectType().getName());
        action.put(KEY_ACTION_BASEDATA,targetapi);

    }
    public static void buildMsgTargetData(JSONObject action,IDataModel model){
        JSONObject data = new JSONObject();
        data.put("msg_channel",model.getValue("msg_channel"));
        data.put("open_msg",model.getValue("open_msg"));
        data.put("msg_user_type",model.getValue("msg_user_type"));
        DynamicObjectCollection collection = (DynamicObjectCollection)model.getValue("msg_user");
        // msg_user becomes an empty string when nothing is selected. Otherwise it becomes the list
        // of ids taken from each row's fbasedataid object.
        data.put("msg_user",model.getValue("msg_user") == null?"":collection.stream().map(p->p.getDynamicObject("fbasedataid").get("id")).collect(Collectors.toList()));
        data.put("param_user",model.getValue("param_user"));
        data.put("msg_user_ext",model.getValue("msg_user_ext_detail"));
        data.put("param_user_ext",model.getValue("param_user_ext"));
        data.put("msg_title",model.getValue("msg_title"));
        data.put("msg_content",model.getValue("msg_content"));
        action.put(KEY_ACTIONCONFIG_TAG,data);
        Map<String, Object> channels = MessageCenterServiceHelper.getEnableChannel();
        // The action name is the localized name of the selected channel, looked up among the
        // enabled channels. The channel must be enabled there, or the lookup yields null and
        // getLocaleValue throws.
        action.put("actionname",((OrmLocaleValue) channels.get(model.getValue("msg_channel"))).getLocaleValue());
    }
    public static void buildiscSfTargetData(JSONObject action,IDataModel model){
        JSONObject data = new JSONObject();
        // A service flow must be selected, since its Id, name and type are read without a null
        // check.
        DynamicObject flow = (DynamicObject)model.getValue("service_flow");
        data.put("service_flow",flow.get(ID));
        data.put(KEY_SCRIPT,model.getValue("script_tag"));
        data.put("script_remark",model.getValue("script"));
        data.put("no_proc_inst",model.getValue("no_proc_inst"));
        data.put("asyn",model.getValue("asyn"));
        data.put("disable_trace",model.getValue("disable_trace"));
        List<JSONObject> paramEntrys = new ArrayList<>();
        DynamicObjectCollection paramEntry = model.getEntryEntity("param_entry");
        for(DynamicObject row :paramEntry){
            JSONObject param = new JSONObject();
            param.put(ID,row.get(ID));
            param.put(KEY_PARENTID,row.get(PID));
            param.put(KEY_PARAMNAME,row.getString("var_name"));
            param.put("var_category",row.getString("var_category"));
            param.put(KEY_PARAMTYPE,row.getString("var_type"));
            param.put("var_desc",row.getString("var_desc"));
            // is_array is read as a string and exported under isArray, unlike the boolean flags of
            // the web API body rows.
            param.put("isArray",row.getString("is_array"));
            param.put(KEY_PARAMVALUE,row.getString("var_value"));
            paramEntrys.add(param);
        }
        data.put("paramEntry",paramEntrys);
        action.put(KEY_ACTIONCONFIG_TAG,data);
        // The flow's name becomes the action name, and the flow itself is kept as base data.
        action.put("actionname",flow.getString("name"));
        //添加基础元数据
        action.put(KEY_ACTION_BASETYPE,flow.getDynamicObjectType().getName());
        action.put(KEY_ACTION_BASEDATA,flow);
    }
    public static void buildScriptTargetData(JSONObject action,IDataModel model){
        JSONObject data = new JSONObject();
        Object remark = model.getValue("remark");
        data.put("remark",remark);
        data.put(KEY_SCRIPT,model.getValue("script_tag"));
        action.put(KEY_ACTIONCONFIG_TAG,data);

        // Default action name, used when remark is empty.
        String actionName = ResManager.loadKDString("脚本服务", "KemParamsBuildUtil_1", ISC_KEM_FORMPLUGIN,new Object[0]);
        if(!ObjectUtil.isEmpty(remark)){
            actionName = remark.toString();
            // Remarks of 50 or more characters are cut to their first 50. Example: an 80-character
            // remark becomes 50 characters, and a 49-character one is kept whole.
            if(actionName.length() > 49){
                actionName = actionName.substring(0,50);
            }
        }

        action.put("actionname",actionName);

    }

    /**
     * Returns null without changes when rowIndex is negative or targetView is null. Otherwise the
     * row's actiontype must be set, since its number becomes targetType.
     */
    public static JSONObject setWebHookTargetData(int rowIndex, IFormView targetView,IFormView subView) {
        if(rowIndex < 0 || targetView == null){
            return null;
        }
        JSONObject data = new JSONObject();
        // The same webhook URL is stored under both url and webhookurl, and url also becomes the
        // row's action name.
        data.put("url",targetView.getModel().getValue("webhookurl"));
        data.put("webhookurl",targetView.getModel().getValue("webhookurl"));
        data.put("webhookname",targetView.getModel().getValue("webhookname"));
        data.put(KEY_TARGETTYPE,((DynamicObject)subView.getModel().getValue("actiontype",rowIndex)).get("number"));

        subView.getModel().setValue("actionname",data.get("url"),rowIndex);
        subView.getModel().setValue(KEY_ACTIONCONFIG_TAG,data.toJSONString(),rowIndex);
        subView.getModel().updateCache();
        return data;

    }

    public static Map<String, Object> jsonToMap(String json) {
        // fastjson's JSONObject implements Map<String, Object>, so the parsed object itself is
        // returned.
        return JSON.parseObject(json);
    }

    /**
     * Parses text in the form "{a=1, b=2}" into an insertion-ordered map: a=1, b=2. The first and
     * last characters are dropped unchecked and pieces are split on commas, so values must not
     * contain commas. Only the text between the first and second '=' becomes the value. A piece
     * without '=' throws ArrayIndexOutOfBoundsException, and that includes "{}". A repeated key
     * keeps its first position and takes the later value.
     */
    public static Map<String, String> mapStringToMap(String mapString) {
        // 移除起始和结束的 {}
        mapString = mapString.substring(1, mapString.length() - 1);

        // 使用逗号和等号分割键值对
        String[] strs = mapString.split(",");
        Map<String, String> map = new LinkedHashMap<>(strs.length);
        for (String string : strs) {
            String key = string.split("=")[0].trim();
            String value = string.split("=")[1].trim();
            // 将键值对存入 map
            map.put(key, value);
        }
        return map;
    }

    /**
     * Empties the URL, body and header grids and sets the codeeditap editor's text to null.
     * webapiDataPadding calls it before refilling.
     */
    public static void clearData(IFormView view) {
        IDataModel model = view.getModel();
        //1.删除原有的url字段集合
        model.deleteEntryData(KEY_WEB_URL_PARAMS);
        //2.删除原有的body字段集合
        model.deleteEntryData(KEY_WEB_REQ_BODY);
        //3.删除原有的header字段集合
        model.deleteEntryData(KEY_WEB_REQ_HEADER);
        CodeEdit edit = view.getControl(KEY_CODEEDITAP);
        edit.setText(null);
    }
}
