// Stand-in for the host platform's LongProp field property.
package kd.bos.entity.property;

public class LongProp extends FieldProp {
	@Override
	public Class getPropertyType() {
		return Long.class;
	}

	@Override
	public Object convert(Object value) {
		if (value == null || "".equals(value)) {
			return value == null ? null : 0L;
		}
		return value instanceof Number ? ((Number) value).longValue() : Long.parseLong(value.toString().trim());
	}
}
