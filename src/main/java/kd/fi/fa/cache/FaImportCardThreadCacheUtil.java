/*
 * Looks up asset books and accounting periods during card import and keeps the results in the
 * per-thread ThreadCache, so later rows of the same import reuse earlier queries. Books by org are
 * read from a map that must already sit under the key "org2AssetBooks"; if that map is missing,
 * the books are queried. Books by org and depreciation use, books by id, and period lists by
 * period type are each loaded on the first request under their own key. getBizPeriod then scans
 * the cached period list of a period type to find the period that contains a date.
 */
package kd.fi.fa.cache;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.validate.BillStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;

/**
 * 卡片导入时按线程缓存的账簿和期间, 一次导入内只查询一次。
 * 资产卡片导入的 initImportData 预先把各组织的账簿放入 ThreadCache 的 org2AssetBooks。
 */
public class FaImportCardThreadCacheUtil {

    /**
     * 组织的资产账簿(不含税务折旧用途和状态为 D 的账簿)。
     *
     * @return 账簿, 组织没有账簿时为空集合
     */
    public static DynamicObjectCollection getAssetBooks(long orgId) {
        // Other code places this map in ThreadCache; when it is absent or lacks this org, the
        // books are read from the database instead.
        Map<Long, Set<DynamicObject>> org2AssetBooks = ThreadCache.get("org2AssetBooks");
        Collection<DynamicObject> assetBooks;
        if (org2AssetBooks != null && org2AssetBooks.containsKey(orgId)) {
            assetBooks = org2AssetBooks.get(orgId);
        } else {
            // The fallback query keeps books of this org whose tax-depreciation flag is false and
            // whose status is not D.
            QFilter filter = new QFilter("org", "=", orgId)
                .and(new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false))
                .and(new QFilter("status", "!=", BillStatus.D));
            assetBooks = Arrays.asList(BusinessDataServiceHelper.load("fa_assetbook", "id,depreuse,org,periodtype,basecurrency,depresystem",
                new QFilter[] {filter}));
        }
        // Both branches are wrapped in a new collection typed by the fa_assetbook metadata, so
        // callers get the same collection type either way.
        return new DynamicObjectCollection(EntityMetadataCache.getDataEntityType("fa_assetbook"), null, assetBooks);
    }

    /**
     * 组织和折旧用途对应的资产账簿。
     *
     * @return 账簿, 没有时为 null
     */
    public static DynamicObject getAssetBook(Object orgId, Object depreUseId) {
        // The cache key joins both ids with dots, e.g. org 100 and use 7 give
        // "fi.fa.import.assetbook.100.7". getAssetBookById uses the same prefix with a single id,
        // so numeric ids of the two kinds never share a key.
        return ThreadCache.get("fi.fa.import.assetbook." + orgId + "." + depreUseId,
            () -> BusinessDataServiceHelper.loadSingle("fa_assetbook", "id,periodtype,basecurrency,depresystem,startperiod,curperiod",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("depreuse", "=", depreUseId)}));
    }

    /**
     * 按id取资产账簿(含期间类型)。
     */
    public static DynamicObject getAssetBookById(Object assetBookId) {
        return ThreadCache.get("fi.fa.import.assetbook." + assetBookId,
            () -> BusinessDataServiceHelper.loadSingleFromCache(assetBookId, "fa_assetbook"));
    }

    /**
     * 日期所在的期间(该期间类型下开始日期不晚于、结束日期不早于该日期的期间)。
     *
     * @return 期间, 没有时为 null
     */
    public static DynamicObject getBizPeriod(Object periodTypeId, Date date) {
        // All periods of the type are loaded once per thread and reused for every date; date must
        // not be null.
        List<DynamicObject> periods = ThreadCache.get("fi.fa.import.periods." + periodTypeId,
            () -> Arrays.asList(BusinessDataServiceHelper.load("bd_period", "id,periodnumber,begindate,enddate",
                new QFilter[] {new QFilter("periodtype", "=", periodTypeId)})));
        for (DynamicObject period : periods) {
            // Both bounds are inclusive, so a date equal to begindate or enddate matches; the
            // first matching period in load order is returned.
            if (!date.before(period.getDate("begindate")) && !date.after(period.getDate("enddate"))) {
                return period;
            }
        }
        return null;
    }
}
