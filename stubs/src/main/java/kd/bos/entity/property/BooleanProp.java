// Stand-in for the host platform's BooleanProp field property.
package kd.bos.entity.property;

public class BooleanProp extends FieldProp {
	@Override
	public Class getPropertyType() {
		return Boolean.class;
	}

	@Override
	public Object convert(Object value) {
		if (value == null || value instanceof Boolean) {
			return value;
		}
		String text = value.toString().trim();
		return "true".equalsIgnoreCase(text) || "1".equals(text);
	}
}
