/*
 * Finds the asset units of an accounting organization in two queries. The relation rows give
 * candidate unit ids, and bos_org then keeps the enabled ones sorted by number.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 固定资产组织工具类: 核算组织(视图 "10")与资产单元(视图 "09")的关系保存在组织关系 bos_org_relation 中。
 */
public class FaOrgUnitUtil {

    /**
     * 核算组织下的资产单元
     *
     * @param acctOrgId    核算组织
     * @param onlyEnabled  是否只取启用的资产单元(调用方总是传是, 总是只取启用的)
     * @return 资产单元id
     */
    public static List<Long> getAssetUnitIdsByAccouting(long acctOrgId, boolean onlyEnabled) {
        QFilter filter = new QFilter("fromviewtype", "=", "10").and("fromorg", "=", acctOrgId).and("toviewtype", "=", "09");
        // The HashSet removes a unit that appears in more than one relation row.
        Set<Long> unitIds = new HashSet<>();
        for (DynamicObject relation : QueryServiceHelper.query("bos_org_relation", "toorg", filter.toArray())) {
            unitIds.add(relation.getLong("toorg"));
        }
        List<Long> result = new ArrayList<>(unitIds.size());
        // Returning early avoids running an "in" filter over an empty set.
        if (unitIds.isEmpty()) {
            return result;
        }
        QFilter unitFilter = new QFilter("id", "in", unitIds).and("enable", "=", true);
        // Result order comes from sorting by number, not from the relation rows.
        for (DynamicObject unit : QueryServiceHelper.query("bos_org", "id", unitFilter.toArray(), "number")) {
            result.add(unit.getLong("id"));
        }
        return result;
    }
}
