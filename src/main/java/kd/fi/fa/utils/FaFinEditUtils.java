package kd.fi.fa.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.fi.fa.business.utils.AssetPolicyUtil;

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
        return AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(assetCatLongNumber,
                AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(new Object[] {depresystemId}).get(depresystemId));
    }
}
