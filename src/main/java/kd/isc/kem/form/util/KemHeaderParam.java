/*
 * Defines the fixed set of event header fields that can be referenced. Each constant pairs a short
 * field name with an "$event."-prefixed reference path, a localized description, a sample default
 * value and a type label (string, datetime or long). Callers read these through the getters, or
 * find a constant by its short name with getByName.
 */
package kd.isc.kem.form.util;

import kd.isc.kem.common.constants.MultiLangEnumBridge;

public enum KemHeaderParam {
    /**
     * 事件编码
     */
    EVENT_NUMBER("number", "$event.number", new MultiLangEnumBridge("事件编码", "KemHeaderParam_0", "isc-kem-formplugin"), "demo1", "string"),
    /**
     * 事件名称
     */
    EVENT_NAME("name", "$event.name", new MultiLangEnumBridge("事件名称", "KemHeaderParam_1", "isc-kem-formplugin"), "demo2", "string"),
    /**
     * 事件来源数据源编码
     */
    EVENT_SOURCENUMBER("dataSourceNumber", "$event.dataSourceNumber", new MultiLangEnumBridge("事件来源数据源编码", "KemHeaderParam_3", "isc-kem-formplugin"), "demo3", "string"),
    /**
     * 事件来源数据源名称
     */
    EVENT_SOURCENAME("dataSourceName", "$event.dataSourceName", new MultiLangEnumBridge("事件来源数据源名称", "KemHeaderParam_4", "isc-kem-formplugin"), "demo4", "string"),
    /**
     * 事件触发时间
     */
    EVENT_TIME("time", "$event.time", new MultiLangEnumBridge("事件触发时间", "KemHeaderParam_5", "isc-kem-formplugin"), "demo5", "datetime"),
    /**
     * 事件消息id
     */
    EVENT_MSGID("msgId", "$event.msgId", new MultiLangEnumBridge("事件消息id", "KemHeaderParam_6", "isc-kem-formplugin"), "demo6", "long"),
    /**
     * 用户id
     */
    EVENT_REQ_USERID("req.userId", "$event.req.userId", new MultiLangEnumBridge("用户id", "KemHeaderParam_7", "isc-kem-formplugin"), "demo7", "long"),
    /**
     * 账套id
     */
    EVENT_REQ_ACCOUNTID("req.accountId", "$event.req.accountId", new MultiLangEnumBridge("账套id", "KemHeaderParam_8", "isc-kem-formplugin"), "demo8", "long"),

    /**
     * 组织id
     */
    EVENT_REQ_ORGID("req.orgId", "$event.req.orgId", new MultiLangEnumBridge("组织id", "KemHeaderParam_9", "isc-kem-formplugin"), "demo9", "long"),
    /**
     * 租户id
     */
    EVENT_REQ_TENANTID("req.tenantId", "$event.req.tenantId", new MultiLangEnumBridge("租户id", "KemHeaderParam_10", "isc-kem-formplugin"), "demo10", "string");

    /**
     * For all ten constants, value is "$event." followed by name, so "req.orgId" gives
     * "$event.req.orgId". defaultValue is a fixed sample string such as "demo9".
     */
    KemHeaderParam(String name, String value, MultiLangEnumBridge desc, String defaultValue, String type) {
        this.name = name;
        this.value = value;
        this.desc = desc;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    private final String name;
    private MultiLangEnumBridge desc = null;

    private final String value;
    private final String defaultValue;
    private final String type;

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }

    /**
     * The text is loaded through the bridge on each call instead of being kept as a plain string.
     */
    public String getDesc() {
        return desc.loadKDString();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getType() {
        return type;
    }

    /**
     * Scans the constants in declaration order and compares against the short name, not the
     * reference path, returning null when none matches. A null argument throws
     * NullPointerException because equals is called on it.
     */
    public static KemHeaderParam getByName(String name) {
        final KemHeaderParam[] params = values();
        final int count = params.length;

        for (int i = 0; i < count; ++i) {
            KemHeaderParam param = params[i];
            // Example: "time" returns EVENT_TIME, while "$event.time" returns null.
            if (name.equals(param.getName())) {
                return param;
            }
        }

        return null;
    }
}
