/*
 * Turns a service flow's input variables into a flat list of ServiceFlowParam entries, ready for
 * an entry grid linked by id and pid. getInputs picks the variables flagged as input.
 * setParamsEntity builds one param per variable with a newly generated id. For metadata-schema
 * variables, parseMetaSchema adds one child per schema property, using the parent's id as pid. It
 * recurses into properties whose data type counts as entries.
 */
package kd.isc.kem.form.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.cache.data.MetaDataSchema;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.util.ApiToXmlUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.kem.common.util.CollectionUtil;

public class ServiceFlowUtil {

    public static List<ServiceFlowParam> getInputs(long flowId) {
        DynamicObject dynamicObject = ServiceFlow.get(flowId);
        DynamicObjectCollection collection = dynamicObject.getDynamicObjectCollection("variables");
        // A flow with no variables returns an immutable empty list.
        if (CollectionUtil.isEmpty(collection)) {
            return Collections.emptyList();
        }
        List<ServiceFlowParam> list = new ArrayList<>(collection.size());
        for (DynamicObject meta : collection) {
            if (meta.getBoolean("is_input_param")) {
                setParamsEntity(list, meta, "param_field", "param_cata",
                        "param_type", "param_remark", "param_multi");
            }
        }
        return list;
    }

    private static void setParamsEntity(List<ServiceFlowParam> param_entity, DynamicObject meta, String field, String cata, String type,
            String remark, String multi) {
        ServiceFlowParam param = new ServiceFlowParam();
        // Ids are generated on every call, so repeated calls give different ids; children refer to
        // this id through their pid.
        param.setId(ID.genLongId());
        String var_name = meta.getString("var_name");
        // The "output." prefix is added only when the field argument contains "res"; with the
        // "param_field" argument that getInputs passes, no prefix is added.
        if (field.contains("res")){
            var_name = "output." + var_name;
        }
        String category = meta.getString("var_category");
        if ("isc_metadata_schema".equalsIgnoreCase(D.s(category))) {
            DynamicObject var_type = (DynamicObject) meta.get("var_type");
            // The variable's var_type reference holds the primary key used to load its metadata
            // schema.
            DynamicObject metaSchema = MetaDataSchema.get(D.l(var_type.getPkValue()));
            param.setField(var_name);
            param.setCategory("isc_metadata_schema");
            param.setType(IscFieldType.STRUCT.getTypeName());
            param.setRemark(meta.getString("var_desc"));
            param.setMul(meta.getBoolean("is_array"));
            // Schema children are added to the list before this parent, which is added at the end
            // of the method, so the list is ordered child-first.
            parseMetaSchema(param_entity, field, cata, type, remark, multi, var_name, metaSchema, param.getId());
        } else if ("isc_type_simple_value".equalsIgnoreCase(D.s(category))) {
            DynamicObject var_type = (DynamicObject) meta.get("var_type");
            param.setField(var_name);
            param.setCategory("isc_type_simple_value");
            param.setType(var_type.getString("number"));
            param.setRemark(meta.getString("var_desc"));
            param.setMul(meta.getBoolean("is_array"));
        }
        param_entity.add(param);
    }

    private static void parseMetaSchema(List<ServiceFlowParam> param_entity, String field, String cata, String type, String remark, String multi, Object var_name, DynamicObject metaSchema, long pid) {
        DynamicObjectCollection list = metaSchema.getDynamicObjectCollection("prop_entryentity");
        for (DynamicObject metaEntry : list) {
            ServiceFlowParam entity = new ServiceFlowParam();
            entity.setId(ID.genLongId());
            entity.setPid(pid);
            String metaName = metaEntry.getString("prop_name");
            String prop_label = metaEntry.getString("prop_label");
            String data_type = metaEntry.getString("data_type");
            entity.setField(metaName);
            entity.setCategory("isc_type_simple_value");
            entity.setType(data_type);
            entity.setRemark(prop_label);
            // Each property starts as a single simple value typed by its data_type and labelled by
            // prop_label.
            entity.setMul(false);
            // Entries-type properties become multi-valued structs whose own schema is found
            // through data_schema; their children are likewise added to the list before the
            // property itself.
            if (ApiToXmlUtil.isEntries(metaEntry.getString("data_type"))) {
                entity.setCategory("isc_metadata_schema");
                entity.setMul(true);
                entity.setType(IscFieldType.STRUCT.getTypeName());
                DynamicObject metaEntries = JsonSampleUtil.findMetaByDataSchema(metaSchema, metaEntry.getString("data_schema"));
                parseMetaSchema(param_entity, field, cata, type, remark, multi, metaName, metaEntries, entity.getId());
            }
            param_entity.add(entity);
        }
    }
}
