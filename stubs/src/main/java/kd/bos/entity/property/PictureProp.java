// Stand-in for the host platform's PictureProp field property.
package kd.bos.entity.property;

public class PictureProp extends FieldProp {
}
