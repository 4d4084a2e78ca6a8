/* Stand-in for the kd.bos platform (not the platform itself): an entry shown as cards; selection and row styles are recorded on the view. */
package kd.bos.form.cardentry;

import java.util.Map;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.mvc.bill.BillView;

public class CardEntry extends EntryGrid {
    public String getEntryKey() {
        return key;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        addListener(listener);
    }

    public void selectRows(int row) {
        view.getModel().setEntryCurrentRowIndex(key, row);
        ((BillView) view).state(key + " selected", "selected row " + row);
    }

    public void setCustomProperties(String rowKey, int row, Map<String, Object> properties) {
        ((BillView) view).record("style " + key + "[" + row + "]." + rowKey + ": " + properties);
    }
}
