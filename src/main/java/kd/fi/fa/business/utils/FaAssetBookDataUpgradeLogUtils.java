/*
 * Tells whether an org has a CUR_PERIOD_SPLIT entry in the asset book upgrade log, which marks
 * current-period splitting of card data as enabled for that org.
 */
package kd.fi.fa.business.utils;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 账簿数据升级日志(fa_assetbook_upgradelog): 组织做过的卡片数据升级。
 */
public class FaAssetBookDataUpgradeLogUtils {

    /** 升级类型: 卡片数据按当期拆分 */
    private static final String CUR_PERIOD_SPLIT = "CUR_PERIOD_SPLIT";

    /**
     * 组织是否启用了卡片数据的当期拆分(有该升级的日志)
     *
     * @param orgId 核算组织
     * @return 是否启用
     */
    public static boolean enableCurPeriodSplit(Long orgId) {
        // Only checks that such a row exists, and reads no fields from it.
        return QueryServiceHelper.exists("fa_assetbook_upgradelog",
                new QFilter("org", "=", orgId).and("upgradetype", "=", CUR_PERIOD_SPLIT).toArray());
    }
}
