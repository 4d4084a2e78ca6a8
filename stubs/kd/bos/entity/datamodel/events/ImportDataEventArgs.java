/* Stand-in for the kd.bos platform (not the platform itself): one source row of an import, after its bill is built. */
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs extends EventObject {
    private final Map<String, Object> sourceData;
    private final List<String> cancelMessages = new ArrayList<>();
    private boolean cancel;
    private final Map<String, Object> option;

    public ImportDataEventArgs(Object source, Map<String, Object> sourceData, Map<String, Object> option) {
        super(source);
        this.sourceData = sourceData;
        this.option = option;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public void addCancelMessage(int row, int entryRow, String message) {
        cancelMessages.add(message);
    }

    /** The import's options: "importtype" as the import screen gives it (an import through the API gives none). */
    public Map<String, Object> getOption() {
        return option;
    }

    public List<String> getCancelMessages() {
        return cancelMessages;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
