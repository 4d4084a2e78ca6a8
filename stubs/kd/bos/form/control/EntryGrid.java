/* Stand-in for the kd.bos platform (not the platform itself): the grid of an entry; cell styles are recorded on the view. */
package kd.bos.form.control;

import java.util.List;

import kd.bos.mvc.bill.BillView;

public class EntryGrid extends Control {
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle s : styles) {
            ((BillView) view).record("cell style " + key + "[" + s.getRow() + "]." + s.getFieldKey()
                    + ": fore " + s.getForeColor() + ", back " + s.getBackColor());
        }
    }

    public int[] getSelectRows() {
        int row = view.getModel().getEntryCurrentRowIndex(key);
        return row < 0 ? new int[0] : new int[]{row};
    }
}
