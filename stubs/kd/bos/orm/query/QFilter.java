/*
 * Stand-in for the kd.bos platform (not the platform itself): a filter on entity fields, tested by
 * the stand-in store's queries. Operators: =, !=, >, >=, <=, in, not in, is null; "and"/"or"
 * chains; a value that names another field; QFilter.of for "a op b" text.
 */
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.host.Convert;

/**
 * Evaluates filters in memory, one row at a time: test checks this filter's own condition, then
 * folds in each filter chained by and or or from left to right with no precedence, so
 * a.and(b).or(c) passes as (a and b) or c. Chaining adds to this filter and returns it. A field
 * path with several values passes when any pair of left and right values matches, and a field with
 * no values is compared as null.
 */
public class QFilter implements Serializable {
    private static final Pattern EXPR = Pattern.compile("\\s*(\\S+)\\s*(=|!=|>=|<=|>)\\s*(\\S+)\\s*");

    private final String property;
    private final String cp;
    private final Object value;
    private final boolean field;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this(property, cp, value, false);
    }

    public QFilter(String property, String cp, Object value, boolean isField) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
        this.field = isField;
    }

    public static QFilter of(String expression) {
        Matcher m = EXPR.matcher(expression);
        if (!m.matches()) {
            throw new IllegalArgumentException("unsupported filter text: " + expression);
        }
        String right = m.group(3);
        return new QFilter(m.group(1), m.group(2), right, !isLiteral(right));
    }

    private static boolean isLiteral(String s) {
        return s.matches("-?\\d+(\\.\\d+)?") || s.startsWith("'");
    }

    public QFilter and(QFilter other) {
        nests.add(new Object[]{"and", other});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter other) {
        nests.add(new Object[]{"or", other});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Whether a row passes; values gives the values a field path has on that row. */
    public boolean test(Function<String, List<Object>> values) {
        boolean result = testSelf(values);
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(values);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean testSelf(Function<String, List<Object>> values) {
        List<Object> left = isLiteral(property) ? List.of(literal(property)) : values.apply(property);
        if (left.isEmpty()) {
            left = Arrays.asList((Object) null);
        }
        List<Object> rights = field ? values.apply((String) value)
                : value instanceof String && isLiteral((String) value) && isLiteral(property)
                ? List.of(literal((String) value)) : List.of(value == null ? "" : value);
        for (Object l : left) {
            for (Object r : rights.isEmpty() ? Arrays.asList((Object) null) : rights) {
                if (one(l, r)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Object literal(String s) {
        return s.startsWith("'") ? s.substring(1, s.length() - 1) : new BigDecimal(s);
    }

    private boolean one(Object l, Object r) {
        switch (cp) {
            case "is null": return l == null || "".equals(l);
            case "=": return l != null ? compare(l, r) == 0 : isZero(r);
            case "!=": return l != null ? compare(l, r) != 0 : !isZero(r);
            case ">": return l != null && compare(l, r) > 0;
            case ">=": return l != null && compare(l, r) >= 0;
            case "<=": return l != null && compare(l, r) <= 0;
            case "in": return l != null && in(l, r);
            case "not in": return l == null || !in(l, r);
            default: throw new IllegalArgumentException("unsupported operator " + cp);
        }
    }

    /** An empty reference reads as key 0. */
    private static boolean isZero(Object r) {
        return r instanceof Number && Convert.toDecimal(r).signum() == 0;
    }

    private static boolean in(Object l, Object r) {
        Collection<?> set = r instanceof Collection ? (Collection<?>) r
                : r instanceof Object[] ? Arrays.asList((Object[]) r) : List.of(r);
        for (Object v : set) {
            if (v != null && compare(l, v) == 0) {
                return true;
            }
        }
        return false;
    }

    /** Compares a stored value with a filter value: numbers by value, dates by time, enums by name, else as text. */
    public static int compare(Object l, Object r) {
        if (r instanceof Enum) {
            r = ((Enum<?>) r).name();
        }
        if (l instanceof Boolean || r instanceof Boolean) {
            return Boolean.compare(Convert.toBoolean(l), Convert.toBoolean(r));
        }
        if (l instanceof Date || r instanceof Date) {
            return Convert.toDate(l).compareTo(Convert.toDate(r));
        }
        if (l instanceof Number || r instanceof Number) {
            try {
                return Convert.toDecimal(l).compareTo(Convert.toDecimal(r));
            } catch (RuntimeException e) {
                return String.valueOf(l).compareTo(String.valueOf(r));
            }
        }
        return String.valueOf(l).compareTo(r == null ? "" : String.valueOf(r));
    }

    @Override
    public String toString() {
        Object shown = value instanceof Object[] ? Arrays.asList((Object[]) value) : value;
        StringBuilder s = new StringBuilder(property + " " + cp + (cp.startsWith("is") ? "" : " " + Convert.show(shown)));
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return s.toString();
    }
}
