/* Stand-in for the kd.bos platform (not the platform itself): an import batch, before its rows are built. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InitImportDataEventArgs extends EventObject {
    private final List<Map<String, Object>> sourceDataList;
    private final Map<Integer, List<String>> cancelMessages = new LinkedHashMap<>();

    public InitImportDataEventArgs(Object source, List<Map<String, Object>> sourceDataList) {
        super(source);
        this.sourceDataList = sourceDataList;
    }

    public List<Map<String, Object>> getSourceDataList() {
        return sourceDataList;
    }

    /** A message against a source row (and an entry row of it), which drops that row. */
    public void addCancelMessage(int row, int entryRow, int subEntryRow, String message) {
        cancelMessages.computeIfAbsent(row, k -> new ArrayList<>()).add(message);
    }

    public Map<Integer, List<String>> getCancelMessages() {
        return cancelMessages;
    }
}
