// Stand-in for the host platform's BigIntProp field property.
package kd.bos.entity.property;

public class BigIntProp extends LongProp {
}
