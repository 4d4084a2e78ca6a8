package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 财务卡片编辑工具
 */
public class FaFinEditUtils {

    /**
     * 折旧体系的资产政策中适用于资产类别的分录: 类别本身有设置取本身, 否则取最近的上级类别的设置。
     *
     * @param depresystemId      折旧体系
     * @param assetCatLongNumber 资产类别长编码
     * @return 资产政策分录, 没有时为 null
     */
    public static DynamicObject getAssetPolicyEntryByBook(long depresystemId, String assetCatLongNumber) {
        if (assetCatLongNumber == null || assetCatLongNumber.isEmpty()) {
            return null;
        }
        DynamicObject found = null;
        int foundLength = -1;
        DynamicObject[] policies = BusinessDataServiceHelper.load("fa_assetpolicy", "id,entryentity.assetcat",
                new QFilter[] {new QFilter("depresystem", "=", depresystemId)});
        for (DynamicObject policy : policies) {
            for (DynamicObject entry : policy.getDynamicObjectCollection("entryentity")) {
                String longNumber = entry.getString("assetcat.longnumber");
                boolean selfOrParent = longNumber != null && (assetCatLongNumber.equals(longNumber)
                        || assetCatLongNumber.startsWith(longNumber)
                        && !Character.isLetterOrDigit(assetCatLongNumber.charAt(longNumber.length())));
                if (selfOrParent && longNumber.length() > foundLength) {
                    found = entry;
                    foundLength = longNumber.length();
                }
            }
        }
        return found;
    }
}
