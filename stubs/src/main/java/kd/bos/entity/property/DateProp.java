// Stand-in for the host platform's DateProp field property.
package kd.bos.entity.property;

public class DateProp extends FieldProp {
	@Override
	public Class getPropertyType() {
		return java.util.Date.class;
	}

	@Override
	public Object convert(Object value) {
		if (value == null || "".equals(value)) {
			return null;
		}
		if (value instanceof java.util.Date) {
			return new java.util.Date(((java.util.Date) value).getTime());
		}
		if (value instanceof Number) {
			return new java.util.Date(((Number) value).longValue());
		}
		return kd.bos.entity.property.DateProp.parse(value.toString().trim());
	}

	static java.util.Date parse(String text) {
		String[] patterns = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd" };
		for (String pattern : patterns) {
			try {
				return new java.text.SimpleDateFormat(pattern).parse(text);
			} catch (java.text.ParseException e) {
				// try the next pattern
			}
		}
		throw new IllegalArgumentException("not a date: " + text);
	}
}
