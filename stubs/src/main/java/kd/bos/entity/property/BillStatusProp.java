// Stand-in for the host platform's bill status field property (A saved, B submitted, C audited).
package kd.bos.entity.property;

public class BillStatusProp extends ComboProp {
}
