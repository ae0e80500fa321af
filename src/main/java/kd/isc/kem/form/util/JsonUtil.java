/*
 * Static wrappers around fastjson. toJsonString, which format and toStringBySortField build on,
 * always adds four features: null map values are written, dates use a date format, circular
 * references are written out in full, and BigDecimal values are written as plain numbers. Long
 * values are written as strings. Date and Timestamp values use a pattern read once from a system
 * parameter and cached in a static field. parseObject converts an object to another type through a
 * JSON round trip using fastjson defaults, not these settings.
 */
package kd.isc.kem.form.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONValidator;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.serializer.SimpleDateFormatSerializer;
import com.alibaba.fastjson.serializer.ToStringSerializer;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Date;
import java.util.EnumSet;

import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.isc.kem.common.util.StringUtil;

public class JsonUtil {
    /**
     * Holds the date pattern after the first serialization and is reused by all later calls.
     */
    private static String mDateFormat;

    private JsonUtil() {}

    public static String format(Object obj) {
        return toJsonString(obj, new SerializerFeature[] {SerializerFeature.PrettyFormat});
    }

    public static String toJsonString(Object obj, SerializerFeature... features) {
        EnumSet<SerializerFeature> set;
        // A null or empty features array gets an empty set, because EnumSet.copyOf throws on an
        // empty non-EnumSet collection.
        if (features != null && features.length != 0) {
            set = EnumSet.copyOf(Arrays.asList(features));
        } else {
            set = EnumSet.noneOf(SerializerFeature.class);
        }
        set.add(SerializerFeature.WriteMapNullValue);
        set.add(SerializerFeature.WriteDateUseDateFormat);
        // A repeated reference is written out again in full instead of as a $ref marker.
        set.add(SerializerFeature.DisableCircularReferenceDetect);
        set.add(SerializerFeature.WriteBigDecimalAsPlain);
        SerializeConfig serializeConfig = new SerializeConfig();
        // Long values become JSON strings, so 1234567890123456789 is written as
        // "1234567890123456789" and keeps every digit for readers that parse numbers as doubles.
        serializeConfig.put(Long.class, ToStringSerializer.instance);
        serializeConfig.put(Long.TYPE, ToStringSerializer.instance);
        if (StringUtil.isEmpty(mDateFormat)) {
            // The pattern is looked up only while the cache is empty, with yyyy-MM-dd HH:mm:ss
            // given as the default.
            mDateFormat = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_datesdf",
                "api.datesdf", "yyyy-MM-dd HH:mm:ss");
        }
        serializeConfig.put(Date.class, new SimpleDateFormatSerializer(mDateFormat));
        serializeConfig.put(Timestamp.class, new SimpleDateFormatSerializer(mDateFormat));
        return JSON.toJSONString(obj, serializeConfig,
            set.toArray(new SerializerFeature[set.size()]));
    }

    public static String toStringBySortField(Object obj) {
        // Sorting object fields and map keys makes equal data produce identical text, whatever the
        // insertion order.
        return toJsonString(obj, new SerializerFeature[] {SerializerFeature.SortField, SerializerFeature.MapSortField});
    }

    public static Object parseJson(String jsonStr) {
        // OrderedField keeps object keys in the order they appear in the input.
        return JSON.parse(jsonStr, new Feature[] {Feature.OrderedField});
    }

    public static Object toJSON(Object obj) {
        return JSON.toJSON(obj);
    }

    public static <T> T parseObject(Object obj, Type type, Feature... features) {
        if (obj == null) {
            return null;
        } else {
            // Serialises with fastjson defaults, then parses into the target type; a null input
            // returns null without parsing.
            String json = JSON.toJSONString(obj);
            return JSON.parseObject(json, type, features);
        }
    }

    public static boolean isJsonString(String str, boolean supportMultiValue) {
        if (str == null) {
            // A null string counts as valid JSON here.
            return true;
        } else {
            try {
                JSONValidator v = JSONValidator.fromUtf8(str.getBytes(StandardCharsets.UTF_8));
                Throwable primary = null;

                boolean result;
                try {
                    // The validator is closed whether or not validate throws. If both validate and
                    // close fail, the close failure is attached to the first as a suppressed
                    // exception.
                    result = v.validate();
                } catch (Throwable t) {
                    primary = t;
                    throw t;
                } finally {
                    if (v != null) {
                        if (primary != null) {
                            try {
                                v.close();
                            } catch (Throwable t) {
                                primary.addSuppressed(t);
                            }
                        } else {
                            v.close();
                        }
                    }

                }

                return result;
            } catch (IOException e) {
                // An IOException from validating or closing is reported as not JSON.
                return false;
            }
        }
    }
}
