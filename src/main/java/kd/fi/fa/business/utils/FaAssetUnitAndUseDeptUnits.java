/*
 * Checks that a use department lies in an asset unit's org subtree, falling back to the accounting
 * org. It loads every org with its parent and walks down from the unit.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 资产单元与使用部门: 资产单元可用的部门是资产单元本身及其下级组织(没有资产单元时按核算组织)。
 */
public class FaAssetUnitAndUseDeptUnits {

    /**
     * 校验使用部门是否在资产单元的可用范围之内; 没有部门时不校验
     *
     * @param org       核算组织
     * @param assetUnit 资产单元
     * @param deptId    部门
     * @return 是否可用
     */
    public static boolean checkUseDeptByAssetUnit(DynamicObject org, DynamicObject assetUnit, Long deptId) {
        // A null or 0 department passes without querying orgs.
        return deptId == null || deptId == 0L || getUseDeptIds(org, assetUnit).contains(deptId);
    }

    /**
     * 资产单元(没有时为核算组织)及其全部下级组织
     */
    public static List<Long> getUseDeptIds(DynamicObject org, DynamicObject assetUnit) {
        DynamicObject unit = assetUnit != null ? assetUnit : org;
        List<Long> deptIds = new ArrayList<>();
        // With neither unit nor org the list is empty, so any nonzero department fails the check.
        if (unit == null) {
            return deptIds;
        }
        deptIds.add(unit.getLong("id"));
        // Loads the id and parent of every org on each call.
        List<DynamicObject> orgs = QueryServiceHelper.query("bos_org", "id,parent", null);
        // The list grows during the loop, so children of newly added orgs are scanned too. The
        // contains check keeps ids unique and stops a parent cycle from looping forever.
        for (int i = 0; i < deptIds.size(); i++) {
            for (DynamicObject o : orgs) {
                if (o.getLong("parent") == deptIds.get(i) && !deptIds.contains(o.getLong("id"))) {
                    deptIds.add(o.getLong("id"));
                }
            }
        }
        return deptIds;
    }
}
