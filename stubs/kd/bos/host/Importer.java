/*
 * Part of the stand-in host for the kd.bos platform (not the platform itself): imports a batch of
 * source rows (maps, as an import file gives them) into a form's entity. initImportData runs once
 * with all rows (an exception fails the batch, a cancel message drops that row); then for each row
 * beforeImportData on the same map, a new bill built in the model from the row, afterImportData with
 * the model holding that bill, and the bill saved unless the row was cancelled or threw.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.InitImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.bill.BillView;

public class Importer {
    /** Imports the rows and returns one result line per row (or one for a failed batch). */
    public static List<String> run(String formId, List<Map<String, Object>> rows) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(formId);
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setStatus(OperationStatus.ADDNEW);
        BillView view = Forms.view(type, p);
        List<String> results = new ArrayList<>();
        ThreadCache.clear();
        try {
            view.getModel().createNewData();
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
                results.add("row " + i + ": " + importRow(view, type, rows.get(i), init.getCancelMessages().get(i)));
            }
        } finally {
            ThreadCache.clear();
        }
        return results;
    }

    private static String importRow(BillView view, MainEntityType type, Map<String, Object> row, List<String> initMessages) {
        if (initMessages != null) {
            return "cancelled: " + String.join("; ", initMessages);
        }
        try {
            BeforeImportDataEventArgs before = new BeforeImportDataEventArgs(view.getModel(), row);
            for (AbstractFormPlugin plugin : view.getPlugins()) {
                plugin.beforeImportData(before);
            }
            if (before.isCancel()) {
                return "cancelled: " + String.join("; ", before.getCancelMessages());
            }
            view.getModel().setDataEntity(Store.fromMap(type, row, true));
            ImportDataEventArgs after = new ImportDataEventArgs(view.getModel(), row);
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
