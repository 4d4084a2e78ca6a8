package kd.fi.fa.business.utils;

/**
 * 单据参数
 */
public class FaBillParamUtils {

    /**
     * 布尔型参数, 未设置时为否。调用方取的是不分组织、不分单据的固定资产参数。
     *
     * @param orgId    核算组织
     * @param appId    应用
     * @param formId   单据
     * @param paramKey 参数标识
     * @return 参数值
     */
    public static Boolean getBooleanValue(Long orgId, String appId, String formId, String paramKey) {
        return FaBizUtils.getCacheParam(paramKey);
    }
}
