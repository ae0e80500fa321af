// Stand-in for the host platform's DateTimeProp field property.
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
