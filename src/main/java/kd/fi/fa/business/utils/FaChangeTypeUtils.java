/*
 * Classifies change types and change items. Two checks recognize a preset change type by requiring
 * both the issystem flag and a fixed number. A third check decides whether a set of change items
 * touches only real-card fields other than the real account date. A user-defined type that reuses
 * a preset number does not match, because issystem must also be true.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 变更类型工具类
 */
public class FaChangeTypeUtils {

    /** 系统预置变更类型: 折旧方法变更(工作量法) */
    private static final String SYS_PRE_DEPREMETHOD_CHG_4_WORKLOAD = "FA_DEPREMETHOD_WORKLOAD";

    /** 系统预置变更类型: 使用权资产变更 */
    private static final String SYS_PRE_USUFRUCT_ASSETS_CHG = "FA_USUFRUCT_ASSETS";

    /**
     * 是否为系统预置的使用权资产变更类型
     *
     * @param changeType 变更类型, 可为空
     */
    public static boolean isSystemPreUsufructAssetsChg(DynamicObject changeType) {
        return changeType != null && changeType.getBoolean("issystem")
                && SYS_PRE_USUFRUCT_ASSETS_CHG.equals(changeType.getString("number"));
    }

    /**
     * 变更项是否只能从本期期初开始生效: 只变更管理域(实物卡片)的信息时不影响折旧, 业务日期只取本期期初;
     * 实物卡片的启用日期联动财务卡片的资本化日期, 不算管理域。
     *
     * @param changeItems 变更项(topic, number)
     */
    public static boolean changeItemOnlyCurPeriodBeginDay(DynamicObjectCollection changeItems) {
        // A null or empty item set gives false, so a bill without change items is not treated as
        // current-period-only.
        if (changeItems == null || changeItems.isEmpty()) {
            return false;
        }
        for (DynamicObject item : changeItems) {
            // Any item outside fa_card_real, or the realaccountdate item, makes the whole set
            // false. For example, items name and unit, both on fa_card_real, give true.
            if (!"fa_card_real".equals(item.getString("topic")) || "realaccountdate".equals(item.getString("number"))) {
                return false;
            }
        }
        return true;
    }

    /**
     * 是否为系统预置的折旧方法变更(工作量法)变更类型
     *
     * @param changeType 变更类型, 可为空
     */
    public static boolean isSystemPreDepreMethodChg4Workload(DynamicObject changeType) {
        return changeType != null && changeType.getBoolean("issystem")
                && SYS_PRE_DEPREMETHOD_CHG_4_WORKLOAD.equals(changeType.getString("number"));
    }
}
