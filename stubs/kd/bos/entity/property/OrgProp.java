/* Stand-in for the kd.bos platform (not the platform itself): an organisation field. */
package kd.bos.entity.property;

public class OrgProp extends BasedataProp {
}
