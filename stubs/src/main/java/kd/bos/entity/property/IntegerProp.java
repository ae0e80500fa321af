// Stand-in for the host platform's IntegerProp field property.
package kd.bos.entity.property;

public class IntegerProp extends FieldProp {
	@Override
	public Class getPropertyType() {
		return Integer.class;
	}

	@Override
	public Object convert(Object value) {
		if (value == null || "".equals(value)) {
			return value == null ? null : 0;
		}
		return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
	}
}
