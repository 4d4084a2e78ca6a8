/*
 * Base for generators that build fin cards from a real card, one per asset book, keyed by
 * depreciation use id. Subclasses decide which books apply and whether to reuse an existing card.
 * newFinCard builds a fresh card. Subclasses also call fillFromRealCard on a reused card, so the
 * new and reused paths keep department, category and capitalization date in step.
 */
package kd.fi.fa.business.cardgenerate.impl;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.ID;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;

/**
 * 由实物卡片生成财务卡片: 每个资产账簿(折旧用途)一张。
 */
public abstract class AbstractFinCardGenerate {

    /**
     * 生成(或沿用)卡片的财务卡片。
     *
     * @param realCard   实物卡片(已有主键)
     * @param entityName 卡片的实体
     * @return 折旧用途id -> 财务卡片
     */
    public abstract Map<Long, DynamicObject> generate(DynamicObject realCard, String entityName);

    /**
     * 新建财务卡片: 取得主键, 资产编码、组织、状态取自实物卡片, 折旧用途、本位币取自账簿。
     */
    protected DynamicObject newFinCard(DynamicObject realCard, DynamicObject assetBook) {
        DynamicObject finCard = BusinessDataServiceHelper.newDynamicObject("fa_card_fin");
        // Each new card gets its own key at once, before it is saved.
        finCard.set("id", ID.genLongId());
        finCard.set("number", realCard.getString("number"));
        finCard.set("billstatus", realCard.getString("billstatus"));
        finCard.set("org", realCard.get("org"));
        // Points at the real card's primary key, so the real card must already have one.
        finCard.set(Fa.id("realcard"), realCard.getPkValue());
        // 实物卡片的主卡片: 引入的资产卡片是其自身
        finCard.set("realcardmasterid", realCard.getPkValue());
        finCard.set("assetbook", assetBook);
        finCard.set("depreuse", assetBook.get("depreuse"));
        finCard.set("basecurrency", assetBook.get("basecurrency"));
        // endperiod 99999999999 marks the current open version. AssetCardToFinCardGenerate queries
        // on the same value to find cards to reuse.
        finCard.set(Fa.id("endperiod"), 99999999999L);
        // 记账日期默认为入账日期
        finCard.set("finaccountdate", realCard.getDate("realaccountdate"));
        // Called last so these fields follow the real card exactly as on the reuse path.
        fillFromRealCard(finCard, realCard);
        return finCard;
    }

    /**
     * 财务卡片随实物卡片的部门、资产类别和入账日期。
     */
    protected void fillFromRealCard(DynamicObject finCard, DynamicObject realCard) {
        finCard.set("depredept", realCard.get("headusedept"));
        finCard.set("assetcat", realCard.get("assetcat"));
        // capitdate and finaccountdate both start from realaccountdate.
        finCard.set("capitdate", realCard.getDate("realaccountdate"));
    }
}
