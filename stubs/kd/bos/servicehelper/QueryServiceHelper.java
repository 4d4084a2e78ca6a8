/* Stand-in for the kd.bos platform (not the platform itself): flat queries over the stand-in store. */
package kd.bos.servicehelper;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Convert;
import kd.bos.host.Query;
import kd.bos.orm.query.QFilter;

/**
 * Queries run over the store's rows through Query; queryOne asks for at most one row, and
 * queryDataSet ignores its algoKey. A data set reads its rows once through a single iterator, so
 * distinct consumes the rows not yet read and keeps the first row of each set of equal values.
 */
public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        return Query.rows(entity, fields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        return Query.rows(entity, fields, filters, orderBy, -1);
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return Query.rows(entity, fields, filters, orderBy, top);
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = Query.rows(entity, fields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** Whether a stored object of the entity has that key; the entity objects (bos_entityobject) are the shipped schemas. */
    public static boolean exists(String entity, Object pk) {
        if ("bos_entityobject".equals(entity)) {
            return pk != null && kd.bos.entity.EntityMetadataCache.exists(pk.toString());
        }
        return kd.bos.host.Store.exists(entity, pk);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Query.objects(entity, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entity, String fields, QFilter[] filters, String orderBy) {
        return dataSet(Query.rows(entity, fields, filters, orderBy, -1));
    }

    /** A data set over flat rows (also used for the rows raw SQL gives). */
    public static DataSet dataSet(DynamicObjectCollection rows) {
        Iterator<DynamicObject> it = rows.iterator();
        return new DataSet() {
            public DataSet distinct() {
                DynamicObjectCollection unique = new DynamicObjectCollection(rows.getDynamicObjectType());
                java.util.Set<Object> seen = new java.util.HashSet<>();
                it.forEachRemaining(o -> {
                    if (seen.add(new java.util.ArrayList<>(o.values().values()))) {
                        unique.add(o);
                    }
                });
                return dataSet(unique);
            }

            public boolean hasNext() {
                return it.hasNext();
            }

            public Row next() {
                DynamicObject o = it.next();
                return new Row() {
                    public Long getLong(String f) {
                        return o.get(f) == null ? null : Convert.toLong(o.get(f));
                    }

                    public String getString(String f) {
                        return Convert.toText(o.get(f));
                    }
                };
            }

            public void close() {
            }
        };
    }
}
