/*
 * Adds an accounting-org condition to the cost-centre lookup's list filters, so only cost centres
 * whose accountorg is the given org are listed.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 成本中心F7过滤
 */
public class FaF7CostCenterUtils {

    /**
     * 成本中心只能选核算组织下的, 没有组织时不过滤
     */
    public static void beforeCostCenterSelect(BeforeF7SelectEvent evt, DynamicObject org) {
        // With no org nothing is added, and the lookup keeps whatever filters it already has.
        if (org == null) {
            return;
        }
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters()
                .add(new QFilter("accountorg", "=", org.getLong("id")));
    }
}
