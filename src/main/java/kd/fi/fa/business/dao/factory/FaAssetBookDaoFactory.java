/*
 * Shared stateless accessor that returns an asset book's base currency, loading the book through
 * the platform cache.
 */
package kd.fi.fa.business.dao.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 资产账簿的数据访问。
 */
public class FaAssetBookDaoFactory {

    private static final FaAssetBookDaoFactory INSTANCE = new FaAssetBookDaoFactory();

    /**
     * Holds no state, so the single instance can serve every caller.
     */
    public static FaAssetBookDaoFactory getInstance() {
        return INSTANCE;
    }

    /**
     * 账簿的本位币
     *
     * @param bookPk 账簿id
     * @return 本位币, 账簿不存在或未设置本位币时为 null
     */
    public DynamicObject queryCurrencyByBook(Object bookPk) {
        DynamicObject book = BusinessDataServiceHelper.loadSingleFromCache(bookPk, "fa_assetbook");
        return book == null ? null : book.getDynamicObject("basecurrency");
    }
}
