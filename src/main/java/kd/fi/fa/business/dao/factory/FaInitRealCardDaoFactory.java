/*
 * Shared stateless accessor that loads a complete real card from fa_initcard_real by primary key,
 * including its entries.
 */
package kd.fi.fa.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 实物卡片(含附属设备分录)的数据访问。
 */
public class FaInitRealCardDaoFactory {

    private static final FaInitRealCardDaoFactory INSTANCE = new FaInitRealCardDaoFactory();

    public static FaInitRealCardDaoFactory getInstance() {
        return INSTANCE;
    }

    /**
     * 按id取完整的实物卡片
     *
     * @param realCardPk 实物卡片id
     * @return 实物卡片, 不存在时为 null
     */
    public DynamicObject queryOne(Object realCardPk) {
        // Uses loadSingle rather than the cache loader, so each call loads the card again.
        return BusinessDataServiceHelper.loadSingle(realCardPk, "fa_initcard_real");
    }
}
