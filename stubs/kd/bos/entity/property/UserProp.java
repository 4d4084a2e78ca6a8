/* Stand-in for the kd.bos platform (not the platform itself): a user field. */
package kd.bos.entity.property;

public class UserProp extends BasedataProp {
}
