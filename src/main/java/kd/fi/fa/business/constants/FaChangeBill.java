package kd.fi.fa.business.constants;

import java.util.Set;

/**
 * 变更单常量
 */
public class FaChangeBill {

    /**
     * 财务卡片的金额、寿命类变更后字段(主、副账簿变更详情): 引入时没有填写则取卡片上的值(原值、累计折旧可按变动额计算),
     * 因此不做必录校验。
     */
    public static final Set<String> AFT_FIN_CARRY_FIELDS = Set.of(
            "m_aft_originalval", "m_aft_accumdepre", "m_aft_preresidualval", "m_aft_preusingamount", "m_aft_depredamount",
            "m_aft_netresidualvalrate",
            "o_aft_originalval", "o_aft_accumdepre", "o_aft_preresidualval", "o_aft_preusingamount", "o_aft_depredamount",
            "o_aft_netresidualvalrate");
}
