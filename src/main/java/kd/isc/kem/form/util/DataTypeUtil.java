/*
 * Normalises a type name from various spellings onto a ParamType value. It does this through one
 * nested conditional that tests groups in a fixed order: string, integer, decimal, date/datetime,
 * long, boolean, double, enum, struct, multilingual. Anything unmatched, including the unknown
 * spellings, maps to ParamType.Any.
 */
package kd.isc.kem.form.util;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.kem.common.constants.ParamType;

public class DataTypeUtil {
    /**
     * Matching uses exact equals against the listed spellings. So "Integer" maps to Integer, while
     * "iNt" or a non-String argument falls through to Any. A null argument throws
     * NullPointerException.
     */
    public static String convertType(Object type) {
        // The localized word for string is loaded on each call and matched alongside the English
        // spellings.
        return !type.equals("String") && !type.equals("string") && !type.equals("STRING")
                && !type.equals(ResManager.loadKDString("字符串", "DataTypeUtil_0",
                "isc-kem-formplugin", new Object[0])) ? (!type.equals("int") && !type.equals("INT")
                && !type.equals("Int") && !type.equals("Integer") && !type.equals("INTEGER")
                && !type.equals("integer") ? (!type.equals("decimal") && !type.equals("DECIMAL")
                && !type.equals("Decimal") && !type.equals("BigDecimal")
                && !type.equals("BIGDECIMAL") && !type.equals("bigdecimal")
                && !type.equals("number") ? (!type.equals("datetime") && !type.equals("DATETIME")
                && !type.equals("Datetime") && !type.equals("date")
                && !type.equals("DATE") && !type.equals("Date") ? (!type.equals("long")
                && !type.equals("LONG") && !type.equals("Long") ? (!type.equals("boolean")
                && !type.equals("BOOLEAN") && !type.equals("Boolean") ? (!type.equals("double")
                && !type.equals("DOUBLE") && !type.equals("Double") ? (!type.equals("ENUM")
                && !type.equals("enum") && !type.equals("Enum") ? (!type.equals("STRUCT")
                && !type.equals("struct") && !type.equals("Struct") && !type.equals("REF")
                && !type.equals("ENTRIES") && !type.equals("DynamicObject") ? (!type.equals("mulilang")
                && !type.equals("MULILANG") && !type.equals("Mulilang")
                && !type.equals("ml_string") ? (!type.equals("unknown")
                && !type.equals("UNKNOWN") && !type.equals("Unknown")
                ? ParamType.Any.getType() : ParamType.Any.getType())
                : ParamType.Multilingual.getType()) : ParamType.Struct.getType())
                : ParamType.Enum.getType()) : ParamType.Double.getType())
                : ParamType.Boolean.getType()) : ParamType.Long.getType())
                : ParamType.DateTime.getType()) : ParamType.Decimal.getType())
                : ParamType.Integer.getType()) : ParamType.String.getType();
    }
}
