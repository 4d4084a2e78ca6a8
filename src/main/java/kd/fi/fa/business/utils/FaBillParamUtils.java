package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据参数: 保存在固定资产参数(fa_sysparam)中, 指定单据时参数标识为“单据标识.参数标识”。
 */
public class FaBillParamUtils {

    /**
     * 布尔型参数, 未设置时为否
     *
     * @param orgId    核算组织, 为空时取不分组织的参数
     * @param appId    应用, 为空时为固定资产
     * @param formId   单据, 为空时为公共参数
     * @param paramKey 参数标识
     * @return 参数值
     */
    public static Boolean getBooleanValue(Long orgId, String appId, String formId, String paramKey) {
        String key = formId == null ? paramKey : formId + "." + paramKey;
        QFilter filter = new QFilter("paramkey", "=", key)
                .and(orgId == null ? new QFilter("org", "is null", null) : new QFilter("org", "=", orgId));
        DynamicObject param = QueryServiceHelper.queryOne("fa_sysparam", "paramvalue", filter.toArray());
        return param != null && Boolean.parseBoolean(param.getString("paramvalue"));
    }
}
