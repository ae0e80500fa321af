// Stand-in for the host platform's TextProp field property; an empty text reads as "", never null.
package kd.bos.entity.property;

public class TextProp extends FieldProp {
	@Override
	public Object convert(Object value) {
		return value == null ? "" : value.toString();
	}
}
