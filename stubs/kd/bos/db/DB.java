/*
 * Stand-in for the kd.bos platform (not the platform itself): raw SQL, run in an in-memory H2
 * database over the stand-in store's data. The tables the SQL names are made from the schemas
 * (table and column names as the schemas give them; an entry table holds its row key in fentryid
 * and its bill's key in fid) and filled from the store; the builder's values are bound as parameters.
 */
package kd.bos.db;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.RefIdProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.host.Convert;
import kd.bos.host.Store;
import kd.bos.servicehelper.QueryServiceHelper;

public class DB {
    /**
     * The algoKey and route arguments are ignored in this stub; the platform uses the route to
     * choose the database, while every call here runs the SQL in a new in-memory H2 database.
     */
    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder sql) {
        String text = sql.getSql();
        // H2 gives an unnamed "jdbc:h2:mem:" database to this connection alone and drops it on
        // close. Its tables are therefore rebuilt from the store on each call, and anything the
        // SQL writes is lost, unlike on a real database.
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:")) {
            for (MainEntityType main : entities(text)) {
                if (!main.getName().equals(main.getStore())) {
                    continue;
                }
                List<DynamicObject> stored = Store.stored(main.getName());
                for (EntityType t : main.getAllEntities().values()) {
                    if (t.getAlias() != null && mentions(text, t.getAlias())) {
                        fill(c, main, t, stored);
                    }
                }
            }
            try (PreparedStatement ps = c.prepareStatement(text)) {
                List<Object> params = sql.getParams();
                for (int i = 0; i < params.size(); i++) {
                    ps.setObject(i + 1, params.get(i));
                }
                return QueryServiceHelper.dataSet(rows(ps.executeQuery()));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("SQL failed: " + e.getMessage(), e);
        }
    }

    /** The entities whose schemas name a table (of the entity or of an entry) that the SQL names. */
    private static List<MainEntityType> entities(String sql) throws SQLException {
        List<MainEntityType> types = new ArrayList<>();
        Pattern table = Pattern.compile("\"table\"\\s*:\\s*\"(\\w+)\"");
        try (Stream<Path> files = Files.list(Path.of(DB.class.getResource("/schema").toURI()))) {
            for (Path f : files.filter(p -> p.toString().endsWith(".json")).sorted().toList()) {
                if (table.matcher(Files.readString(f)).results().anyMatch(m -> mentions(sql, m.group(1)))) {
                    String name = f.getFileName().toString();
                    types.add(EntityMetadataCache.getDataEntityType(name.substring(0, name.length() - 5)));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new SQLException(e);
        }
        return types;
    }

    private static boolean mentions(String sql, String table) {
        return Pattern.compile("(?i)\\b" + Pattern.quote(table) + "\\b").matcher(sql).find();
    }

    /** Makes the table of an entity or entry and inserts the rows the store holds for it. */
    private static void fill(Connection c, MainEntityType main, EntityType t, List<DynamicObject> stored) throws SQLException {
        String[] keys = !(t instanceof EntryType) ? new String[]{"fid"} : new String[]{"fentryid", "fid"};
        Map<String, DynamicProperty> cols = new LinkedHashMap<>();
        for (IDataEntityProperty p : t.getProperties()) {
            if (!"id".equals(p.getName()) && !(p instanceof RefIdProperty) && !(p instanceof ICollectionProperty)) {
                cols.put(p.getAlias(), (DynamicProperty) p);
            }
        }
        StringBuilder ddl = new StringBuilder("create table " + t.getAlias() + " (");
        for (String k : keys) {
            ddl.append(k).append(" bigint, ");
        }
        cols.forEach((col, p) -> ddl.append(col).append(' ').append(sqlType(p)).append(", "));
        ddl.setLength(ddl.length() - 2);
        try (Statement s = c.createStatement()) {
            s.execute(ddl.append(')').toString());
        }
        String insert = "insert into " + t.getAlias() + " values (" + "?, ".repeat(keys.length + cols.size() - 1) + "?)";
        try (PreparedStatement ps = c.prepareStatement(insert)) {
            for (DynamicObject header : stored) {
                for (Object[] row : rows(main, t, header)) {
                    DynamicObject o = (DynamicObject) row[0];
                    int i = 1;
                    for (int k = 1; k < row.length; k++) {
                        ps.setObject(i++, number(row[k]));
                    }
                    for (Map.Entry<String, DynamicProperty> col : cols.entrySet()) {
                        ps.setObject(i++, value(col.getValue(), o.values().get(col.getValue().getName())));
                    }
                    ps.executeUpdate();
                }
            }
        }
    }

    /** The objects of the type under a stored bill, each with its keys (own, bill's). */
    private static List<Object[]> rows(MainEntityType main, EntityType t, DynamicObject header) {
        List<Object[]> out = new ArrayList<>();
        if (!(t instanceof EntryType)) {
            out.add(new Object[]{header, header.getPkValue()});
        } else {
            for (DynamicObject r : entry(header, t.getName())) {
                out.add(new Object[]{r, r.getPkValue(), header.getPkValue()});
            }
        }
        return out;
    }

    private static List<DynamicObject> entry(DynamicObject o, String name) {
        Object rows = o.values().get(name);
        return rows == null ? List.of() : (DynamicObjectCollection) rows;
    }

    private static String sqlType(DynamicProperty p) {
        if (p instanceof BasedataProp || p instanceof LongProp) {
            return "bigint";
        }
        if (p instanceof IntegerProp) {
            return "int";
        }
        if (p instanceof DecimalProp) {
            return "decimal(38, 10)";
        }
        if (p instanceof BooleanProp) {
            return "boolean";
        }
        if (p instanceof DateProp) {
            return "timestamp";
        }
        return "varchar";
    }

    private static Object value(DynamicProperty p, Object v) {
        if (v instanceof DynamicObject || p instanceof BasedataProp || p instanceof LongProp) {
            return number(v);
        }
        if (v instanceof Date) {
            return new Timestamp(((Date) v).getTime());
        }
        return v instanceof Enum ? ((Enum<?>) v).name() : v;
    }

    /** A key as a number; a key that is no number (or none) gives null. */
    private static Long number(Object v) {
        Object key = Convert.key(v);
        return key instanceof Long ? (Long) key : null;
    }

    /** The result's rows, its columns named by their labels in lower case. */
    private static DynamicObjectCollection rows(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        DynamicObjectType rowType = new DynamicObjectType("sql");
        for (int i = 1; i <= md.getColumnCount(); i++) {
            if (rowType.getProperty(md.getColumnLabel(i).toLowerCase()) == null) {
                rowType.addProperty(new DynamicProperty(md.getColumnLabel(i).toLowerCase()));
            }
        }
        DynamicObjectCollection out = new DynamicObjectCollection(rowType);
        while (rs.next()) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Object v = rs.getObject(i);
                row.values().putIfAbsent(md.getColumnLabel(i).toLowerCase(), v instanceof BigDecimal ? new BigDecimal(((BigDecimal) v).stripTrailingZeros().toPlainString()) : v);
            }
            out.add(row);
        }
        return out;
    }
}
