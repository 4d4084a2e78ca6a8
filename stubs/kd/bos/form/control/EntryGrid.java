/* Stand-in for the kd.bos platform (not the platform itself): the grid of an entry; cell styles are recorded on the view. */
package kd.bos.form.control;

import java.util.List;

import kd.bos.mvc.bill.BillView;

public class EntryGrid extends Control {
    public void setCellStyle(List<CellStyle> styles) {
        for (CellStyle s : styles) {
            ((BillView) view).record("cell style " + key + "[" + s.getRow() + "]." + s.getFieldKey()
                    + ": fore " + s.getForeColor());
        }
    }

    /** Sets a property of a column; the header a person sees is recorded on the view. */
    public void setColumnProperty(String column, String property, Object value) {
        ((BillView) view).state(column + " " + property, property + " " + value);
    }

    public void addHyperClickListener(kd.bos.form.events.HyperLinkClickListener listener) {
        addListener(listener);
    }
}
