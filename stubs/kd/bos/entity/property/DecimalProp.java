/* Stand-in for the kd.bos platform (not the platform itself): a decimal field. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    @Override
    public Object convert(Object value) {
        return kd.bos.host.Convert.toDecimal(value);
    }

    @Override
    protected boolean isEmpty(Object value) {
        return value == null || ((java.math.BigDecimal) value).signum() == 0;
    }

    @Override
    public Object emptyValue() {
        return java.math.BigDecimal.ZERO;
    }

    @Override
    public boolean same(Object a, Object b) {
        return a == null || b == null ? isEmpty(a) && isEmpty(b) : ((java.math.BigDecimal) a).compareTo((java.math.BigDecimal) b) == 0;
    }
}
