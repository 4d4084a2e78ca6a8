/*
 * Turns a list of asset cards into fin cards. Each card first gets a primary key if it has none,
 * then the given generator builds its fin cards, and the results are collected per card id.
 */
package kd.fi.fa.business.cardgenerate;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.fi.fa.business.cardgenerate.impl.AbstractFinCardGenerate;
import kd.fi.fa.business.utils.FaUtils;

/**
 * 卡片生成财务卡片的入口。
 */
public class CardGenerateHelper {

    /**
     * 为资产卡片生成财务卡片。新的资产卡片先取得主键, 财务卡片的实物卡片指向它。
     *
     * @param assetCards 资产卡片
     * @param entityName 资产卡片的实体(fa_asset_card、fa_asset_initcard)
     * @param generate   生成器
     * @return 资产卡片id -> (折旧用途id -> 财务卡片)
     */
    public static Map<Long, Map<Long, DynamicObject>> generateFinCardForAssetCard(List<DynamicObject> assetCards, String entityName,
                                                                                AbstractFinCardGenerate generate) {
        Map<Long, Map<Long, DynamicObject>> finCardMap = new HashMap<>(FaUtils.getInitialCapacity43(assetCards.size()));
        for (DynamicObject assetCard : assetCards) {
            // An unsaved card has id 0. It needs an id first because each new fin card's realcard
            // and realcardmasterid are set from this key.
            if (assetCard.getLong("id") == 0L) {
                assetCard.set("id", ID.genLongId());
            }
            // If two cards share an id, the later card's fin cards replace the earlier entry in
            // the map.
            finCardMap.put(assetCard.getLong("id"), generate.generate(assetCard, entityName));
        }
        return finCardMap;
    }
}
