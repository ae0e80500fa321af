// Stand-in for the host platform's ModifyDateProp field property.
package kd.bos.entity.property;

public class ModifyDateProp extends DateTimeProp {
}
