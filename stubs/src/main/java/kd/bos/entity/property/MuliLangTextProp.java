// Stand-in for the host platform's MuliLangTextProp field property; an empty text reads as "", never null.
package kd.bos.entity.property;

public class MuliLangTextProp extends FieldProp {
	@Override
	public Object convert(Object value) {
		return value == null ? "" : value.toString();
	}
}
