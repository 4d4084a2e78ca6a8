/*
 * Snapshot of one asset policy entry. The constructor copies the residual rate, using periods,
 * no-depreciation flag, add rule, depreciation method id and devaluation policy into final fields.
 * Only the add rule stays a reference to the entry's object. The constructor is package-private,
 * so instances are created through AssetPolicyHelper.
 */
package kd.fi.fa.business.finbd.policy;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 资产政策中一个资产类别的设置(资产政策分录)。
 */
public class AssetPolicyEntryModel {

    /** 残值率(%) */
    private final BigDecimal residualValueRate;

    /** 预计使用期间数(月) */
    private final BigDecimal preUsingAmount;

    /** 不提折旧 */
    private final boolean noDepre;

    /** 增加折旧规则 */
    private final DynamicObject addDepreRule;

    /** 折旧方法 */
    private final Long depreMethodId;

    /** 减值政策, "1" 为不允许减值 */
    private final String devaluePolicy;

    AssetPolicyEntryModel(DynamicObject policyEntry) {
        this.residualValueRate = policyEntry.getBigDecimal("residualvaluerate");
        this.preUsingAmount = policyEntry.getBigDecimal("preusingamount");
        this.noDepre = policyEntry.getBoolean("nodepre");
        this.addDepreRule = policyEntry.getDynamicObject("adddeprerule");
        // The method id is null when the entry has no method. The key is cast to Long, so a key of
        // another type throws ClassCastException.
        this.depreMethodId = policyEntry.getDynamicObject("depremethod") == null ? null
                : (Long) policyEntry.getDynamicObject("depremethod").getPkValue();
        this.devaluePolicy = policyEntry.getString("devaluepolicy");
    }

    public String getDevaluePolicy() {
        return devaluePolicy;
    }

    public BigDecimal getResidualValueRate() {
        return residualValueRate;
    }

    public BigDecimal getPreUsingAmount() {
        return preUsingAmount;
    }

    public boolean getNoDepre() {
        return noDepre;
    }

    public DynamicObject getAddDepreRule() {
        return addDepreRule;
    }

    public Long getAddDepreRuleId() {
        // Returns null without a rule, otherwise the rule's key cast to Long.
        return addDepreRule == null ? null : (Long) addDepreRule.getPkValue();
    }

    public Long getDepreMethodId() {
        return depreMethodId;
    }
}
