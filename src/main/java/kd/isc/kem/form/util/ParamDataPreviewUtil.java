/*
 * Builds a sample parameter object from flat entry rows linked by id and pid, for previewing
 * parameter data. The public method groups rows by pid and starts a recursion at pid 0. Each call
 * turns the rows under one pid into an ordered name-to-value map. Struct rows recurse into their
 * own children; other rows take their parsed example when it validates, or fall back to the type's
 * default example.
 */
package kd.isc.kem.form.util;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.isc.kem.common.constants.ParamType;
import kd.isc.kem.common.util.CollectionUtil;
import kd.isc.kem.common.util.StringUtil;

/**
 * 模拟参数生成
 */
public class ParamDataPreviewUtil {

    public static Object getCustomParams(String entryKey, DynamicObjectCollection entryEntity) {
        if (entryEntity == null || entryEntity.isEmpty()) {
            return Collections.emptyMap();
        }
        String paramName = "paraname";
        String paramType = "paratype";
        String example = "data_example";
        String levelName = "paralevel";
        String mulValue = "ismultivalue";
        // 以pid为key的map,一阶参数的pid为0,结构为 0:[a1,b1] a1:[c1,c2] b1:[c3,c4]
        LinkedHashMap<Long, List<DynamicObject>> pidMap = entryEntity.stream().collect(
            Collectors.groupingBy(it -> it.getLong("pid"), LinkedHashMap::new, Collectors.toList()));
        // 从pid为0的一阶参数开始递归,层级从1开始
        return getCustomParams(paramName, paramType, mulValue, example, levelName, pidMap, 0L, 1);
    }

    /**
     * 递归获取参数及值
     *
     * @param paramName 参数名字段
     * @param paramType 参数类型字段
     * @param mulValue  是否多值字段
     * @param example   示例字段
     * @param levelName 参数层级字段
     * @param pidMap    pid以及参数组织原始结构
     * @param pid       上级pid
     * @param level     当前层级
     * @return 参数说明
     */
    private static Object getCustomParams(String paramName, String paramType, String mulValue, String example,
        String levelName, LinkedHashMap<Long, List<DynamicObject>> pidMap, Long pid, int level) {
        List<DynamicObject> current = pidMap.get(pid);
        // A pid with no rows, including a Struct row with no children, yields an empty map.
        if (CollectionUtil.isEmpty(current)) {
            // 没有下级参数时返回空结构
            return Collections.emptyMap();
        }
        Map<String, Object> map = new LinkedHashMap<>(current.size());
        for (DynamicObject entry : current) {
            String type = entry.getString(paramType);
            // Rows with an empty type are left out of the result entirely.
            if (StringUtil.isEmpty(type)) {
                continue;
            }
            ParamType dataType = ParamType.getParamType(type);
            String name = entry.getString(paramName);
            Object value = null;
            // 多值字段
            boolean isMul = entry.getBoolean(mulValue);
            // For rows a (id 1, pid 0, Struct) and c (id 2, pid 1), the result is {a: {c: ...}};
            // if a is multi-valued it becomes {a: [{c: ...}]}.
            if (ParamType.Struct == dataType) {
                value = getCustomParams(paramName, paramType, mulValue, example, levelName, pidMap,
                    entry.getLong("id"), ++level);
                value = isMul ? Collections.singletonList(value) : value;
            } else {
                // The example string is parsed as JSON and checked by the type's validator; a null
                // result or any exception falls back to the type's own example for the single- or
                // multi-value case.
                try {
                    String strValue = entry.getString(example);
                    Object obj = JsonUtil.parseJson(strValue);
                    value = dataType.validator(name, obj, isMul);
                    if (null == value) {
                        value = dataType.getExample(isMul);
                    }
                } catch (Exception e) {
                    value = dataType.getExample(isMul);
                }
            }
            // Rows sharing a name at the same level overwrite earlier ones, keeping the first
            // one's position in the map.
            map.put(name, value);
        }
        return map;
    }

}
