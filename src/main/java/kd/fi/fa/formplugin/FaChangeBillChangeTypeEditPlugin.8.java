/*
 * Builds the real-card and financial-card detail entries of a fixed-asset change bill from the
 * cards picked in its main and other change entries, and loads the supporting cards in batches.
 * The real-card IDs are first read from the entry grids, which also fills a number-to-ID map.
 * Financial cards are then queried, keyed as "number_depreuseId" and grouped by real-card number.
 * The detail rows are written only for depreciation uses that also appear in the field entry.
 * Several query helpers split their ID lists into batches of at most 999 keys per load call, and
 * one keeps a list of asset books in a per-instance cache.
 */
package kd.fi.fa.formplugin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.common.util.Fa;

public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {
    private final static Log log =  LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);
    /**
     * Per-instance cache; getFinCardByReal_optimize stores the non-abandoned asset books of the
     * other change entry here under "cacheotherassetbook".
     */
    private final Map<String, Object> objLocalCache = new HashMap<>();

    /**
     * Returns an empty map unless FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload accepts the
     * selected "changetype". Otherwise it maps each row's financial card id to its after-change
     * workload unit.
     */
    private Map<Long, DynamicObject> getFinId2AftWorkloadUnitMap(String entryName) {
        Map<Long, DynamicObject> finId2AftWorkloadUnitMap = new HashMap<>(16);
        boolean isSysPreDepreMethod4Workload =
                FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject) this.getModel().getValue("changetype"));
        if (!isSysPreDepreMethod4Workload) {
            return finId2AftWorkloadUnitMap;
        }

        // Field keys take the "m_" prefix for the main change entry and the "o_" prefix for any
        // other entry name.
        String finKey = "main_changebillentry".equals(entryName) ? "m_fincard" : "o_fincard";
        String aftWorkloadUnitKey = "main_changebillentry".equals(entryName) ? "m_aft_workloadunit" : "o_aft_workloadunit";
        for (DynamicObject dy : this.getModel().getEntryEntity(entryName)) {
            DynamicObject finDy = dy.getDynamicObject(finKey);
            DynamicObject aftWorkloadUnitDy = dy.getDynamicObject(aftWorkloadUnitKey);
            // Rows lacking either the financial card or the workload unit are skipped. If two rows
            // share a financial card, the later row's unit wins.
            if (finDy != null && aftWorkloadUnitDy != null) {
                finId2AftWorkloadUnitMap.put(finDy.getLong("id"), aftWorkloadUnitDy);
            }
        }

        return finId2AftWorkloadUnitMap;
    }

    /**
     * Rebuilds "realentry" and its child "finentry" from the change entries. The rows are written
     * between beginInit and endInit, and both entries are refreshed on the view afterwards.
     */
    private void setRealCardDetailByEntry() {
        IDataModel model = this.getModel();
        Map<String, Long> number2RealIdMap = new HashMap<>();
        Long orgId = (Long) model.getValue("org_id");
        // This call must come before number2RealIdMap is read below, because it is the call that
        // fills the map from the change entry rows.
        Map<String, List<DynamicObject>> changeCardMap = getAllReal2FinMap(orgId, number2RealIdMap);
        model.beginInit();
        //没有取到财务卡片时，只加载主变更分录中的真实卡片
        if (changeCardMap.size() == 0) {
            // A null map is passed because no number lookup is needed here; each distinct real
            // card of the main entry becomes one "realentry" row with no financial rows under it.
            Set<Object> realCardIds =  getReadCardIDByEntity("main_changebillentry", null);
            for (Object realCardId : realCardIds) {
                int rRowIndex = model.createNewEntryRow("realentry");
                model.setEntryCurrentRowIndex("realentry", rRowIndex);
                model.setValue("realcard", realCardId, rRowIndex);
            }
        } else {

            // 真实卡片ID -> 折旧用途ID集合
            Map<Long, Set<Long>> realCardAndDepre = new HashMap<>();
            // Collects, for each real card in "fieldentry", the set of depreciation use ids. A
            // financial card is added below only if its depreciation use is in this set. For
            // example, fieldentry rows (card 10, use 1) and (card 10, use 2) give 10 -> {1, 2}.
            DynamicObjectCollection fields = model.getEntryEntity("fieldentry");
            for (DynamicObject field : fields) {
                long realCardId = field.getDynamicObject("realcard1").getLong("id");
                long depreuseId = field.getDynamicObject("depreuse1").getLong("id");

                if (realCardAndDepre.containsKey(realCardId)) {
                    Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
                    depreuseSet.add(depreuseId);
                    realCardAndDepre.put(realCardId, depreuseSet);
                } else {
                    Set<Long> depreuseSet = new HashSet<>();
                    depreuseSet.add(depreuseId);
                    realCardAndDepre.put(realCardId, depreuseSet);
                }
            }

            for (Map.Entry<String, List<DynamicObject>> realMap : changeCardMap.entrySet()) {
                String number = realMap.getKey();
                // One real-card row is created for every card number, even when none of its
                // financial cards passes the depreciation-use check below.
                int rRowIndex = model.createNewEntryRow("realentry");
                model.setEntryCurrentRowIndex("realentry", rRowIndex);
                model.setValue("realcard", number2RealIdMap.get(number), rRowIndex);

                for (DynamicObject finDy : realMap.getValue()) {

                    Long deperuseId = finDy.getDynamicObject("depreuse").getLong("id");
                    Long realCardId = number2RealIdMap.get(number);
                    Set<Long> depreuseSet = realCardAndDepre.get(realCardId);
                    if (depreuseSet != null && depreuseSet.contains(deperuseId)) {
                        Long currencyId = finDy.getDynamicObject("assetbook").getDynamicObject("basecurrency").getLong("id");
                        // 取得缓存中的表单值,为【未来适用】提前赋值
                        String iAdjust = this.getPageCache().get(String.valueOf(finDy.getLong("id")));
                        boolean isAdjustDepre = "1".equals(iAdjust);
                        // The business date is cached under the key "<fincard id>_date" and is
                        // written only when present.
                        String date = this.getPageCache().get(finDy.getLong("id") + "_date");
                        int fRowIndex = model.createNewEntryRow("finentry");
                        // The four-argument setValue writes into child row fRowIndex under parent
                        // row rRowIndex of "realentry".
                        model.setValue("fincard", finDy.getPkValue(), fRowIndex, rRowIndex);
                        model.setValue("currency", currencyId, fRowIndex, rRowIndex);
                        model.setValue("depreuse", deperuseId, fRowIndex, rRowIndex);
                        model.setValue("isadjustdepre", isAdjustDepre, fRowIndex, rRowIndex);
                        if (date != null) {
                            model.setValue("bizdate", date, fRowIndex, rRowIndex);
                        }
                    }
                }
            }
        }

        model.endInit();
        this.getView().updateView("realentry");
        this.getView().updateView("finentry");
    }

    /**
     * 根据选择的变动项得到；数据组织下面需要选择的所有真实卡片和财务部门卡片
     */
    Map<String, List<DynamicObject>> getAllReal2FinMap(Long orgId, Map<String, Long> number2RealIdMap) {

        Map<String, List<DynamicObject>> result = new HashMap<>();

        Map<String, DynamicObject> finMap = getFinCardByReal(orgId, number2RealIdMap);

        for (Map.Entry<String, DynamicObject> entry : finMap.entrySet()) {
            DynamicObject fin = entry.getValue();
            String number = fin.getString("number");

            List<DynamicObject> finList = result.get(number);
            if (finList == null) {
                finList = new ArrayList<>(3);
                result.put(number, finList);
            }
            finList.add(entry.getValue());
        }

        return result;
    }


    
    /**
     * Strips the "<m|o>_<bef|aft>_" prefix from a field name. For example,
     * ("main_changebillentry", "m_bef_originalval", true) builds "m_bef_", finds it at position 0
     * and returns "originalval". A name without the prefix is returned unchanged.
     */
    String getPropertyName(String entityName, String fieldName, Boolean isbefore) {
        String result = fieldName;
        String prefixStr = entityName.equals("main_changebillentry") ? "m" : "o";
        String beffixStr = isbefore ? "bef" : "aft";
        String fixStr = String.format("%s_%s_", prefixStr, beffixStr);
        int pos = fieldName.indexOf(fixStr);
        if (pos > -1) {
            result = fieldName.substring(fixStr.length());
        }
        return result;
    }

    /**
     * Linear search of the object's type properties by exact name; returns null when no property
     * matches.
     */
    private IDataEntityProperty getPropertyType(DynamicObject dy, String propertyName) {
        DataEntityPropertyCollection propertys = dy.getDataEntityType().getProperties();
        for (IDataEntityProperty property : propertys) {
            String name = property.getName();
            if (name.equals(propertyName)) {
                return property;
            }
        }
        return null;
    }

    /***
     * 查询真实卡片，分多次查
     */
    public Map<String, DynamicObject> queryRealCards(List<Long> realCardPKSet) {
        Set<Long> realCardPKTemp = new HashSet<Long>();
        int i = 0;
        Map<String, DynamicObject> realCardMap = new HashMap<>();
        for (Long realCardPK : realCardPKSet) {
            // When the counter reaches 999, the batch holding the previous 999 ids is loaded. A
            // new batch then starts with the current id and the counter resets to 1. For example,
            // 2000 distinct ids load as 999, 999 and then 2 in the tail block.
            if (i == 999) {
                DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                        EntityMetadataCache.getDataEntityType("fa_card_real"));
                for (DynamicObject realCard : realCards) {
                    String realCardId = realCard.getPkValue().toString();
                    realCardMap.put(realCardId, realCard);
                }
                realCardPKTemp = new HashSet<Long>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }
        }
        // Loads the last partial batch. On an empty input list no load call is made and an empty
        // map is returned.
        if (realCardPKTemp.size() > 0) {
            DynamicObject[] realCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(),
                    EntityMetadataCache.getDataEntityType("fa_card_real"));
            for (DynamicObject realCard : realCards) {
                String realCardId = realCard.getPkValue().toString();
                realCardMap.put(realCardId, realCard);
            }
        }
        return realCardMap;
    }

    /***
     * 赋值真实卡片，分多次查
     */
    public Map<String, DynamicObject> queryRefRealBaseCards(List<Long> realCardPKSet) {

        Set<Long> realCardPKTemp = new HashSet<Long>();
        int i = 0;
        Map<String, DynamicObject> refRealBaseCardsMap = new HashMap<>();
        BasedataProp realBaseProp =
                (BasedataProp) this.getModel().getProperty("m_realcard");

        DynamicObjectType realBaseDt = (DynamicObjectType) realBaseProp.getComplexType(
                realBaseProp.getBaseEntityId());

        for (Long realCardPK : realCardPKSet) {
            if (i == 999) {
                DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(
                        realCardPKTemp.toArray(), realBaseDt);

                for (DynamicObject dobj : refRealBaseCards) {
                    refRealBaseCardsMap.put(dobj.getString("id"), dobj);
                }
                realCardPKTemp = new HashSet<Long>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }
        }
        if (realCardPKTemp.size() > 0) {
            DynamicObject[] refRealBaseCards = BusinessDataServiceHelper.load(realCardPKTemp.toArray(), realBaseDt);
            for (DynamicObject dobj : refRealBaseCards) {
                refRealBaseCardsMap.put(dobj.getString("id"), dobj);
            }
        }

        return refRealBaseCardsMap;
    }

    /***
     * 赋值财务卡片，分多次查
     */
    public Map<String, DynamicObject> queryRefFinBaseCards(Map<String, DynamicObject> finCardsMap) {

        Set<Long> finCardPKTemp = new HashSet<Long>();
        int i = 0;
        Map<String, DynamicObject> refFinBaseCardsMap = new HashMap<>();
        BasedataProp finBaseProp =
                (BasedataProp) this.getModel().getProperty("m_fincard");

        DynamicObjectType finBaseDt = (DynamicObjectType) finBaseProp.getComplexType(
                finBaseProp.getBaseEntityId());

        for (Map.Entry<String, DynamicObject> finCard : finCardsMap.entrySet()) {
            if (i == 999) {
                DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(
                        finCardPKTemp.toArray(), finBaseDt);

                for (DynamicObject dobj : refFinBaseCards) {
                    String readCardNumber = dobj.getString("number");
                    // A loaded card without a "depreuse" value would fail here, so every card is
                    // expected to have one.
                    String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
                    String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
                    refFinBaseCardsMap.put(keyStr, dobj);
                }
                finCardPKTemp = new HashSet<Long>();
                finCardPKTemp.add(finCard.getValue().getLong("id"));
                i = 1;
            } else {
                finCardPKTemp.add(finCard.getValue().getLong("id"));
                i++;
            }
        }
        if (finCardPKTemp.size() > 0) {
            DynamicObject[] refFinBaseCards = BusinessDataServiceHelper.load(finCardPKTemp.toArray(), finBaseDt);
            for (DynamicObject dobj : refFinBaseCards) {
                String readCardNumber = dobj.getString("number");
                String depreuseStr = dobj.getDynamicObject("depreuse").getPkValue().toString();
                String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
                refFinBaseCardsMap.put(keyStr, dobj);
            }
        }
        return refFinBaseCardsMap;
    }

    /**
     * 直接传入真实卡片获得财务卡片
     *
     * @return //number_depreuseid : DynamicObject：包含所有真实卡片的所有财务部门卡片
     */
    Map<String, DynamicObject> getFinCardByReal(Long orgId, Set<Object> realCards, Map<String, Long> number2RealIdMap) {
        Set<String> fieldSet = new HashSet<String>();

        Map<String, Set<String>> changeItems = getAllChangeTypeItems();
        if (changeItems != null && changeItems.get("fa_card_fin") != null) {
            fieldSet.addAll(changeItems.get("fa_card_fin"));
        }

        List<DynamicObject> finCardLst = FaUtils.queryFinCardList(realCards, fieldSet, number2RealIdMap, orgId);
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            String readCardNumber = finCard.getString("number");
            String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
            String keyStr = String.format("%s_%s", readCardNumber, depreuseStr);
            finCardMap.put(keyStr, finCard);

        }
        return finCardMap;
    }

    /**
     * 直接传入真实卡片获得财务卡片
     *
     * @return //number_depreuseid : DynamicObject：包含所有真实卡片的所有财务部门卡片
     */
    Map<String, DynamicObject> getFinCardByReal_optimize(List<Long> realCardIDs, Map<String, DynamicObject> realCardsMap, List<Object> cardAndDepeuses) {
        Set<String> fieldSet = new HashSet<String>();

        Map<String, Set<String>> changeItems = getAllChangeTypeItems();
        if (changeItems != null && changeItems.get("fa_card_fin") != null) {
            fieldSet.addAll(changeItems.get("fa_card_fin"));
        }

        // When cardAndDepeuses is null, the asset books of the other change entry, minus the
        // abandoned ones, are stored in objLocalCache before the cache is read on the next line.
        if (cardAndDepeuses == null) {
            List<AssetBook> oAssetBooks = getAssetBookByEntity("other_changebillentry");
            oAssetBooks.removeIf(v -> v.isAbandon);
            objLocalCache.put("cacheotherassetbook", oAssetBooks);
        }
        List<AssetBook> allAssetBooks = getAssetBookFromCache();

        List<DynamicObject> finCardLst = queryFinCardList_optimize(realCardIDs, fieldSet, allAssetBooks);
        Map<String, DynamicObject> finCardMap = new HashMap<>(finCardLst.size());
        for (DynamicObject finCard : finCardLst) {
            String number = finCard.getString("number");
            String depreuseStr = finCard.getDynamicObject("depreuse").getPkValue().toString();
            String keyStr = String.format("%s_%s", number, depreuseStr);
            finCardMap.put(keyStr, finCard);
        }
        return finCardMap;
    }

    /**
     * 从变更分录中取得真实卡片，获得财务卡片
     *
     * @return //number_depreuseid : DynamicObject：包含所有真实卡片的所有财务部门卡片
     */
    Map<String, DynamicObject> getFinCardByReal(Long orgId, Map<String, Long> number2RealIdMap) {
        Map<String, DynamicObject> result = new HashMap<>();
        Set<Object> realCardIds = new HashSet<>();

        Set<Object> mRealCardIds = getReadCardIDByEntity("main_changebillentry", number2RealIdMap);
        Set<Object> oRealCardIds = getReadCardIDByEntity("other_changebillentry", number2RealIdMap);
        realCardIds.addAll(mRealCardIds);
        realCardIds.addAll(oRealCardIds);

        result = getFinCardByReal(orgId,realCardIds, number2RealIdMap);
        return result;
    }


    /**
     * Joins three parts with underscores; for example ("m", "originalval", "bef") gives
     * "m_originalval_bef".
     */
    String addPerfixKey(String perfix, String key, String pos) {
        return String.format("%s_%s_%s", perfix, key, pos);
    }

    /**
     * Prefers the item's "changeapplykey" when that property exists and holds something other than
     * null, an empty string or a single space; otherwise falls back to the given number.
     */
    private String getBillFieldFromChangeItem(DynamicObject changeItemDy, String number) {
        if (changeItemDy.containsProperty("changeapplykey")) {
            String changeApplyKey = changeItemDy.getString("changeapplykey");
            if (changeApplyKey != null && !changeApplyKey.isEmpty() && !" ".equals(changeApplyKey)) {
                return changeApplyKey;
            }
        }
        return number;
    }

    /**
     * 获得变更单据卡片列表里面的真实卡片
     */
    Set<Object> getReadCardIDByEntity(String entityName, Map<String, Long> number2RealIdMap) {
        // The entry name selects "m_realcard" for the main entry and "o_realcard" for any other
        // entry. Empty cells are skipped, and the returned set removes duplicates when a real card
        // appears in several rows.
        IDataModel model = this.getModel();
        Set<Object> realCardIds = new HashSet<>();
        String cardKey = "main_changebillentry".equals(entityName) ? "m_realcard" : "o_realcard";
        int rowcount = model.getEntryRowCount(entityName);
        for (int i = 0; i < rowcount; i++) {
            DynamicObject realCard = (DynamicObject) model.getValue(cardKey, i);
            if (realCard != null) {
                realCardIds.add(realCard.getPkValue());
                if (number2RealIdMap != null) {
                    // Records number to id for each real card found. A card that appears in
                    // several rows writes the same pair again.
                    number2RealIdMap.put(realCard.getString("number"), realCard.getLong("id"));
                }
            }
        }
        return realCardIds;
    }

    /**
     * 获取【未来适用】的默认值
     */
    private boolean getAdjustDepreDefaultValue(String isAdjustDepreKey) {
        MulBasedataDynamicObjectCollection changeItems = (MulBasedataDynamicObjectCollection) this.getModel().getValue("changeitem");
        if (changeItems == null || changeItems.isEmpty()) {
            log.info("获取未来适用默认值 -> 冗余的变更项为空，返回默认值：false");
            // 没有变更项的时候，认为不允许修改该选项
            return false;
        }
        List<String> changeItemNumber = new ArrayList<>(changeItems.size());
        for (DynamicObject row : changeItems) {
            DynamicObject item = row.getDynamicObject("fbasedataid");
            String topic = item.getString("topic");
            String number = item.getString("number");
            // Each item is identified by its topic and number joined through Fa.dot, which is the
            // form compared against FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.
            changeItemNumber.add(Fa.dot(new String[]{topic, number}));
        }

        // 判断【未来适用】是否可变更
        boolean enableModify = FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.containsAll(changeItemNumber);
        if (!enableModify) {
            log.info(String.format("获取未来适用默认值 -> 拿到的可变更项（%s）不允许修改“未来适用”，返回默认值：false", changeItemNumber));
            return false;
        }

        // The field is looked up by key among all fields of the bill's entity, and a missing field
        // is logged as an error.
        BooleanProp isAdjustDepreProp = (BooleanProp) this.getModel().getDataEntityType().getAllFields().get(isAdjustDepreKey);
        if (isAdjustDepreProp == null) {
            log.error(String.format("获取未来适用默认值 -> 变更单元数据实体中，未获取到字段：%s，返回默认值：false", isAdjustDepreKey));
            return false;
        }
        // 返回默认值
        return (Boolean) isAdjustDepreProp.getDefValue();
    }


    /**
     * 根据真实卡片找到对应的所有财务部门卡片，分多次查
     */
    public static List<DynamicObject> queryFinCardList_optimize(List<Long> realCardPKSet, Set<String> curstoms, List<AssetBook> allAssetBooks) {
        Set<String> fieldSet = new HashSet<String>(FaUtils.getFinCommonQueryField());
        if (curstoms != null) {
            fieldSet.addAll(curstoms);
        }
        // The selector string is the comma-joined field set, so its field order follows HashSet
        // iteration.
        String selector = String.join(",", fieldSet);
        List<DynamicObject> reFinCards = new ArrayList<>(realCardPKSet.size());
        Set<Long> realCardPKTemp = new HashSet<Long>();
        int i = 0;

        for (Long realCardPK : realCardPKSet) {
            if (i == 999) {
                // 每批按当前批次的真实卡片重新构建过滤条件
                QFilter[] filters = new QFilter("realcardmasterid", "in", realCardPKTemp).and("endperiod", "=", Long.valueOf(99999999999L)).toArray();
                DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
                reFinCards.addAll(Arrays.asList(finCards));
                realCardPKTemp = new HashSet<Long>();
                realCardPKTemp.add(realCardPK);
                i = 1;
            } else {
                realCardPKTemp.add(realCardPK);
                i++;
            }
        }
        // Queries the remaining ids. On an empty input list the method makes no query and returns
        // an empty list.
        if (realCardPKTemp.size() > 0) {
            QFilter[] filters = new QFilter("realcardmasterid", "in", realCardPKTemp).and("endperiod", "=", Long.valueOf(99999999999L)).toArray();
            DynamicObject[] finCards = BusinessDataServiceHelper.load("fa_card_fin", selector, filters, null);
            reFinCards.addAll(Arrays.asList(finCards));
        }
        return reFinCards;
    }
}
