package kd.isc.kem.common.constants;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Types of event parameters. The code is what the parameter rows store in paratype; the label is
 * shown in the event documents; the sample fills a preview when a row has no usable example.
 * Inside this enum the constants String, Integer, Long, Double, Boolean and Enum hide the
 * java.lang classes in expressions, so those are written in full there.
 */
public enum ParamType {

	Any("any", "任意类型", "ParamType_0", "demo"),
	String("string", "字符串", "ParamType_1", "demo"),
	Integer("integer", "整数", "ParamType_2", 1),
	Long("long", "长整数", "ParamType_3", 1L),
	Double("double", "浮点数", "ParamType_4", 1.1D),
	Decimal("decimal", "小数", "ParamType_5", new BigDecimal("1.10")),
	Boolean("boolean", "布尔", "ParamType_6", true),
	DateTime("datetime", "日期时间", "ParamType_7", "2024-01-01 00:00:00"),
	Enum("ENUM", "枚举", "ParamType_8", "demo"),
	Struct("STRUCT", "结构", "ParamType_9", null),
	Multilingual("multilingual", "多语言文本", "ParamType_10", "demo");

	private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	private final String type;
	private final MultiLangEnumBridge typeName;
	private final Object example;

	ParamType(String type, String typeName, String resourceId, Object example) {
		this.type = type;
		this.typeName = new MultiLangEnumBridge(typeName, resourceId, "isc-kem-common");
		this.example = example;
	}

	public String getType() {
		return type;
	}

	public String getTypeName() {
		return typeName.loadKDString();
	}

	/**
	 * Finds the type of a stored code (DataTypeUtil.convertType gives the codes), ignoring case.
	 * Never null: an empty or unknown code gives Any.
	 */
	public static ParamType getParamType(String code) {
		for (ParamType t : values()) {
			// equalsIgnoreCase is false for a null argument, so a null code also falls through to
			// Any.
			if (t.type.equalsIgnoreCase(code)) {
				return t;
			}
		}
		return Any;
	}

	/**
	 * Checks a sample value of the parameter named fieldKey against this type and returns it in
	 * the type's own form, or null when it is missing or does not fit. A multi-valued parameter
	 * takes a list whose every element fits.
	 */
	public Object validator(String fieldKey, Object value, boolean isMul) {
		if (!isMul) {
			return check(value);
		}
		// A multi-valued sample that is not a list is rejected outright. One bad element rejects
		// the whole list, while an empty list passes as an empty list.
		if (!(value instanceof List)) {
			return null;
		}
		List<Object> result = new ArrayList<>();
		for (Object item : (List<?>) value) {
			Object checked = check(item);
			if (checked == null) {
				return null;
			}
			result.add(checked);
		}
		return result;
	}

	/**
	 * The type's sample value, in a one-element list for a multi-valued parameter.
	 */
	public Object getExample(boolean isMul) {
		// Struct builds a new empty map on each call, so filling one caller's sample never changes
		// another's. Its stored example is null.
		Object sample = this == Struct ? new LinkedHashMap<String, Object>() : example;
		return isMul ? Collections.singletonList(sample) : sample;
	}

	private Object check(Object value) {
		if (value == null) {
			return null;
		}
		// Maps and lists fail every scalar type. Only Struct requires a map, Multilingual takes a
		// map but not a list, and Any takes either.
		boolean scalar = !(value instanceof Map) && !(value instanceof List);
		// The trimmed text is used only for parsing. String and Enum return the value untrimmed.
		String text = java.lang.String.valueOf(value).trim();
		try {
			switch (this) {
				case String:
				case Enum:
					return scalar ? java.lang.String.valueOf(value) : null;
				case Integer:
					// Parsing through BigDecimal lets "1.0" and "1e3" pass as 1 and 1000. "1.5" or
					// a value past the int range throws ArithmeticException and gives null.
					return scalar ? new BigDecimal(text).intValueExact() : null;
				case Long:
					return scalar ? new BigDecimal(text).longValueExact() : null;
				case Double:
					// The value is rounded to the nearest double. Unlike Integer and Long,
					// precision is never rejected here.
					return scalar ? new BigDecimal(text).doubleValue() : null;
				case Decimal:
					return scalar ? new BigDecimal(text) : null;
				case Boolean:
					// Only true or false in any case passes; "1" or "yes" gives null.
					return "true".equalsIgnoreCase(text) || "false".equalsIgnoreCase(text)
							? java.lang.Boolean.valueOf(text) : null;
				case DateTime:
					// The result is the trimmed text, not a parsed date.
					return scalar && isDateTime(text) ? text : null;
				case Struct:
					return value instanceof Map ? value : null;
				case Multilingual:
					return value instanceof List ? null : value;
				default:
					return value;
			}
		} catch (NumberFormatException | ArithmeticException e) {
			return null;
		}
	}

	private static boolean isDateTime(String text) {
		try {
			// Text longer than 10 characters must be a full yyyy-MM-dd HH:mm:ss. Shorter text must
			// be an ISO date such as 2024-01-01, so "2024-01-01 00:00" fails.
			if (text.length() > 10) {
				LocalDateTime.parse(text, DATE_TIME);
			} else {
				LocalDate.parse(text);
			}
			return true;
		} catch (DateTimeParseException e) {
			return false;
		}
	}
}
