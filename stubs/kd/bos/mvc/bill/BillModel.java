/*
 * Stand-in for the kd.bos platform (not the platform itself): a bill's data model. setValue turns
 * the value into the field's kind and, unless the value is unchanged or the model is in init mode,
 * fires beforePropertyChanged and propertyChanged on every plug-in of the form.
 */
package kd.bos.mvc.bill;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.RefIdProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.Convert;

public class BillModel implements IDataModel {
    private final MainEntityType type;
    private final BillView view;
    private DynamicObject data;
    private boolean dataChanged;
    private int init;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, Object> context = new HashMap<>();

    public BillModel(MainEntityType type, BillView view) {
        this.type = type;
        this.view = view;
    }

    public void setDataEntity(DynamicObject data) {
        this.data = data;
        currentRows.clear();
    }

    public Object createNewData() {
        setDataEntity(new DynamicObject(type));
        return data;
    }

    /** The given object becomes the bill, and the form binds it again as it would on opening. */
    public Object createNewData(DynamicObject newData) {
        setDataEntity(newData);
        view.record("bill replaced: id " + newData.getPkValue());
        view.bind();
        return data;
    }

    public DynamicObject getDataEntity() {
        return data;
    }

    public DynamicObject getDataEntity(boolean includeEntries) {
        // The flag is ignored in this stub, so the whole bill comes back either way, whereas the
        // platform gives all entry rows only when it is true.
        return data;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public IDataEntityProperty getProperty(String name) {
        return type.findProperty(name);
    }

    /** The entry that holds a field, or null for a header field. */
    private String entryOf(String name) {
        IDataEntityProperty p = type.findProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("no field " + name + " on " + type.getName());
        }
        return p.getParent() instanceof EntryType ? p.getParent().getName() : null;
    }

    /** The rows of an entry; a sub-entry's rows are those of its parent's current row. */
    private DynamicObjectCollection rows(String entry) {
        EntryType t = (EntryType) type.getAllEntities().get(entry);
        if (t.getParentEntry() == null) {
            return data.getDynamicObjectCollection(entry);
        }
        DynamicObject parent = row(t.getParentEntry(), getEntryCurrentRowIndex(t.getParentEntry()));
        return parent == null ? new DynamicObjectCollection(t) : parent.getDynamicObjectCollection(entry);
    }

    private DynamicObject row(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    public Object getValue(String name) {
        String entry = entryOf(name);
        return getValue(name, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    public Object getValue(String name, int row) {
        String entry = entryOf(name);
        DynamicObject target = entry == null ? data : row(entry, row);
        return target == null ? null : target.get(name);
    }

    public void setValue(String name, Object value) {
        String entry = entryOf(name);
        setValue(name, value, entry == null ? 0 : getEntryCurrentRowIndex(entry));
    }

    public void setValue(String name, Object value, int row) {
        String entry = entryOf(name);
        DynamicObject target = entry == null ? data : row(entry, row);
        if (target == null) {
            throw new IndexOutOfBoundsException("no row " + row + " in " + entry);
        }
        DynamicProperty p = target.getDataEntityType().getProperty(name);
        if (p instanceof RefIdProperty) {
            name = ((RefIdProperty) p).getRefProperty();
            p = target.getDataEntityType().getProperty(name);
        }
        Object old = target.get(name);
        Object converted = p instanceof ICollectionProperty ? Convert.collection((ICollectionProperty) p, value) : p.convert(value);
        if (p.same(old, converted)) {
            return;
        }
        ChangeData[] changes = {new ChangeData(row, target, old, converted)};
        boolean fire = init == 0;
        List<AbstractFormPlugin> plugins = view.getPlugins();
        if (fire) {
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforePropertyChanged(new PropertyChangedArgs(p, changes));
            }
        }
        target.set(name, converted);
        dataChanged = true;
        view.record("value " + name + (entry == null ? "" : "[" + row + "]") + ": " + Convert.show(old) + " -> " + Convert.show(converted));
        if (fire) {
            for (AbstractFormPlugin plugin : plugins) {
                plugin.propertyChanged(new PropertyChangedArgs(p, changes));
            }
        }
    }

    /** Sets a field of a sub-entry row under the given row of its parent entry. */
    public void setValue(String name, Object value, int row, int parentRow) {
        EntryType t = (EntryType) type.getAllEntities().get(entryOf(name));
        setEntryCurrentRowIndex(t.getParentEntry(), parentRow);
        setValue(name, value, row);
    }

    public DynamicObjectCollection getEntryEntity(String entry) {
        return rows(entry);
    }

    public DynamicObject getEntryRowEntity(String entry, int row) {
        return row(entry, row);
    }

    public int getEntryRowCount(String entry) {
        return rows(entry).size();
    }

    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, rows(entry).size());
    }

    public int insertEntryRow(String entry, int row) {
        DynamicObjectCollection rows = rows(entry);
        rows.add(row, new DynamicObject(rows.getDynamicObjectType()));
        renumber(rows);
        currentRows.put(entry, row);
        dataChanged = true;
        view.record("row added " + entry + "[" + row + "]");
        return row;
    }

    public void deleteEntryData(String entry) {
        DynamicObjectCollection rows = rows(entry);
        if (!rows.isEmpty()) {
            view.record("rows deleted " + entry + ": " + rows.size());
            rows.clear();
            dataChanged = true;
        }
        currentRows.put(entry, -1);
    }

    public void deleteEntryRow(String entry, int row) {
        deleteEntryRows(entry, new int[]{row});
    }

    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = rows(entry);
        int[] sorted = rowIndexes.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            rows.remove(sorted[i]);
            view.record("row deleted " + entry + "[" + sorted[i] + "]");
        }
        renumber(rows);
        dataChanged = true;
        currentRows.put(entry, rows.isEmpty() ? -1 : 0);
    }

    /** Rows are numbered from 1 in their order (seq). */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    public int getEntryCurrentRowIndex(String entry) {
        Integer row = currentRows.get(entry);
        if (row == null) {
            return rows(entry).isEmpty() ? -1 : 0;
        }
        return row;
    }

    public void setEntryCurrentRowIndex(String entry, int row) {
        currentRows.put(entry, row);
    }

    public void setDataChanged(boolean changed) {
        this.dataChanged = changed;
    }

    public boolean getDataChanged() {
        return dataChanged;
    }

    public void beginInit() {
        init++;
    }

    public void endInit() {
        init = Math.max(0, init - 1);
    }

    public Object getContextVariable(String name) {
        return context.get(name);
    }
}
