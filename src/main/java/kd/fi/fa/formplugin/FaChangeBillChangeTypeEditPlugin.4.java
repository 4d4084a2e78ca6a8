/*
 * Fills the change bill's main and other entries with one row per asset card and depreciation use,
 * and copies values from the bill's field-entry rows onto those rows. insertSelectRow loads real
 * cards, financial cards and their base data once. It then calls insertSelectRowByReal for each
 * entry. That method inserts rows, sets the business date and adjust-depreciation flag from field
 * rows, page cache values, asset policy or accounting periods, and then removes the rows of the
 * replaced card. fieldEntryConvert2MainOtherEntry goes the other way: it updates rows that already
 * exist from grouped field rows and from the mapped fields of the change items. Shared state lives
 * in the page cache: "changeNo", values keyed by financial card id, and the cached flag for
 * current-period-only business dates.
 */
package kd.fi.fa.formplugin;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;

/**
 * Holds no per-instance state besides the logger; everything it reads or writes goes through the
 * data model, the view and the page cache.
 */
public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

    private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);

    /**
     * Narrows the F7 list only when isSystemPreDepreMethodChg4Workload accepts the bill's change
     * type; otherwise the list opens without the extra filter. The cast assumes the F7 opens a
     * list form.
     */
    private void beforeAftDepreMethodSelect(BeforeF7SelectEvent evt) {
        // 会计政策类工作量法，添加过滤字段  目前仅处理变动后折旧方法。
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
        if (FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType)) {
            List<QFilter> filters = ((ListShowParameter) evt.getFormShowParameter()).getListFilterParameter().getQFilters();
            // Adding to the returned filter list changes the show parameter in place. Type "5" is
            // the same value insertSelectRowByReal uses to look up the system depreciation method,
            // so the two stay consistent.
            filters.add(new QFilter("type", "=", "5"));
        }
    }

    /**
     * 从字段明细转换到主表和其他主表分录
     *
     * @param cardAndDepeuses 卡片与折旧用途组合
     */
    private void fieldEntryConvert2MainOtherEntry(List<Object> cardAndDepeuses) {

        DynamicObject changeBill = this.getModel().getDataEntity(true);
        DynamicObjectCollection fieldEntries = changeBill.getDynamicObjectCollection("fieldentry");

        List<Long> realCardPKSet = new ArrayList<>(16);
        // Card ids are collected one per field row, so a card with several field rows appears
        // several times in the list passed on.
        fieldEntries.stream().forEach(t -> realCardPKSet.add(t.getLong(Fa.id("realcard1"))));
        Map<String, DynamicObject> realCardsMap = queryRealCards(realCardPKSet);

        // 根据real卡片获取对应的fin卡片
        Map<String, DynamicObject> finCardsMap = getFinCardByReal_optimize(realCardPKSet, realCardsMap, cardAndDepeuses);

        //按真实卡片和账簿分组
        Map<String, List<DynamicObject>> fieldEntryGroupMap = FaChangeBillUtil.groupFieldEntry(fieldEntries);
        // main/other entry
        convertAndUpdateMainOtherEntry("main_changebillentry", fieldEntryGroupMap, realCardsMap, finCardsMap);
        // Each call only updates rows of its own entity, and both calls read the same card and
        // field-group maps built above.
        convertAndUpdateMainOtherEntry("other_changebillentry", fieldEntryGroupMap, realCardsMap, finCardsMap);
    }

    /**
     * For every existing row of entityName it does two things. It collects the change items whose
     * mapped fields are among the convertible bef/aft fields. It copies the other prefixed fields
     * from the first field row of the same card and depreciation use. It then hands the items to
     * setInitChangeValue for that row index. Rows are only updated, never added or removed.
     */
    private void convertAndUpdateMainOtherEntry(String entityName,
                                                Map<String, List<DynamicObject>> fieldEntryGroupMap,
                                                Map<String, DynamicObject> realCardsMap,
                                                Map<String, DynamicObject> finCardsMap) {

        // 收集可能需要转换的字段
        Set<String> needConvertFields = FaChangeBillUtil.getNeedConvertFields(entityName);
        if (CollectionUtils.isEmpty(needConvertFields)) {
            log.info("needConvertFields为空，不进行转换操作！");
            return;
        }

        DynamicObjectCollection mainOrOtherEntries = this.getModel().getDataEntity(true).getDynamicObjectCollection(entityName);
        if (CollectionUtils.isEmpty(mainOrOtherEntries)) {
            log.warn("mainOrOtherEntries为空，不进行转换操作！");
            return;
        }

        // Stored as a string; Boolean.parseBoolean turns a missing value, or anything other than
        // "true" in any case, into false.
        String changeNo = getPageCache().get("changeNo");
        String realCardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        // Any entity other than the main one gets the "o" prefix, so befPrefix becomes "m_bef_" or
        // "o_bef_", and aftPrefix "m_aft_" or "o_aft_".
        String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
        String befPrefix = prefixStr + "_" + "bef" + "_";
        String aftPrefix = prefixStr + "_" + "aft" + "_";
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);

        for (int curIndex = 0; curIndex < mainOrOtherEntries.size(); curIndex++) {

            List<ChangeTypeItem> needConvertChangeTypeItems = new ArrayList<>(16);

            DynamicObject entry = mainOrOtherEntries.get(curIndex);

            Long realCardId = entry.getLong(Fa.id(realCardKey));
            Long depreuseId = entry.getLong(Fa.id(depreuseKey));
            // Looked up in fieldEntryGroupMap by real card id and depreciation use, for example
            // card 1001 with use 7 gives "1001_7". A pair with no field rows leaves
            // oneDefaultFieldEntry null, so only change items are collected for that row.
            String key = realCardId + "_" + depreuseId;

            List<DynamicObject> oneGroupFieldEntries = fieldEntryGroupMap.get(key);
            DynamicObject oneDefaultFieldEntry = null;
            // Only the first field row of a group supplies plain field values; later rows of the
            // same pair are ignored here.
            if (!CollectionUtils.isEmpty(oneGroupFieldEntries)) {
                // 默认用第一行字段明细
                oneDefaultFieldEntry = oneGroupFieldEntries.get(0);
            }

            for (String field : needConvertFields) {
                // For bef/aft fields the first ChangeTypeItem whose mapFields contain the field is
                // taken. The contains check keeps an item mapped to several fields, such as both
                // its bef and aft field, from being added twice.
                if (field.startsWith(befPrefix) || field.startsWith(aftPrefix)) {
                    // 变动项
                    ChangeTypeItem changeTypeItem = changeTypeItems.stream()
                            .filter(t -> null != t.mapFields && t.mapFields.contains(field)).findFirst().orElse(null);

                    if (changeTypeItem != null && !needConvertChangeTypeItems.contains(changeTypeItem)) {
                        needConvertChangeTypeItems.add(changeTypeItem);
                    }
                } else if (field.startsWith(prefixStr + "_")) {
                    // 其他主表字段
                    if (oneDefaultFieldEntry == null) {
                        continue;
                    }
                    // Strips the prefix to find the field-row property, for example "m_bizdate"
                    // becomes "bizdate". The property check skips names the field-row type does
                    // not have, so only fields present on both sides are copied.
                    String fieldEntryField = field.replace(prefixStr + "_", "");
                    if (!oneDefaultFieldEntry.getDataEntityType().getProperties().contains(fieldEntryField)) {
                        continue;
                    }
                    Object fieldEntryFieldVal = oneDefaultFieldEntry.get(fieldEntryField);
                    entry.set(field, fieldEntryFieldVal);
                }
            }

            // A row whose real card was not returned by queryRealCards keeps the copied plain
            // fields but gets no change-value initialization.
            if (!realCardsMap.containsKey(realCardId.toString())) {
                continue;
            }

            DynamicObject realCard = realCardsMap.get(realCardId.toString());
            // Financial cards are keyed by card number plus depreciation use, not by real card id.
            // A pair without a financial card passes null to setInitChangeValue.
            String rowKey4Fin = String.format("%s_%s", realCard.getString("number"), depreuseId);
            setInitChangeValue(prefixStr, needConvertChangeTypeItems, realCard, finCardsMap.get(rowKey4Fin), curIndex, Boolean.parseBoolean(changeNo));
        }
    }

    /**
     * Does nothing for an empty card list. Otherwise cards are queried once and both entries are
     * filled with oldRealCardId 0, so new rows are positioned relative to id 0 and only rows
     * holding id 0 are removed afterwards.
     */
    public void insertSelectRow(List<Long> realCardPKSet, List<Object> cardAndDepeuses) {
        if (realCardPKSet.size() > 0) {
            Map<String, DynamicObject> realCardsMap = queryRealCards(realCardPKSet);
            // 根据real卡片获取对应的fin卡片
            Map<String, DynamicObject> finCardsMap = getFinCardByReal_optimize(realCardPKSet, realCardsMap, cardAndDepeuses);
            // With a card/use list given, only financial cards whose real id and depreciation use
            // form a listed string are kept. For example "1001_7" keeps card 1001's financial card
            // for use 7 and drops its other books. Card numbers are mapped back to real ids by
            // reversing realCardsMap, so if two cards share a number the later one wins.
            if (cardAndDepeuses != null && cardAndDepeuses.size() > 0) {
                Map<String, String> number2RealIdMap = new HashMap<>(realCardPKSet.size(), 1);
                for (Map.Entry<String, DynamicObject> entryReal : realCardsMap.entrySet()) {
                    number2RealIdMap.put(entryReal.getValue().getString("number"), entryReal.getKey());
                }
                Map<String, DynamicObject> finCardsMapTemp = new HashMap<>(finCardsMap.size(), 1);
                for (Map.Entry<String, DynamicObject> finEntry : finCardsMap.entrySet()) {
                    DynamicObject fin = finEntry.getValue();
                    String realId = number2RealIdMap.get(fin.getString("number"));
                    String depreUseId = fin.getString("depreuse.id");
                    if (cardAndDepeuses.contains(realId + "_" + depreUseId)) {
                        finCardsMapTemp.put(finEntry.getKey(), fin);
                    }
                }
                finCardsMap = finCardsMapTemp;
            }
            // 基础资料
            Map<String, DynamicObject> refRealBaseCardsMap = queryRefRealBaseCards(realCardPKSet);
            // Built after the filtering, so financial base data covers only the kept cards.
            Map<String, DynamicObject> refFinBaseCardsMap = queryRefFinBaseCards(finCardsMap);
            insertSelectRowByReal(realCardPKSet, 0, "main_changebillentry", realCardsMap, finCardsMap, refRealBaseCardsMap, refFinBaseCardsMap);
            insertSelectRowByReal(realCardPKSet, 0, "other_changebillentry", realCardsMap, finCardsMap, refRealBaseCardsMap, refFinBaseCardsMap);
        }
    }

    /**
     * For each real card and each asset book of entityName, it inserts a row starting just after
     * the index getCurRealIndex gives for oldRealCardId, then removes the rows of oldRealCardId.
     * It returns without touching the model when there are no cards, no asset books, no change
     * item, or a current period with no next period.
     */
    public void insertSelectRowByReal(List<Long> realCardPKSet, long oldRealCardId, String entityName,
                                      Map<String, DynamicObject> realCardsMap, Map<String, DynamicObject> finCardsMap,
                                      Map<String, DynamicObject> refRealBaseCardsMap,
                                      Map<String, DynamicObject> refFinBaseCardsMap) {
        if (realCardPKSet.size() == 0) {
            return;
        }
        IDataModel model = getModel();
        String changeNo = getPageCache().get("changeNo");
        boolean isAdd = true;
        DynamicObjectCollection fieldentry = model.getDataEntity().getDynamicObjectCollection("fieldentry");
        // isAdd stays true only when the bill has no field rows. It decides below whether a row's
        // date and flag come from field rows or from cache, policy and period defaults.
        if (fieldentry.size() > 0) {
            isAdd = false;
        }
        int curIndex = this.getCurRealIndex(entityName, oldRealCardId, Boolean.TRUE);
        int startIndex = curIndex + 1;
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        String finKey = "main_changebillentry".equals(entityName) ? "m_fincard" : "o_fincard";
        String depreuseKey = "main_changebillentry".equals(entityName) ? "m_depreuse" : "o_depreuse";
        String currentKey = "main_changebillentry".equals(entityName) ? "m_basecurrency" : "o_basecurrency";
        String currencyKey = "main_changebillentry".equals(entityName) ? "m_currency" : "o_currency";
        String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
        String isAdjustDepreKey = "main_changebillentry".equals(entityName) ? "m_isadjustdepre" : "o_isadjustdepre";
        String bizDateKey = "main_changebillentry".equals(entityName) ? "m_bizdate" : "o_bizdate";
        String aftDepreMethodKey = "main_changebillentry".equals(entityName) ? "m_aft_depremethod" : "o_aft_depremethod";
        String workLoadUnitKey = "main_changebillentry".equals(entityName) ? "m_bef_workloadunit" : "o_bef_workloadunit";
        String aftWorkloadUnitKey = "main_changebillentry".equals(entityName) ? "m_aft_workloadunit" : "o_aft_workloadunit";
        String befDepredAmount = "main_changebillentry".equals(entityName) ? "m_bef_depredamount" : "o_bef_depredamount";
        String aftDepredAmount = "main_changebillentry".equals(entityName) ? "m_aft_depredamount" : "o_aft_depredamount";
        List<AssetBook> assetBooks = getAssetBookByEntity(entityName);
        if (assetBooks.isEmpty()) {
            return;
        }
        List<ChangeTypeItem> changeTypeItems = getChangeTypeItemsByCache(entityName);
        Boolean hasChangeItem = checkChangeItem(entityName, changeTypeItems);
        if (!hasChangeItem) {
            return;
        }
        Map<String, Integer> cardIndexMap = new HashMap<>();
        // Only the other entry looks up rows that already exist, so that a card and book pair
        // present there is not added again; the main entry has no such check.
        if ("other_changebillentry".equals(entityName)) {
            cardIndexMap = getCardIndexMap(entityName);
        }

        //批量查询资产政策和会计期间
        List<AssetBook> assetBookList = getAssetBookByEntity(entityName);
        List<Object> depresystemIdList = new ArrayList<>(assetBookList.size());
        List<Object> curPeriodIdList = new ArrayList<>(assetBookList.size());
        for (AssetBook book : assetBookList) {
            depresystemIdList.add(book.depresystem);
            curPeriodIdList.add(book.curPeriod);
        }
        // One batch query for all depreciation systems. A policy is then chosen per asset category
        // long number inside the loop.
        Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList =
                AssetPolicyUtil.getAssetPolicyInfoByDepreSystemIds(depresystemIdList.toArray());
        Map<String, DynamicObject> assetcat2PolicyMap = new HashMap<>();
        Map<Long, DynamicObject> curPeriodId2PeriodMap = new HashMap<>(curPeriodIdList.size());
        Map<Long, DynamicObject> nextPeriodId2PeriodMap = new HashMap<>(curPeriodIdList.size());
        DynamicObject[] curPeriodList =
                BusinessDataServiceHelper.load(curPeriodIdList.toArray(), EntityMetadataCache.getDataEntityType("bd_period"));
        for (DynamicObject curPeriod : curPeriodList) {
            curPeriodId2PeriodMap.put(curPeriod.getLong("id"), curPeriod);
            DynamicObject nextPeriod = FaBizUtils.queryNeighborPeriodByDo(curPeriod, 1);
            // A missing next period stops the whole insert with a tip naming the period type.
            // Since this happens before beginInit, the model is left unchanged.
            if (nextPeriod == null) {
                DynamicObject periodType = curPeriod.getDynamicObject("periodtype");
                getView().showTipNotification(
                        String.format(ResManager.loadKDString("请先维护%s的下一个会计期间。",
                                "FaChangeBillChangeTypeEditPlugin_3",
                                "fi-fa-formplugin", new Object[0]),
                                periodType.getString("name")),
                        5000);
                return;
            }
            nextPeriodId2PeriodMap.put(curPeriod.getLong("id"), nextPeriod);
        }

        // No return follows this line, so every path reaches endInit; a new early exit in the
        // loops below would leave the model in init mode.
        model.beginInit();
        Map<String, Date> bizDateMap = new HashMap<>(fieldentry.size());
        Map<String, Boolean> isAdjustDepreMap = new HashMap<>(fieldentry.size());
        // When several field rows share a card and use, for example two rows for "1001_7" with
        // different dates, the first row's business date and adjust-depreciation flag are kept.
        for (DynamicObject row : fieldentry) {
            long realCardId = row.getLong(Fa.id("realcard1"));
            long depreUseId = row.getLong(Fa.id("depreuse1"));
            String key = realCardId + "_" + depreUseId;
            // 同一出现卡片-账簿只取第一行业务日期和是否调整折旧的默认值
            if (bizDateMap.containsKey(key)) {
                continue;
            }
            bizDateMap.put(key, row.getDate("bizdate1"));
            isAdjustDepreMap.put(key, row.getBoolean("isadjustdepre1"));
        }

        boolean isOnlyCurPeriod = bizOnlyCurPeriodCacheValue();
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");
        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
        Long sysWorkloadMethodId = null; // 此处变动单是写死的系统工作量法
        // If no system method with type "5" exists, sysWorkloadMethodId stays null and null is
        // written into the after-change method field below.
        if (isSysPreDepreMethod4Workload) {
            DynamicObject sysWorkloadMethod =
                    QueryServiceHelper.queryOne("fa_depremethod", "id", new QFilter[]{new QFilter("type", "=", "5"), new QFilter("issystem", "=", true)});
            if (sysWorkloadMethod != null) {
                sysWorkloadMethodId = sysWorkloadMethod.getLong("id");
            }
        }

        for (Long realCardId : realCardPKSet) {
            DynamicObject realCard = realCardsMap.get(realCardId.toString());
            // When called from insertSelectRow on the other entry, the insert position is
            // recomputed per card, so each card's new rows follow that card's existing rows
            // instead of sharing one position.
            if (oldRealCardId == 0 && "other_changebillentry".equals(entityName)) {
                startIndex = this.getCurRealIndex(entityName, realCardId, Boolean.TRUE) + 1;
            }
            for (AssetBook assetBook : assetBooks) {
                String rowKey = String.format("%s_%s", realCardId.toString(), assetBook.depreuse);
                // rowKey uses the real card id and feeds the field-row maps and cardIndexMap.
                // rowKey4Fin uses the card number and feeds the financial-card maps. Both add the
                // book's depreciation use.
                String rowKey4Fin = String.format("%s_%s", realCard.getString("number"), assetBook.depreuse);
                // 其他主表已存在不在添加
                if ("other_changebillentry".equals(entityName) && cardIndexMap.containsKey(rowKey)) {
                    continue;
                }

                DynamicObject finCard4Policy = finCardsMap.get(rowKey4Fin); // 财务卡片
                String catLongNo = null;
                if (finCard4Policy != null) {
                    DynamicObject finAssetCat = finCard4Policy.getDynamicObject("assetcat");
                    if (finAssetCat != null) {
                        catLongNo = finAssetCat.getString("longnumber");
                    }
                }

                // Policies are cached per category long number and depreciation system. Without a
                // financial card or category no policy is looked up. A null lookup result is
                // stored but does not count as a hit, so it is looked up again.
                String policyCacheKey = catLongNo == null ? null : catLongNo + "_" + assetBook.depresystem;
                DynamicObject assetPolicyEntry = policyCacheKey == null ? null : assetcat2PolicyMap.get(policyCacheKey);
                if (assetPolicyEntry == null && catLongNo != null) {
                    List<Tuple<String, DynamicObject>> assetPolicyInfo = assetPolicyInfoList.get(assetBook.depresystem);
                    assetPolicyEntry = AssetPolicyUtil.getByAssetPolicyInfoAndCateLongNumber(catLongNo, assetPolicyInfo);
                    assetcat2PolicyMap.put(policyCacheKey, assetPolicyEntry);
                }
                DynamicObject curPeriod = curPeriodId2PeriodMap.get(assetBook.curPeriod); // 会计期间
                DynamicObject nextPeriod = nextPeriodId2PeriodMap.get(assetBook.curPeriod);

                // When no financial cards were found at all, the main entry still gets one row per
                // card and book holding only the real card and a business date, for example 2
                // cards with 3 books give 6 rows. startIndex takes insertEntryRow's result and is
                // then advanced, so rows stay in selection order.
                if ("main_changebillentry".equals(entityName) && finCardsMap.size() == 0) {
                    startIndex = model.insertEntryRow(entityName, startIndex);
                    model.setValue(cardKey, refRealBaseCardsMap.get(String.valueOf(realCardId)), startIndex);

                    Date bizDate = bizDateMap.get(rowKey);
                    Object bizDate4Model = model.getValue(bizDateKey, startIndex);
                    // The date is only set when the row has none. The field row's date comes
                    // first, then the current period's begin date if the policy's depreeffect is
                    // "CUR", otherwise the next period's begin date.
                    if (bizDate4Model == null) {
                        if (bizDate != null) {
                            getModel().setValue(bizDateKey, bizDate, startIndex);
                        } else if (assetPolicyEntry != null && "CUR".equals(assetPolicyEntry.getString("depreeffect"))) {
                            getModel().setValue(bizDateKey, curPeriod.getDate("begindate"), startIndex);
                        } else {
                            getModel().setValue(bizDateKey, nextPeriod.getDate("begindate"), startIndex);
                        }
                    }

                    setInitChangeValue(prefixStr, changeTypeItems, realCard, finCardsMap.get(rowKey4Fin), startIndex, Boolean.parseBoolean(changeNo));
                    startIndex++;
                    continue;
                }

                // Otherwise a row is inserted only for a card and book pair that has a financial
                // card; books without one are skipped for this card.
                if (finCardsMap.containsKey(rowKey4Fin)) {
                    startIndex = model.insertEntryRow(entityName, startIndex);
                    model.setValue(cardKey, refRealBaseCardsMap.get(String.valueOf(realCardId)), startIndex);
                    model.setValue(depreuseKey, assetBook.depreuse, startIndex);
                    model.setValue(currentKey, assetBook.basecurrent, startIndex);
                    model.setValue(currencyKey, refFinBaseCardsMap.get(rowKey4Fin).get("currency"), startIndex);
                    model.setValue(finKey, refFinBaseCardsMap.get(rowKey4Fin), startIndex);
                    // Both the before and after workload unit start with the financial card's
                    // unit.
                    Object workLoadUnit = refFinBaseCardsMap.get(rowKey4Fin).get("workloadunit");
                    model.setValue(workLoadUnitKey, workLoadUnit, startIndex);
                    model.setValue(aftWorkloadUnitKey, workLoadUnit, startIndex);
                    String fincardId = String.valueOf(finCardsMap.get(rowKey4Fin).getPkValue());
                    // The page cache keyed by the financial card id may hold an
                    // adjust-depreciation value, and the key id plus "_date" a business date. Both
                    // are used only on the default branch below.
                    String fincardIdStr = getPageCache().get(fincardId);
                    String date = getPageCache().get(fincardId + "_date");

                    // When the bill had field rows and startIndex is below their count, the date
                    // and flag come from the first field row of the pair. The flag comes from
                    // getAdjustDepreDefaultValue instead when the page cache entry
                    // "getAdjustDepreDefaultValue" parses as true.
                    if (!isAdd && startIndex < fieldentry.size()) {
                        model.setValue(bizDateKey, bizDateMap.get(rowKey), startIndex);

                        String cache = this.getView().getPageCache().get("getAdjustDepreDefaultValue");
                        boolean getDefaultValue = Boolean.parseBoolean(cache);
                        if (getDefaultValue) {
                            model.setValue(isAdjustDepreKey, this.getAdjustDepreDefaultValue(isAdjustDepreKey), startIndex);
                        } else {
                            model.setValue(isAdjustDepreKey, isAdjustDepreMap.get(rowKey), startIndex);
                        }
                    } else {

                        // 系统工作量法
                        if (isSysPreDepreMethod4Workload) {
                            //设置为工作量法，且调整折旧默认选中
                            model.setValue(isAdjustDepreKey, true, startIndex);
                            // Both fields are locked after the loop, so the system method and the
                            // checked flag stay as set here.
                            model.setValue(aftDepreMethodKey, sysWorkloadMethodId, startIndex);
                        } else if (StringUtils.isEmpty(fincardIdStr)) {
                            // 未勾选调整折旧时取默认值
                            Boolean hasAdjust = (Boolean) model.getValue(isAdjustDepreKey, startIndex);
                            // A flag that is already checked is kept; only an unchecked one is
                            // replaced by the default.
                            if (!hasAdjust) {
                                model.setValue(isAdjustDepreKey, this.getAdjustDepreDefaultValue(isAdjustDepreKey), startIndex);
                            }
                        } else {
                            // A cached value for this financial card wins over the default; it is
                            // passed to setValue as the cached string.
                            model.setValue(isAdjustDepreKey, fincardIdStr, startIndex);
                        }

                        // Filled only when empty: the cached date first, then the current period's
                        // begin date if the policy is "CUR" or business dates are limited to the
                        // current period, otherwise the next period's begin date.
                        Object bizDate = model.getValue(bizDateKey, startIndex);
                        if (bizDate == null) {
                            if (StringUtils.isNotEmpty(date)) {
                                model.setValue(bizDateKey, date, startIndex);
                            } else if ((assetPolicyEntry != null && "CUR".equals(assetPolicyEntry.getString("depreeffect"))) || isOnlyCurPeriod) {
                                getModel().setValue(bizDateKey, curPeriod.getDate("begindate"), startIndex);
                            } else {
                                getModel().setValue(bizDateKey, nextPeriod.getDate("begindate"), startIndex);
                            }
                        }
                    }

                    // Runs for every inserted row with all change items of the entity, after the
                    // row's own fields are set.
                    setInitChangeValue(prefixStr, changeTypeItems, realCard, finCardsMap.get(rowKey4Fin), startIndex,
                            Boolean.parseBoolean(changeNo));
                    startIndex++;
                }
            }
        }

        // Locking is done once after all inserts, passing -1 rather than a single row index.
        if (isSysPreDepreMethod4Workload) { //设置只读
            this.getView().setEnable(Boolean.FALSE, -1, isAdjustDepreKey, aftDepreMethodKey);
        }
        if (isOnlyCurPeriod) { //设置只读
            this.getView().setEnable(Boolean.FALSE, -1, isAdjustDepreKey, bizDateKey);
        }

        // 清除历史卡片Entry数据
        Set<String> idStrs = new HashSet<>();
        idStrs.add(Long.toString(oldRealCardId));
        // Removal comes after insertion because startIndex was derived from the positions of the
        // old rows.
        removeOldRows(entityName, cardKey, idStrs, Boolean.TRUE);
        model.endInit();
    }

    /**
     * Caches "1" or "0" under the page id plus a fixed suffix. The first call queries topic and
     * number of the current change items and asks changeItemOnlyCurPeriodBeginDay; later calls
     * only read the cached value.
     */
    private boolean bizOnlyCurPeriodCacheValue() {
        String cache = getPageCache().get(getPageCache().getPageId() + "bizOnlyCurPeriodCache");
        if (cache == null) {
            Set<Object> changeItems = this.getChangeItems();
            DynamicObjectCollection changeItemColl = QueryServiceHelper.query("fa_change_item", Fa.comma(new String[]{"topic", "number"}),
                    new QFilter[]{new QFilter("id", "in", changeItems)});
            boolean bizOnlyCurPeriod = FaChangeTypeUtils.changeItemOnlyCurPeriodBeginDay(changeItemColl);
            getPageCache().put(getPageCache().getPageId() + "bizOnlyCurPeriodCache", bizOnlyCurPeriod ? "1" : "0");
            return bizOnlyCurPeriod;
        } else {
            return "1".equals(cache);
        }
    }

}
