/*
 * Part of the stand-in host for the kd.bos platform (not the platform itself): turns values into
 * the kinds the fields hold, and shows them as a person would read them.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;

public class Convert {
    public static String toText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return v.toString();
    }

    public static long toLong(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? 0L : new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static BigDecimal toDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof DynamicObject) {
            return BigDecimal.valueOf(toLong(v));
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s);
        }
    }

    /** A reference to an object of the entity, from an object, a key, or a map naming its number or id. */
    public static DynamicObject toRef(String entity, Object v) {
        if (v == null || v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        if (v instanceof Map) {
            v = Store.findId(entity, (Map<?, ?>) v);
        }
        Object pk = key(v);
        if (pk == null) {
            return null;
        }
        return DynamicObject.ref(EntityMetadataCache.getDataEntityType(entity), pk);
    }

    /** A key as stored: a Long, or null for an empty key. */
    public static Object key(Object v) {
        if (v instanceof DynamicObject) {
            return key(((DynamicObject) v).getPkValue());
        }
        if (v == null || v instanceof Number && ((Number) v).longValue() == 0L) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        String s = v.toString().trim();
        if (s.isEmpty() || "0".equals(s)) {
            return null;
        }
        return s.chars().allMatch(Character::isDigit) ? Long.valueOf(s) : s;
    }

    /** The rows of an entry or multi-basedata field built from a value given to set(). */
    public static DynamicObjectCollection collection(ICollectionProperty p, Object value) {
        boolean mul = p instanceof MulBasedataProp;
        DynamicObjectCollection rows = mul
                ? new MulBasedataDynamicObjectCollection(p.getDynamicCollectionItemPropertyType())
                : new DynamicObjectCollection(p.getDynamicCollectionItemPropertyType());
        for (Object item : items(value)) {
            if (mul) {
                item = referred(item);
                rows.addNew().set("fbasedataid", item instanceof Map || item instanceof DynamicObject ? item : key(item));
            } else {
                rows.add((DynamicObject) item);
            }
        }
        return rows;
    }

    private static Collection<?> items(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value instanceof Collection) {
            return new ArrayList<>((Collection<?>) value);
        }
        return List.of(value);
    }

    /** The object a multi-basedata row refers to; anything else as it is. */
    private static Object referred(Object item) {
        return item instanceof DynamicObject && ((DynamicObject) item).containsProperty("fbasedataid")
                ? ((DynamicObject) item).get("fbasedataid") : item;
    }

    /** The keys held by a multi-basedata value. */
    public static List<Object> keys(Object value) {
        List<Object> keys = new ArrayList<>();
        for (Object item : items(value)) {
            keys.add(key(referred(item)));
        }
        return keys;
    }

    /** A value as a person reads it: a reference by its number (or name, or key), a decimal plainly. */
    public static String show(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            if (o.containsProperty("fbasedataid")) {
                return show(o.get("fbasedataid"));
            }
            for (String f : new String[]{"number", "name"}) {
                if (o.containsProperty(f) && o.getString(f) != null && !o.getString(f).isEmpty()) {
                    return o.getString(f);
                }
            }
            return String.valueOf(o.getPkValue());
        }
        if (v instanceof Collection) {
            return ((Collection<?>) v).stream().map(Convert::show).collect(Collectors.joining(", ", "[", "]"));
        }
        if (v instanceof BigDecimal) {
            BigDecimal d = ((BigDecimal) v).stripTrailingZeros();
            return (d.scale() < 0 ? d.setScale(0) : d).toPlainString();
        }
        if (v instanceof Date) {
            String s = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
            return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
        }
        if (v instanceof LocaleString || v instanceof Enum) {
            return toText(v);
        }
        if (v instanceof Object[]) {
            return show(Arrays.asList((Object[]) v));
        }
        return v.toString();
    }
}
