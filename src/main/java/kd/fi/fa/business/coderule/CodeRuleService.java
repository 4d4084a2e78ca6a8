/*
 * Answers whether a bill type has a coding rule for an organization. getInstance captures the
 * entity name and org id, and isExistRule checks bos_coderule with them.
 */
package kd.fi.fa.business.coderule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 编码规则服务: 单据在组织下的编码规则(bos_coderule, 不指定组织的规则适用于所有组织)。
 */
public class CodeRuleService {

    private final String entityNumber;
    private final long orgId;

    private CodeRuleService(String entityNumber, long orgId) {
        this.entityNumber = entityNumber;
        this.orgId = orgId;
    }

    /**
     * @param bill  单据
     * @param orgId 组织id
     */
    public static CodeRuleService getInstance(DynamicObject bill, String orgId) {
        // orgId must be a numeric string, otherwise Long.parseLong throws NumberFormatException.
        return new CodeRuleService(bill.getDataEntityType().getName(), Long.parseLong(orgId));
    }

    /**
     * 单据在该组织下是否有编码规则
     */
    public boolean isExistRule() {
        // Matches rules for this org or rules with no org, so a rule that applies to all orgs also
        // counts.
        QFilter filter = new QFilter("bizobject", "=", entityNumber)
                .and(new QFilter("org", "=", orgId).or(new QFilter("org", "is null", null)));
        return QueryServiceHelper.exists("bos_coderule", filter.toArray());
    }
}
