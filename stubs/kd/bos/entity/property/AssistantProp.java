/* Stand-in for the kd.bos platform (not the platform itself): an assistant-data field. */
package kd.bos.entity.property;

public class AssistantProp extends BasedataProp {
}
