// Stand-in for the host platform's DecimalProp field property.
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
	@Override
	public Class getPropertyType() {
		return java.math.BigDecimal.class;
	}

	@Override
	public Object convert(Object value) {
		if (value == null || "".equals(value)) {
			return value == null ? null : java.math.BigDecimal.ZERO;
		}
		return value instanceof java.math.BigDecimal ? value : new java.math.BigDecimal(value.toString().trim());
	}
}
