/*
 * Turns a JSON-like map of sample data into a flat tree of parameter rows in the model's
 * data_entry collection. Each key becomes one row, and rows are tied together by id and pid, with
 * paralevel giving the depth. Top-level keys get pid 0 and level 1. A nested map becomes a STRUCT
 * row whose keys follow it as child rows. A list sets ismultivalue and takes its type from its
 * first element. A plain value stores itself as data_example along with its inferred type.
 */
package kd.isc.kem.form.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.api.parsers.model.IscFieldType;
import kd.isc.iscb.platform.core.api.webapi.Const;
import kd.isc.iscb.platform.core.api.webapi.Util;

public class DataHandler implements Const {
    public static DynamicObjectCollection initDataBody(String value, DynamicObject model) {
        // The string is first parsed into a map by Util.getDataMap, then handled like a map passed
        // in directly.
        Map<String, Object> param = Util.getDataMap(value);
        return initDataBody(param, model);
    }

    public static DynamicObjectCollection initDataBody(Map<String, Object> param, DynamicObject model) {
        DynamicObjectCollection c = model.getDynamicObjectCollection("data_entry");
        // Clearing first makes each call replace the previous rows rather than add to them.
        c.clear();
        // A null map leaves the collection empty.
        if (param != null) {
            Iterator iterator = param.entrySet().iterator();

            while(iterator.hasNext()) {
                Map.Entry<String, Object> entry = (Map.Entry)iterator.next();
                newReqBodyParamEntry(c, entry.getKey(), entry.getValue(), 0L, 1);
            }
        }

        return c;
    }

    private static void newReqBodyParamEntry(DynamicObjectCollection c, String key, Object value, long pid, int level) {
        // The row is created before its children, so rows come out parent first. For example,
        // {"order":{"items":[{"sku":"x"}]}} yields order (level 1), then items (level 2,
        // multivalue), then sku (level 3).
        DynamicObject bodyParam = addNewReq(c, key, pid, level);
        if (value instanceof List) {
            handleListValueReq((List)value, c, bodyParam);
        } else if (value instanceof Map) {
            handleMapValueReq((Map)value, c, bodyParam);
        } else {
            handleBaseValueReq(value, bodyParam);
        }

    }

    private static void handleBaseValueReq(Object value, DynamicObject bodyParam) {
        bodyParam.set("data_example", value);
        bodyParam.set("paratype", Util.getIscFieldTypeFromValue(value).getTypeName());
    }

    private static void handleMapValueReq(Map<String, Object> value, DynamicObjectCollection c, DynamicObject bodyParam) {
        bodyParam.set("paratype", IscFieldType.STRUCT.getTypeName());
        Iterator iterator = value.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry)iterator.next();
            // Children point at this row's generated id, one level deeper than this row.
            newReqBodyParamEntry(c, entry.getKey(), entry.getValue(), bodyParam.getLong("id"), bodyParam.getInt("paralevel") + 1);
        }

    }

    private static void handleListValueReq(List value, DynamicObjectCollection c, DynamicObject bodyParam) {
        bodyParam.set("ismultivalue", "1");
        if (!value.isEmpty()) {
            // Only the first element decides the shape: [{"a":1},{"b":2}] produces a child row for
            // a but none for b.
            Object o = value.get(0);
            if (o instanceof Map) {
                handleMapValueReq((Map)o, c, bodyParam);
            } else {
                bodyParam.set("paratype", Util.getIscFieldTypeFromValue(o).getTypeName());
            }
        } else {
            // An empty list gives no sample to infer from, so its type is UNKNOWN.
            bodyParam.set("paratype", IscFieldType.UNKNOWN.getTypeName());
        }

    }

    private static DynamicObject addNewReq(DynamicObjectCollection c, String key, long pid, int level) {
        DynamicObject bodyParam = c.addNew();
        // A fresh id for every row is what lets child rows refer to their parent through pid.
        bodyParam.set("id", IDService.get().genLongId());
        bodyParam.set("pid", pid);
        bodyParam.set("paraname", key);
        bodyParam.set("paranumber", key);
        bodyParam.set("paradesc", key);
        bodyParam.set("isrequired", "0");
        // Name, number and description all start as the key, the row is marked not required, and
        // the level is stored as text.
        bodyParam.set("paralevel", level + "");
        bodyParam.set("ismultivalue", "0");
        return bodyParam;
    }
}
