/* Stand-in for the kd.bos platform (not the platform itself): a date and time field. */
package kd.bos.entity.property;

public class DateTimeProp extends DateProp {
}
