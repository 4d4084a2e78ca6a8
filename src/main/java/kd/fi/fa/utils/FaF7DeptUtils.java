/*
 * Restricts department lookups: one helper makes a basedata lookup single select, and the other
 * limits the department list to the ids the asset-unit helper returns for the org and asset unit.
 */
package kd.fi.fa.utils;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;

/**
 * 部门F7过滤
 */
public class FaF7DeptUtils {

    /**
     * 基础资料F7设为单选
     */
    public static void setBaseDataSingleSelect(BasedataEdit edit) {
        // The listener runs before each lookup opens, so single select is set again every time the
        // list is shown.
        edit.addBeforeF7SelectListener(evt -> ((ListShowParameter) evt.getFormShowParameter()).setMultiSelect(false));
    }

    /**
     * 部门只能选资产单元(没有时为核算组织)可用的部门
     */
    public static void beforeDeptSelect(BeforeF7SelectEvent evt, DynamicObject org, DynamicObject assetUnit) {
        List<Long> deptIds = FaAssetUnitAndUseDeptUnits.getUseDeptIds(org, assetUnit);
        ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters().add(new QFilter("id", "in", deptIds));
    }
}
