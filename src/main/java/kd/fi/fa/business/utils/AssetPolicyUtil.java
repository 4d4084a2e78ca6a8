/*
 * Finds policy entries in two ways. The first batch-loads every policy for a set of depreciation
 * systems into lists of (category long number, entry) and then matches a category against one list
 * in memory. The second resolves a single book and category through FaFinEditUtils. The in-memory
 * match picks the entry whose long number equals the category's or is its longest ancestor prefix.
 */
package kd.fi.fa.business.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.utils.FaFinEditUtils;

/**
 * 资产政策(fa_assetpolicy)取数: 按折旧体系取各资产类别(财务)的政策分录, 类别没有设置时取最近的上级类别的设置。
 */
public class AssetPolicyUtil {

    /**
     * 各折旧体系的资产政策
     *
     * @param depSystemIds 折旧体系id
     * @return 折旧体系id -> (资产类别长编码, 资产政策分录)
     */
    public static Map<Object, List<Tuple<String, DynamicObject>>> getAssetPolicyInfoByDepreSystemIds(Object[] depSystemIds) {
        Map<Object, List<Tuple<String, DynamicObject>>> result = new HashMap<>(depSystemIds.length);
        DynamicObject[] policies = BusinessDataServiceHelper.load("fa_assetpolicy", "id,depresystem,entryentity.assetcat,"
                + "entryentity.residualvaluerate,entryentity.preusingamount,entryentity.nodepre,entryentity.adddeprerule,"
                + "entryentity.depremethod,entryentity.devaluepolicy,entryentity.depreeffect",
                new QFilter[]{new QFilter("depresystem", "in", depSystemIds)});
        for (DynamicObject policy : policies) {
            // Several policies for one system end up in the same list.
            List<Tuple<String, DynamicObject>> info = result.computeIfAbsent(policy.getLong(Fa.id("depresystem")), k -> new ArrayList<>());
            for (DynamicObject entry : policy.getDynamicObjectCollection("entryentity")) {
                // The key is read through the entry's category. An entry with no category gives
                // null, which the matcher skips.
                info.add(new Tuple<>(entry.getString("assetcat.longnumber"), entry));
            }
        }
        return result;
    }

    /**
     * 资产类别适用的资产政策分录: 类别本身的设置, 没有时取长编码最接近的上级类别的设置
     *
     * @param catLongNumber 资产类别长编码
     * @param info          折旧体系的资产政策
     * @return 资产政策分录, 没有时为 null
     */
    public static DynamicObject getByAssetPolicyInfoAndCateLongNumber(String catLongNumber, List<Tuple<String, DynamicObject>> info) {
        DynamicObject found = null;
        // Starts below any real length, so the first match is always taken.
        int foundLength = -1;
        if (catLongNumber == null || info == null) {
            return null;
        }
        for (Tuple<String, DynamicObject> tuple : info) {
            String longNumber = tuple.item1;
            // A prefix counts only when a non-letter, non-digit character follows it, so "01"
            // matches "01.02" but not "012". The equals test is checked first, which avoids charAt
            // going past the end on an exact match.
            boolean selfOrParent = longNumber != null && (catLongNumber.equals(longNumber) || catLongNumber.startsWith(longNumber)
                    && !Character.isLetterOrDigit(catLongNumber.charAt(longNumber.length())));
            // The longest match wins: with entries "01" and "01.02", category "01.02.03" takes
            // "01.02". On ties the first entry is kept.
            if (selfOrParent && longNumber.length() > foundLength) {
                found = tuple.item2;
                foundLength = longNumber.length();
            }
        }
        return found;
    }

    /**
     * 账簿(的折旧体系)下资产类别适用的资产政策分录
     *
     * @param assetBookId 资产账簿id
     * @param assetCatId  资产类别id
     * @return 资产政策分录, 没有时为 null
     */
    public static DynamicObject getByBookAndCat(long assetBookId, long assetCatId) {
        DynamicObject assetBook = BusinessDataServiceHelper.loadSingleFromCache(assetBookId, "fa_assetbook");
        DynamicObject assetCat = BusinessDataServiceHelper.loadSingleFromCache(assetCatId, "fa_assetcategory");
        // Returns null if either the book or the category is missing from the cache load.
        if (assetBook == null || assetCat == null) {
            return null;
        }
        return FaFinEditUtils.getAssetPolicyEntryByBook(assetBook.getLong(Fa.id("depresystem")), assetCat.getString("longnumber"));
    }
}
