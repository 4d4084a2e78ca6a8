/*
 * Decides whether a card's year-to-date depreciation shows as zero for a queried period, by
 * comparing the fiscal year of the queried period with that of the period that owns the amount.
 */
package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.utils.PeriodUtil;

/**
 * 本年累计折旧的显示
 */
public class AddUpYearDepreUtils {

    /**
     * 按查询期间看卡片时本年累计折旧是否应为0: 查询期间所在的会计年度晚于卡片本年累计折旧所属的年度。
     * 本年累计折旧所属的期间为卡片的业务期间, 没有时取卡片期间, 都没有(期初卡片)时取账簿启用期间;
     * 查询期间在卡片截止期间之后时卡片不在该期间有效, 不处理。
     *
     * @param bizPeriodId       卡片业务期间
     * @param endPeriodId       卡片截止期间
     * @param bookStartPeriodId 账簿启用期间
     * @param queryPeriodId     查询期间
     * @param cardPeriodId      卡片期间
     * @return 是否置为0
     */
    public static boolean isSetAddUpYearDepreZero(Long bizPeriodId, Long endPeriodId, long bookStartPeriodId,
            Long queryPeriodId, long cardPeriodId) {
        // Both 0 and null count as absent, e.g. bizPeriodId null and cardPeriodId 0 fall back to
        // bookStartPeriodId.
        long ownPeriodId = bizPeriodId != null && bizPeriodId != 0L ? bizPeriodId
                : cardPeriodId != 0L ? cardPeriodId : bookStartPeriodId;
        DynamicObject ownPeriod = PeriodUtil.getPeriodDynById(ownPeriodId);
        DynamicObject queryPeriod = PeriodUtil.getPeriodDynById(queryPeriodId);
        // If either period cannot be found, the value is left as is.
        if (ownPeriod == null || queryPeriod == null) {
            return false;
        }
        // An endperiod of null, 0 or 99999999999 is not checked against the query date.
        if (endPeriodId != null && endPeriodId != 0L && endPeriodId != 99999999999L) {
            DynamicObject endPeriod = PeriodUtil.getPeriodDynById(endPeriodId);
            if (endPeriod != null && queryPeriod.getDate("begindate").after(endPeriod.getDate("enddate"))) {
                return false;
            }
        }
        // Owning year 2024 and query year 2025 give true; any query period in the same year gives
        // false.
        return queryPeriod.getInt("periodyear") > ownPeriod.getInt("periodyear");
    }
}
