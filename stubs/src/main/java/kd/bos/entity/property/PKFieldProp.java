// Stand-in for the host platform's PKFieldProp field property.
package kd.bos.entity.property;

public class PKFieldProp extends LongProp {
}
