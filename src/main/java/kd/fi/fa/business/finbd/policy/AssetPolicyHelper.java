/*
 * Resolves the policy entry for a book and an asset category. The category-id overload loads the
 * category for its long number. The long-number overload loads the book for its depreciation
 * system. getAssetPolicyEntryModelById then does the lookup through FaFinEditUtils and wraps the
 * result. Each step returns null when its object is missing. The class also counts days for
 * day-based depreciation and loads the day and period units by fixed keys.
 */
package kd.fi.fa.business.finbd.policy;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.utils.FaFinEditUtils;

/**
 * 资产政策(fa_assetpolicy): 每个折旧体系一份, 分录按资产类别(财务)设置残值率、预计使用期间、是否折旧和增加折旧规则。
 * 账簿通过其折旧体系取资产政策。
 */
public class AssetPolicyHelper {

    /** 计量单位: 天 */
    private static final long UNIT_DAY = 2398056729196729344L;

    /** 计量单位: 期 */
    private static final long UNIT_PERIOD = 2398056813074420736L;

    /**
     * 按账簿(的折旧体系)和资产类别长编码取资产政策。
     *
     * @return 资产政策分录, 未维护时为 null
     */
    public static AssetPolicyEntryModel getAssetPolicyEntryModelByBook(long bookId, String assetCatLongNumber) {
        // The book comes from the platform cache.
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache(bookId, "fa_assetbook");
        if (assetBook == null) {
            return null;
        }
        return getAssetPolicyEntryModelById(assetBook.getLong(Fa.id("depresystem")), assetCatLongNumber);
    }

    /**
     * 按账簿(的折旧体系)和资产类别取资产政策。
     *
     * @return 资产政策分录, 未维护时为 null
     */
    public static AssetPolicyEntryModel getAssetPolicyEntryModelByBook(long bookId, long assetCatId) {
        DynamicObject assetCat = BusinessDataServiceHelper.loadSingleFromCache(assetCatId, "fa_assetcategory");
        return assetCat == null ? null : getAssetPolicyEntryModelByBook(bookId, assetCat.getString("longnumber"));
    }

    /**
     * 按折旧体系和资产类别长编码取资产政策: 类别本身有设置取本身, 否则取最近的上级类别的设置。
     *
     * @return 资产政策分录, 未维护时为 null
     */
    public static AssetPolicyEntryModel getAssetPolicyEntryModelById(long depreSystemId, String assetCatLongNumber) {
        // Without a category long number there is nothing to match, so there is no policy.
        if (StringUtils.isEmpty(assetCatLongNumber)) {
            return null;
        }
        DynamicObject found = FaFinEditUtils.getAssetPolicyEntryByBook(depreSystemId, assetCatLongNumber);
        return found == null ? null : new AssetPolicyEntryModel(found);
    }

    /**
     * 按日折旧的预计使用天数: 从开始日到其后若干个月的天数, 如 2024-01-01 起 12 个月为 366 天。
     */
    public static BigDecimal calcDayDepreUseDay(Date startDate, int months) {
        // No start date, or zero or negative months, gives 0 instead of a negative or meaningless
        // count.
        if (startDate == null || months <= 0) {
            return BigDecimal.ZERO;
        }
        // Counts up to the calendar date after adding the months, so the result follows real month
        // lengths and leap years.
        return BigDecimal.valueOf(DateUtil.getDiffDays(startDate, DateUtil.addMonth(startDate, months)));
    }

    /** 工作量单位: 天 */
    public static DynamicObject loadUnit_day() {
        return BusinessDataServiceHelper.loadSingleFromCache(UNIT_DAY, "bd_measureunits");
    }

    /** 工作量单位: 期 */
    public static DynamicObject loadUnit_period() {
        return BusinessDataServiceHelper.loadSingleFromCache(UNIT_PERIOD, "bd_measureunits");
    }
}
