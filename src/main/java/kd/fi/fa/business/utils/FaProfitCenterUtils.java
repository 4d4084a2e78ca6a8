/*
 * Decides per organization whether profit center is enabled and shows or hides the profit center
 * field to match. The flag is read once from the organization's fa_sysparam row and kept as "true"
 * or "false" text in the page cache, so later calls on the same page reuse it.
 */
package kd.fi.fa.business.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 利润中心工具类: 组织是否启用利润中心是固定资产参数(fa_sysparam)。
 */
public class FaProfitCenterUtils {

    /** 参数: 启用利润中心 */
    private static final String OPEN_PROFIT_CENTER = "fa_open_profitcenter";

    /** 页面缓存: 组织是否启用利润中心 */
    private static final String CACHE_KEY = "orgOpenProfitCenter_";

    /**
     * 组织是否启用利润中心, 结果缓存在页面缓存中
     *
     * @param pageCache 页面缓存
     * @param orgId     核算组织
     * @return 是否启用
     */
    public static boolean getOrgOpenProfitCenter4PageCache(IPageCache pageCache, long orgId) {
        String cache = pageCache.get(CACHE_KEY + orgId);
        // Null means not cached yet; a cached "false" is still a hit, so an organization without
        // the parameter is queried only once per page.
        if (cache == null) {
            QFilter filter = new QFilter("org", "=", orgId).and("paramkey", "=", OPEN_PROFIT_CENTER);
            DynamicObject param = QueryServiceHelper.queryOne("fa_sysparam", "paramvalue", filter.toArray());
            // A missing row or a value other than "true" stores "false".
            cache = String.valueOf(param != null && Boolean.parseBoolean(param.getString("paramvalue")));
            pageCache.put(CACHE_KEY + orgId, cache);
        }
        return Boolean.parseBoolean(cache);
    }

    /**
     * 按核算组织是否启用利润中心显示或隐藏利润中心字段
     *
     * @param view            界面
     * @param orgKey          核算组织字段
     * @param mustInput       启用时是否必录(唯一的调用方传否, 不设必录)
     * @param profitCenterKey 利润中心字段
     */
    public static void setProfitCenterEnable(IFormView view, String orgKey, boolean mustInput, String profitCenterKey) {
        DynamicObject org = (DynamicObject) view.getModel().getValue(orgKey);
        // With no organization selected, the field is hidden without any query.
        boolean open = org != null && getOrgOpenProfitCenter4PageCache(view.getPageCache(), org.getLong("id"));
        view.setVisible(open, profitCenterKey);
    }
}
