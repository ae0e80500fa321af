// Stand-in for the host platform's multi-select combo field property (values joined by commas).
package kd.bos.entity.property;

public class MulComboProp extends ComboProp {
}
