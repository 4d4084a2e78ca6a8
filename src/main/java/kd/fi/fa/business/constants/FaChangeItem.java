package kd.fi.fa.business.constants;

import java.util.Set;

/**
 * 变更项常量
 */
public class FaChangeItem {

    /**
     * 只能“追溯调整”的变更项(变更单上“未来适用”取否并锁定), 格式为 卡片.字段: 资本化日期变了, 以前期间的折旧随之重算。
     */
    public static final Set<String> IS_ADJUST_DEPRE_CLOSE = Set.of("fa_card_fin.capitdate");

    /**
     * 只能“未来适用”的变更项(变更单上“未来适用”取是并锁定), 格式为 卡片.字段: 直接调整的累计折旧只影响以后期间。
     */
    public static final Set<String> IS_ADJUST_DEPRE_OPEN = Set.of("fa_card_fin.accumdepre");

    /**
     * 可以做“未来适用”(调整以后期间折旧)的变更项, 格式为 卡片.字段: 影响以后期间折旧计算的财务卡片字段。
     */
    public static final Set<String> ENABLE_MODIFY_IS_ADJUST_DEPRE = Set.of(
            "fa_card_fin.originalval", "fa_card_fin.preresidualval", "fa_card_fin.netresidualvalrate",
            "fa_card_fin.preusingamount", "fa_card_fin.depredamount", "fa_card_fin.usemonth",
            "fa_card_fin.depremethod", "fa_card_fin.workloadunit");
}
