/* Stand-in for the kd.bos platform (not the platform itself): a drop-down field holding its value as text. */
package kd.bos.entity.property;

public class ComboProp extends TextProp {
}
