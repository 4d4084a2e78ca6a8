/*
 * Part of the stand-in host for the kd.bos platform (not the platform itself): queries over the
 * store. Whole objects for loads; flat rows for queries, where a reference column gives its key, a
 * dotted column keeps its dotted name and an entry column gives one row per entry row.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public class Query {
    /** Loaded copies of the stored objects that pass the filters. */
    public static List<DynamicObject> objects(String entity, QFilter[] filters, String orderBy) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject o : Store.loadAll(entity)) {
            if (passes(filters, path -> values(main, o, null, null, path))) {
                out.add(o);
            }
        }
        sort(out, orderBy, (o, path) -> first(values(main, o, null, null, path)));
        return out;
    }

    /** Flat rows of the named columns ("a, b.c, entry.d as x") for the objects and entry rows that pass. */
    public static DynamicObjectCollection rows(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        MainEntityType main = EntityMetadataCache.getDataEntityType(entity);
        List<String[]> cols = new ArrayList<>();
        String entry = null;
        DynamicObjectType rowType = new DynamicObjectType(entity);
        for (String f : fields.split(",")) {
            f = f.trim();
            if (f.isEmpty()) {
                continue;
            }
            String[] parts = f.split("(?i)\\s+as\\s+");
            String path = qualify(main, parts[0].trim());
            String head = path.split("\\.")[0];
            if (entry == null && main.getProperty(head) instanceof EntryProp) {
                entry = head;
            }
            cols.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
            rowType.addProperty(new DynamicProperty(cols.get(cols.size() - 1)[1]));
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        java.util.Map<DynamicObject, Function<String, List<Object>>> sources = new java.util.IdentityHashMap<>();
        for (DynamicObject o : Store.loadAll(entity)) {
            List<DynamicObject> entryRows = new ArrayList<>();
            if (entry != null) {
                entryRows.addAll(o.getDynamicObjectCollection(entry));
            }
            if (entryRows.isEmpty()) {
                entryRows.add(null);
            }
            for (DynamicObject row : entryRows) {
                String e = entry;
                Function<String, List<Object>> vals = path -> values(main, o, e, row, path);
                if (!passes(filters, vals)) {
                    continue;
                }
                DynamicObject flat = new DynamicObject(rowType);
                for (String[] c : cols) {
                    Object v = first(vals.apply(c[0]));
                    // an empty reference column gives 0, as the key column of a table row does
                    flat.values().put(c[1], v == null && isRef(main, c[0]) ? 0L : v);
                }
                out.add(flat);
                sources.put(flat, vals);
            }
        }
        sort(out, orderBy, (r, path) -> first(sources.get(r).apply(path)));
        return top > 0 && out.size() > top ? new DynamicObjectCollection(rowType, null, out.subList(0, top)) : out;
    }

    private static boolean passes(QFilter[] filters, Function<String, List<Object>> vals) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(vals)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static Object first(List<Object> values) {
        return values.isEmpty() ? null : values.get(0);
    }

    /** A path from the header: a field of an entry gets its entry (and parent entry) in front. */
    static String qualify(MainEntityType main, String path) {
        String head = path.split("\\.")[0];
        if (main.getProperty(head) != null || main.getAllEntities().containsKey(head)) {
            return path;
        }
        for (EntityType t : main.getAllEntities().values()) {
            if (t instanceof EntryType && t.getProperty(head) != null) {
                String prefix = t.getName();
                for (EntryType e = (EntryType) t; e.getParentEntry() != null; e = (EntryType) main.getAllEntities().get(e.getParentEntry())) {
                    prefix = e.getParentEntry() + "." + prefix;
                }
                return prefix + "." + path;
            }
        }
        return path;
    }

    /** The values a path has on an object; within the expanded entry only the given row counts. */
    static List<Object> values(MainEntityType main, DynamicObject header, String entry, DynamicObject row, String path) {
        String[] segs = qualify(main, path).split("\\.");
        List<Object> out = new ArrayList<>();
        if (entry != null && segs[0].equals(entry)) {
            walk(row, segs, 1, out);
        } else {
            walk(header, segs, 0, out);
        }
        return out;
    }

    /** Whether a path ends at a reference field (its value is a key). */
    private static boolean isRef(MainEntityType main, String path) {
        DynamicObjectType t = main;
        IDataEntityProperty p = null;
        for (String seg : qualify(main, path).split("\\.")) {
            p = t == null ? null : t.getProperty(seg);
            if (p instanceof ICollectionProperty) {
                t = ((ICollectionProperty) p).getDynamicCollectionItemPropertyType();
            } else if (p instanceof IComplexProperty && ((IComplexProperty) p).getBaseEntityId() != null) {
                t = EntityMetadataCache.getDataEntityType(((IComplexProperty) p).getBaseEntityId());
            } else {
                t = null;
            }
        }
        return p instanceof IComplexProperty;
    }

    private static void walk(Object obj, String[] segs, int i, List<Object> out) {
        if (obj instanceof MulBasedataDynamicObjectCollection) {
            for (DynamicObject r : (Collection<DynamicObject>) obj) {
                walk(r.get("fbasedataid"), segs, i, out);
            }
        } else if (obj instanceof Collection) {
            for (Object r : (Collection<?>) obj) {
                walk(r, segs, i, out);
            }
        } else if (i == segs.length) {
            out.add(obj instanceof DynamicObject ? ((DynamicObject) obj).getPkValue() : obj);
        } else if (obj == null) {
            out.add(null);
        } else {
            walk(((DynamicObject) obj).get(segs[i]), segs, i + 1, out);
        }
    }

    private static void sort(List<DynamicObject> list, String orderBy, java.util.function.BiFunction<DynamicObject, String, Object> value) {
        if (orderBy == null || orderBy.isBlank()) {
            return;
        }
        Comparator<DynamicObject> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] p = part.trim().split("\\s+");
            Comparator<DynamicObject> c = (a, b) -> {
                Object x = value.apply(a, p[0]);
                Object y = value.apply(b, p[0]);
                return x == null ? (y == null ? 0 : -1) : y == null ? 1 : QFilter.compare(x, y);
            };
            if (p.length > 1 && "desc".equalsIgnoreCase(p[1])) {
                c = c.reversed();
            }
            cmp = cmp == null ? c : cmp.thenComparing(c);
        }
        list.sort(cmp);
    }
}
