// Stand-in for the host platform's AttachmentProp field property.
package kd.bos.entity.property;

public class AttachmentProp extends FieldProp {
}
