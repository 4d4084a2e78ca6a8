/* Stand-in for the kd.bos platform (not the platform itself): a decimal field. */
package kd.bos.entity.property;

public class DecimalProp extends FieldProp {
    /** The number of decimals the field keeps ("decimal:2" in a schema); -1 keeps a value as given. */
    private int scale = -1;

    public void setScale(int scale) {
        this.scale = scale;
    }

    @Override
    public Object convert(Object value) {
        java.math.BigDecimal v = kd.bos.host.Convert.toDecimal(value);
        return v == null || scale < 0 ? v : v.setScale(scale, java.math.RoundingMode.HALF_UP);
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
