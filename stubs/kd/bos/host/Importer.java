/*
 * Part of the stand-in host for the kd.bos platform (not the platform itself): imports a batch of
 * source rows (maps, as an import file gives them) into a form's entity. initImportData runs once
 * with all rows (an exception fails the batch, a cancel message drops that row); then for each row
 * beforeImportData on the same map, the bill built in the model from the row (a row naming a stored
 * record by its id, or by its number with the option "importtype": "override", updates that record),
 * afterImportData with the model holding that bill, and the bill saved unless the row was cancelled or threw.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.LongProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;

public class Importer {
    /** Imports the rows and returns one result line per row (or one for a failed batch). */
    public static List<String> run(String formId, List<Map<String, Object>> rows, Map<String, Object> option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.ADDNEW);
        BillView view = Forms.view(type, p);
        List<String> results = new ArrayList<>();
        ThreadCache.clear();
        try {
            view.getModel().createNewData();
            rows.forEach(row -> typed(type, row));
            InitImportDataEventArgs init = new InitImportDataEventArgs(view.getModel(), rows);
            try {
                for (AbstractFormPlugin plugin : view.getPlugins()) {
                    plugin.initImportData(init);
                }
            } catch (RuntimeException e) {
                results.add("batch failed: " + e.getMessage());
                return results;
            }
            for (int i = 0; i < rows.size(); i++) {
                view.takeOutput();
                results.add("row " + i + ": " + importRow(view, type, rows.get(i), init.getCancelMessages().get(i), option));
            }
        } finally {
            ThreadCache.clear();
        }
        return results;
    }

    /** Numbers as an import file's reader gives them for their fields: a decimal field's as BigDecimal, a key as Long. */
    private static void typed(DynamicObjectType type, Map<String, Object> row) {
        for (Map.Entry<String, Object> e : row.entrySet()) {
            IDataEntityProperty p = type.getProperty(e.getKey());
            Object v = e.getValue();
            if (p instanceof ICollectionProperty && v instanceof List) {
                for (Object r : (List<?>) v) {
                    if (r instanceof Map) {
                        typed(((ICollectionProperty) p).getDynamicCollectionItemPropertyType(), (Map<String, Object>) r);
                    }
                }
            } else if (v instanceof Number && p instanceof DecimalProp) {
                e.setValue(Convert.toDecimal(v));
            } else if (v instanceof Number && p instanceof LongProp) {
                e.setValue(((Number) v).longValue());
            }
        }
    }

    private static String importRow(BillView view, MainEntityType type, Map<String, Object> row, List<String> initMessages,
            Map<String, Object> option) {
        if (initMessages != null) {
            return "cancelled: " + String.join("; ", initMessages);
        }
        try {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view.getModel(), row, option);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.beforeImportData(before);
            }
            if (before.isCancel()) {
                return "cancelled: " + String.join("; ", before.getCancelMessages());
            }
            Object pk = row.containsKey("id") ? row.get("id") : "override".equals(option.get("importtype")) && row.get("number") != null
                    ? Store.findId(type.getName(), Map.of("number", row.get("number"))) : null;
            DynamicObject stored = pk == null ? null : Store.load(type.getName(), pk);
            view.getModel().setDataEntity(stored == null ? Store.fromMap(type, row, true) : Store.setAll(stored, row, true));
            ImportDataEventArgs after = new ImportDataEventArgs(view.getModel(), row, option);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.afterImportData(after);
            }
            if (after.isCancel()) {
                return "cancelled: " + String.join("; ", after.getCancelMessages());
            }
            DynamicObject bill = Store.save(view.getModel().getDataEntity());
            return "saved, id " + bill.getPkValue() + (bill.containsProperty("number") ? " (" + bill.getString("number") + ")" : "")
                    + String.join("", view.takeOutput().stream().map(l -> "\n    " + l).toList());
        } catch (RuntimeException e) {
            return "failed: " + e.getMessage();
        }
    }
}
