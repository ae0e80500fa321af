// Stand-in for the host platform's CreateDateProp field property.
package kd.bos.entity.property;

public class CreateDateProp extends DateTimeProp {
}
