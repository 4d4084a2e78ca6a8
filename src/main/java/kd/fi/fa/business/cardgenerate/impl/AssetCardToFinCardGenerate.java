/*
 * For each finance entry row, finds the org's book for that row's depreciation use. It then either
 * loads the card's current fin card in that book or builds a new one. Rows are skipped when they
 * have no depreciation use, already reference a fin card, or have no matching book. The result
 * maps depreciation use id to fin card and relies on thread caches filled before import.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.cache.FaImportCardThreadCacheUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 资产卡片生成财务卡片: 财务分录每个折旧用途对应组织中该折旧用途的账簿, 生成一张财务卡片。
 * 分录已带财务卡片的(期初卡片为原财务卡片)不生成, 由导入沿用;
 * 卡片在该账簿已有财务卡片的(导入前查询放入 ThreadCache 的 realCardId2AssetBookIds)沿用已有的卡片。
 */
public class AssetCardToFinCardGenerate extends AbstractFinCardGenerate {

    @Override
    public Map<Long, DynamicObject> generate(DynamicObject assetCard, String entityName) {
        Map<Long, DynamicObject> finCards = new HashMap<>(4);
        long assetCardId = assetCard.getLong("id");
        Map<Long, Set<Long>> realCardId2AssetBookIds = ThreadCache.get("realCardId2AssetBookIds");
        // With no cache entry for this card, every matching book gets a new fin card.
        Set<Long> finCardBookIds = realCardId2AssetBookIds == null ? Collections.emptySet()
            : realCardId2AssetBookIds.getOrDefault(assetCardId, Collections.emptySet());
        // Initial cards keep their fin card reference in originalfincard, other cards in fincard.
        String entryFinCard = "fa_asset_initcard".equals(entityName) ? "originalfincard" : "fincard";
        DynamicObjectCollection assetBooks = FaImportCardThreadCacheUtil.getAssetBooks(assetCard.getLong(Fa.id("org")));
        for (DynamicObject row : assetCard.getDynamicObjectCollection("finentry")) {
            long depreUseId = row.getLong(Fa.id("fin_depreuse"));
            if (depreUseId == 0L || row.getDynamicObject(entryFinCard) != null) {
                continue;
            }
            // 组织没有该折旧用途的账簿时不生成
            DynamicObject assetBook = assetBooks.stream().filter(book -> book.getLong("depreuse") == depreUseId)
                .findFirst().orElse(null);
            if (assetBook == null) {
                continue;
            }
            DynamicObject finCard;
            if (finCardBookIds.contains(assetBook.getLong("id"))) {
                // Takes only the current version, marked by endperiod 99999999999. The full object
                // is then loaded so it can be changed and saved.
                DynamicObject current = QueryServiceHelper.queryOne("fa_card_fin", "id", new QFilter[] {
                    new QFilter("realcard", "=", assetCardId), new QFilter("assetbook", "=", assetBook.getLong("id")),
                    new QFilter("endperiod", "=", 99999999999L)});
                finCard = BusinessDataServiceHelper.loadSingle(current.getPkValue(), "fa_card_fin");
                fillFromRealCard(finCard, assetCard);
            } else {
                finCard = newFinCard(assetCard, assetBook);
            }
            // Two rows with the same depreciation use leave only the later card in the map.
            finCards.put(depreUseId, finCard);
        }
        return finCards;
    }
}
