/*
 * Reads the per-organization change-to-empty parameter for many organizations in one query. Every
 * requested org is first seeded with false, so the map has an entry for each one.
 */
package kd.fi.fa.business.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 固定资产系统参数, 按核算组织保存在 fa_sysparam 中(参数标识 paramkey, 参数值 paramvalue)。
 */
public class SystemParamHelper {

    /** 参数: 本次变更后为空等同于变更后无该字段值 */
    private static final String CHANGE_EMPTY = "fa_change_empty";

    /**
     * 查询组织的"变更为空"参数, 没有设置时为否。
     *
     * @param orgId 组织
     * @return 参数值
     */
    public static boolean getChangeEmptyParam(long orgId) {
        // The map always holds orgId from the seeding step, so unboxing the result never meets
        // null.
        return getChangeEmptyParam(List.of(orgId)).get(orgId);
    }

    /**
     * 查询各组织的"变更为空"参数, 没有设置的组织为否。
     *
     * @param orgIds 组织
     * @return 组织 -> 参数值
     */
    public static Map<Long, Boolean> getChangeEmptyParam(List<Long> orgIds) {
        Map<Long, Boolean> result = new HashMap<>(orgIds.size());
        for (Long orgId : orgIds) {
            // Defaults are set first and then overwritten by stored rows, so an organization
            // without a row stays false.
            result.put(orgId, Boolean.FALSE);
        }
        QFilter filter = new QFilter("org", "in", orgIds).and("paramkey", "=", CHANGE_EMPTY);
        for (DynamicObject param : QueryServiceHelper.query("fa_sysparam", "org,paramvalue", filter.toArray())) {
            // Any paramvalue other than "true" parses as false.
            result.put(param.getLong("org"), Boolean.parseBoolean(param.getString("paramvalue")));
        }
        return result;
    }
}
