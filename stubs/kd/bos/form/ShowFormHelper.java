/* Stand-in for the kd.bos platform (not the platform itself): builds the parameters of a list to pick from. */
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {
    public static ListShowParameter createShowListForm(String entity, boolean multiSelect) {
        ListShowParameter p = new ListShowParameter();
        p.setBillFormId(entity);
        p.setFormId(entity);
        p.setMultiSelect(multiSelect);
        return p;
    }
}
