/*
 * Fixed-asset change bill edit logic that turns the items of the chosen change type into
 * before/after columns on two entry grids, then turns the edited rows into a flat list of changed
 * fields. Items are read from the change type and converted to ChangeTypeItem lists, using prefix
 * m for main_changebillentry and o for other_changebillentry. Each list is kept both in
 * objLocalCache and, Base64-serialized, in the page cache under the entry name, and reDrawGrid
 * uses it to set headers and visibility. setAllChangeFieldDetail later reads the same lists back
 * to compare each row's before and after values and fill fieldentry, so items must be cached for
 * an entry before its detail is built. Other page-cache keys carry the card-deletion set and the
 * per-financial-card adjust flags and dates.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.DateEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.utils.FaBizUtils;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.FaProfitCenterUtils;
import kd.fi.fa.business.utils.FaUtils;
import kd.fi.fa.business.utils.PeriodUtil;
import kd.fi.fa.common.util.Fa;

public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {

    private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);

    /**
     * Item keys that make the isadjustdepre and bizdate columns appear on an entry;
     * showExtraFields checks membership with an exact, case-sensitive match.
     */
    private static final String[] SHOW_IS_ADJUSTDEPRE = {"preusingamount", "depremethod", "originalval",
        "preresidualval", "depredamount", "accumdepre", "capitdate", "isdepre", "adddeprerule"};
    
    /**
     * Per-instance copy of the item lists written by showDyanamicEntity, keyed by entry name;
     * getChangeTypeItemsByCache reads it before falling back to the page cache, so both must be
     * written together to stay in step.
     */
    private final Map<String, Object> objLocalCache = new HashMap<>();

    /**
     * Limits the business-date pickers of both entries to the current period of the org's main
     * asset book, but only when the change type is the system workload pre-depreciation-method
     * change or the selected change items are restricted to the current period's begin day;
     * otherwise the pickers keep whatever range they had.
     */
    private void setBizDateRange() {
        DynamicObject changeType = (DynamicObject) this.getModel().getValue("changetype");

        Set<Object> changeItems = this.getChangeItems();
        DynamicObjectCollection changeItemColl =
            QueryServiceHelper.query("fa_change_item", Fa.comma(new String[]{"topic", "number"}), new QFilter[]{new QFilter("id", "in", changeItems)});
        boolean bizOnlyCurPeriod = FaChangeTypeUtils.changeItemOnlyCurPeriodBeginDay(changeItemColl);
        // The flag is stored as "1"/"0" under a key prefixed with the page id, and it is written
        // on every call even when no range is applied, so later readers always see the latest
        // decision.
        this.getPageCache().put(this.getPageCache().getPageId() + "bizOnlyCurPeriodCache", bizOnlyCurPeriod ? "1" : "0");

        if (FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType) || bizOnlyCurPeriod) {
            DateEdit mBizDateEdit = (DateEdit)this.getView().getControl("m_bizdate");
            DateEdit oBizDateEdit = (DateEdit)this.getView().getControl("o_bizdate");
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // 获取主资产账簿
            DynamicObject mainBook = FaBizUtils.getAsstBookByOrg(org.getLong("id"));
            Long curPeriodId = mainBook.getLong("curperiod");

            // 根据当前期间范围,控制业务日期选择范围
            DynamicObject curPeriod = PeriodUtil.getPeriodDynById(curPeriodId);
            // If the period cannot be loaded, the pickers are left unrestricted rather than
            // failing.
            if (curPeriod != null) {
                mBizDateEdit.setMinDate(curPeriod.getDate("begindate"));// 控制日期范围
                mBizDateEdit.setMaxDate(curPeriod.getDate("enddate"));
                oBizDateEdit.setMinDate(curPeriod.getDate("begindate"));// 控制日期范围
                oBizDateEdit.setMaxDate(curPeriod.getDate("enddate"));
            }
        }
    }

    /**
     * 具体的变更项数据变化响应动作
     */
    private void changeItemAction(ChangeData changeData) {
        // The new value is taken to be the whole change-item collection and is handed to
        // initChangeItems as-is.
        DynamicObjectCollection changeItems = (DynamicObjectCollection)changeData.getNewValue();
        this.initChangeItems(changeItems);
    }

    // 缓存即将刪除的操作卡片主鍵，当点击删除时，需要删除对此卡片的操作
    private void SetBefDeleteCardPKsCache(int[] rows) {

        // Records which real cards are about to be deleted: their primary keys go to
        // "cachedeleterealcardPK", and any pending card operations for them are dropped from
        // "cacherealcardopration". With no rows selected, both caches are left untouched.
        if (rows == null || rows.length == 0) {
            return;
        }

        Set<Object> realCardIds = new HashSet<>();

        IDataModel model = this.getModel();
        // Rows with an empty m_realcard are skipped, so the stored set holds only cards actually
        // present; only the main entry's card field is read.
        for (int i : rows) {
            DynamicObject realCard = (DynamicObject)model.getValue("m_realcard", i);
            if (realCard != null) {
                realCardIds.add(realCard.getPkValue());
            }
        }

        Set<Object> cardIds = new HashSet<>();
        String cardsStr = this.getPageCache().get("cacherealcardopration");
        // Each cached operation is a string whose card id sits before the first underscore, and an
        // entry is removed when that id is in the set being deleted. The rewritten set is saved
        // back only when the cache already had content.
        if (StringUtils.isNotEmpty(cardsStr)) {
            cardIds = (Set<Object>)SerializationUtils.deSerializeFromBase64(cardsStr);
            Iterator<Object> iterator = cardIds.iterator();

            while (iterator.hasNext()) {
                String operCard = iterator.next().toString();
                Object operCardId = operCard.split("_")[0];
                if (realCardIds.contains(operCardId)) {
                    iterator.remove();
                }
            }
            String realCardsStr = SerializationUtils.serializeToBase64(cardIds);
            this.getPageCache().put("cacherealcardopration", realCardsStr);
        }

        // Written unconditionally, so it replaces any set from an earlier delete; an empty set is
        // stored if none of the rows had a card.
        String pkStr = SerializationUtils.serializeToBase64(realCardIds);
        this.getPageCache().put("cachedeleterealcardPK", pkStr);

    }

    /**
     * Redraws the grid first, then stores the list in both the page cache and objLocalCache under
     * the entry name, which is the key getChangeTypeItemsByCache and setChangeFieldDetailByEntry
     * later use.
     */
    private void showDyanamicEntity(String entityName, List<ChangeTypeItem> changeTypeItems) {

        this.reDrawGrid(entityName, changeTypeItems);

        String pkStr = SerializationUtils.serializeToBase64(changeTypeItems);
        this.getPageCache().put(entityName, pkStr);
        this.objLocalCache.put(entityName, changeTypeItems);
    }

    /**
     * Groups the item keys of both entries by their topic (formMeta), and the sets collapse an
     * item that appears in both entries. For example, main items fa_card_real.assetcat and
     * fa_card_fin.originalval plus other item fa_card_fin.originalval give
     * {fa_card_real=[assetcat], fa_card_fin=[originalval]}.
     */
    private Map<String, Set<String>> getAllChangeTypeItems() {
        Map<String, Set<String>> result = new HashMap<>();

        List<ChangeTypeItem> mainChangeItems = this.getChangeTypeItemsByCache("main_changebillentry");
        List<ChangeTypeItem> otherChangeItems = this.getChangeTypeItemsByCache("other_changebillentry");

        for (ChangeTypeItem changeItem : mainChangeItems) {
            if (result.containsKey(changeItem.formMeta)) {

                result.get(changeItem.formMeta).add(changeItem.itemKey);
            } else {
                Set<String> items = new HashSet<>();
                items.add(changeItem.itemKey);
                result.put(changeItem.formMeta, items);
            }
        }

        for (ChangeTypeItem changeItem : otherChangeItems) {
            if (result.containsKey(changeItem.formMeta)) {

                result.get(changeItem.formMeta).add(changeItem.itemKey);
            } else {
                Set<String> items = new HashSet<>();
                items.add(changeItem.itemKey);
                result.put(changeItem.formMeta, items);
            }
        }

        return result;
    }

    /**
     * Returns the instance copy when present, else deserializes the page-cache copy, else an empty
     * list. A value read from the page cache is not put into objLocalCache, so each call on an
     * instance without it deserializes again.
     */
    private List<ChangeTypeItem> getChangeTypeItemsByCache(String entityname) {
        List<ChangeTypeItem> changeItems = new ArrayList<>();
        Object obj = this.objLocalCache.get(entityname);
        if (obj != null) {
            return (List<ChangeTypeItem>)obj;
        }

        String cacheObj = this.getPageCache().get(entityname);
        if (cacheObj == null) {
            return changeItems;
        }
        changeItems = (List<ChangeTypeItem>)SerializationUtils.deSerializeFromBase64(cacheObj);
        return changeItems;
    }

    /**
     * 获取变更类型中的变更项
     * 
     * @param changeType 变更类型
     */
    private List<ChangeTypeItem> getChangeTypeItems(DynamicObject changeType, String entiryName) {
        List<ChangeTypeItem> result = new ArrayList<>();
        // A missing change type yields an empty list, so no columns or detail rows are produced.
        if (changeType == null) {
            return result;
        }
        // 变更类型中的变更项条目
        DynamicObjectCollection changeItemDys = changeType.getDynamicObjectCollection("changetypeentry");

        // Any entry name other than main_changebillentry maps to the o prefix.
        String prefixStr = entiryName.equals("main_changebillentry") ? "m" : "o";

        for (DynamicObject itemDy : changeItemDys) {
            List<String> fields = new ArrayList<>();
            DynamicObject baseItemDy = itemDy.getDynamicObject("changeitem");
            String number = baseItemDy.getString("number");

            // Each item yields exactly two field names, before at index 0 and after at index 1;
            // reDrawGrid and setChangeFieldDetailByEntry read them by those positions, so the
            // order must not change.
            String billField = this.getBillFieldFromChangeItem(baseItemDy, number);

            String before = this.addPerfixKey(prefixStr, "bef", billField);
            String after = this.addPerfixKey(prefixStr, "aft", billField);
            fields.add(before);
            fields.add(after);

            ChangeTypeItem curItem = this.convert2ChangeTypeItem(baseItemDy, fields);

            result.add(curItem);

        }

        return result;
    }

    /**
     * 将DY类型转为自定义变更项类型
     */
    private ChangeTypeItem convert2ChangeTypeItem(DynamicObject changeItemDy, List<String> fields) {
        // itemKey is the change item's number, which the rest of the class compares against keys
        // such as originalval or depredamount; formMeta is its topic, which decides whether an
        // item belongs to the real card.
        ChangeTypeItem changeItem = new ChangeTypeItem();
        changeItem.itemKey = changeItemDy.getString("number");
        changeItem.itemName = changeItemDy.getString("name");
        changeItem.mapFields = fields;
        changeItem.formMeta = changeItemDy.getString("topic");
        return changeItem;
    }

    /**
     * For each item, collects the extra control fields and renames the before/after columns to the
     * localized "before"/"after" text plus the item name. It also gathers all fields so they are
     * made visible in one client call at the end; fields are only switched on here, never hidden.
     */
    private void reDrawGrid(String entityName, List<ChangeTypeItem> changeTypeItems) {
        List<String> showFields = new ArrayList<>();
        EntryGrid grid = this.getView().getControl(entityName);

        for (ChangeTypeItem item : changeTypeItems) {
            // 其他账簿分录不显示实物卡片的变更项
            if (item.formMeta.equals("fa_card_real") && entityName.equals("other_changebillentry")) {
                continue;
            }
            this.showExtraFields(item.itemKey, entityName, showFields);
            // #<Language:zh_CN>变更前#<Meta:列名>
            String beforeName = String.format(ResManager.loadKDString("变更前%1$s", "FaChangeBillChangeTypeEditPlugin_18", "fi-fa-formplugin"), item.itemName);

            // #<Language:zh_CN>变更后#<Meta:列名>
            String afterName = String.format(ResManager.loadKDString("变更后%1$s", "FaChangeBillChangeTypeEditPlugin_19", "fi-fa-formplugin"), item.itemName);

            grid.setColumnProperty(item.mapFields.get(0), "header", new LocaleString(beforeName));
            grid.setColumnProperty(item.mapFields.get(1), "header", new LocaleString(afterName));

            showFields.addAll(item.mapFields);
        }

        setfieldVisible(entityName, true, showFields, this.getView());
    }

    /**
     * Adds auxiliary columns that an item needs beside its before/after pair; entry names other
     * than the two known ones add nothing. Because capitdate and originalval are also in
     * SHOW_IS_ADJUSTDEPRE, they get the adjust flag and business date as well as their own
     * handling.
     */
    private void showExtraFields(String itemKey, String entityName, List<String> showFields) {

        boolean mainEntity = "main_changebillentry".equals(entityName);
        boolean otherEntity = "other_changebillentry".equals(entityName);

        if (mainEntity) {
            if (Arrays.asList(SHOW_IS_ADJUSTDEPRE).contains(itemKey)) {
                this.addIfNotExist(showFields, "m_isadjustdepre");
                this.addIfNotExist(showFields, "m_bizdate");
            }
            if ("originalval".equals(itemKey)) {
                this.addIfNotExist(showFields, "m_changemode");
                this.addIfNotExist(showFields, "m_originalval_chg");
            } else if ("assetcat".equals(itemKey)) {
                this.addIfNotExist(showFields, "m_deletemode");
                this.addIfNotExist(showFields, "m_addmode");
            } else if ("capitdate".equals(itemKey)) {
                // Row index -1 applies the setting to the column on every row, so the adjust flag
                // is shown but locked.
                this.getView().setEnable(false, -1, "m_isadjustdepre");// 不可调整
            } else if ("profitcenter".equals(itemKey)) {
                long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
                // When the org has not enabled profit centers, the after-change profit center
                // stays visible but read-only.
                boolean isOpen = FaProfitCenterUtils.getOrgOpenProfitCenter4PageCache(this.getPageCache(), orgId);
                if (!isOpen) {
                    this.getView().setEnable(false, -1, "m_aft_profitcenter");
                }
            } else if ("accumdepre".equals(itemKey)) {
                this.addIfNotExist(showFields, "m_accumdepre_chg");
            }
        } else if (otherEntity) {
            if (Arrays.asList(SHOW_IS_ADJUSTDEPRE).contains(itemKey)) {
                this.addIfNotExist(showFields, "o_isadjustdepre");
                this.addIfNotExist(showFields, "o_bizdate");
            }
            if ("originalval".equals(itemKey)) {
                this.addIfNotExist(showFields, "o_changemode");
                this.addIfNotExist(showFields, "o_originalval_chg");
            } else if ("assetcat".equals(itemKey)) {
                this.addIfNotExist(showFields, "o_deletemode");
                this.addIfNotExist(showFields, "o_addmode");
            } else if ("capitdate".equals(itemKey)) {
                this.getView().setEnable(false, -1, "o_isadjustdepre");// 不可调整
            } else if ("profitcenter".equals(itemKey)) {
                long orgId = this.getModel().getDataEntity().getLong(Fa.id("org"));
                boolean isOpen = FaProfitCenterUtils.getOrgOpenProfitCenter4PageCache(this.getPageCache(), orgId);
                if (!isOpen) {
                    this.getView().setEnable(false, -1, "o_aft_profitcenter");
                }
            } else if ("accumdepre".equals(itemKey)) {
                this.addIfNotExist(showFields, "o_accumdepre_chg");
            }

        }
    }

    /**
     * Keeps the list duplicate-free so a field added by several items is sent to the client once.
     */
    private void addIfNotExist(List<String> fields, String field) {
        if (!fields.contains(field)) {
            fields.add(field);
        }
    }

    /**
     * Convenience form that wraps one key in a list and delegates.
     */
    public static void setfieldVisible(String entityName, Boolean vi, String key, IFormView view) {
        List<String> keyList = new ArrayList<>();
        keyList.add(key);
        FaChangeBillChangeTypeEditPlugin.setfieldVisible(entityName, vi, keyList, view);
    }

    /**
     * Sends one "visible" call to the entry control on the client, carrying a list of {k: key, vi:
     * flag} entries under "v" plus the fixed "o" value; all keys get the same flag.
     */
    public static void setfieldVisible(String entityName, Boolean vi, List<String> keys, IFormView view) {
        List<Map<String, Object>> allfieldMap = new ArrayList<>(keys.size());
        for (String key : keys) {
            final Map<String, Object> fieldMap = new HashMap<>();// 根据唯一标识更新
            fieldMap.put("k", key); // key
            fieldMap.put("vi", vi); // visible
            allfieldMap.add(fieldMap);
        }
        final Map<String, Object> fieldMaps = new HashMap<>();// 更新全部
        fieldMaps.put("v", allfieldMap); // visible
        fieldMaps.put("o", "126");
        final Object[] fieldArr = {fieldMaps};
        final IClientViewProxy clientViewProxy = (IClientViewProxy)view.getService(IClientViewProxy.class);
        clientViewProxy.invokeControlMethod(entityName, "visible", new Object[]{fieldArr});
    }

    /**
     * Returns the property names that hold before/after values (names containing "_bef_" or
     * "_aft_") plus the fixed auxiliary fields that showExtraFields can reveal. They come in the
     * order the entry type lists them.
     */
    List<String> getDynamicFields(String entityName) {
        List<String> result = new ArrayList<>();

        DynamicObjectType dyTypes = this.getModel().getDataEntity().getDynamicObjectCollection(entityName).getDynamicObjectType();
        // The capacity is only an initial size; the set grows to hold all fourteen names.
        Set<String> keyNameSet = new HashSet<>(4);
        keyNameSet.add("m_isadjustdepre");
        keyNameSet.add("o_isadjustdepre");
        keyNameSet.add("m_bizdate");
        keyNameSet.add("o_bizdate");
        keyNameSet.add("m_changemode");
        keyNameSet.add("m_deletemode");
        keyNameSet.add("m_addmode");
        keyNameSet.add("o_changemode");
        keyNameSet.add("o_deletemode");
        keyNameSet.add("o_addmode");
        keyNameSet.add("m_originalval_chg");
        keyNameSet.add("o_originalval_chg");
        keyNameSet.add("m_accumdepre_chg");
        keyNameSet.add("o_accumdepre_chg");

        for (IDataEntityProperty property : dyTypes.getProperties()) {
            String name = property.getName();
            String befPrefixStr = String.format("_%s_", "bef");
            String aftPrefixStr = String.format("_%s_", "aft");
            if (name.contains(befPrefixStr) || name.contains(aftPrefixStr) || keyNameSet.contains(name)) {
                result.add(name);
            }
        }

        return result;
    }

    /**
     * Rebuilds the change detail from scratch. Both detail entries are cleared first so repeated
     * calls do not stack duplicate rows; then each entry adds its rows to fieldentry, and finally
     * the real-card detail is filled.
     */
    private void setAllChangeFieldDetail() {

        IDataModel model = this.getModel();
        model.deleteEntryData("fieldentry");
        model.deleteEntryData("realentry");
        this.setChangeFieldDetail("main_changebillentry");
        this.setChangeFieldDetail("other_changebillentry");
        this.setRealCardDetailByEntry();

    }

    private void setChangeFieldDetail(String entityName) {
        IDataModel model = this.getModel();
        int rowCount = model.getEntryRowCount(entityName);
        // An empty entry adds nothing to fieldentry.
        if (rowCount == 0) {
            return;
        }
        this.setChangeFieldDetailByEntry(entityName);
    }

    /**
     * For every row with a real card, compares each cached item's before and after values and adds
     * one fieldentry row per changed item. Each row carries the card, financial card, currencies,
     * depreciation use, reason, adjust flag, business date, and the change, delete and add modes.
     */
    private void setChangeFieldDetailByEntry(String entityName) {
        IDataModel model = this.getModel();
        DynamicObject changeType = (DynamicObject)model.getValue("changetype");

        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);

        // A missing key gives null, which Boolean.parseBoolean turns into false before it reaches
        // checkChangeStatus.
        String changeNo = this.getPageCache().get("changeNo");
        boolean mainEntity = "main_changebillentry".equals(entityName);

        String cardKey = mainEntity ? "m_realcard" : "o_realcard";
        String finKey = mainEntity ? "m_fincard" : "o_fincard";
        String reasonKey = mainEntity ? "m_reason" : "o_reason";
        String depreuseKey = mainEntity ? "m_depreuse" : "o_depreuse";
        String changeModeKey = mainEntity ? "m_changemode" : "o_changemode";
        String deleteModeKey = mainEntity ? "m_deletemode" : "o_deletemode";
        String addModeKey = mainEntity ? "m_addmode" : "o_addmode";

        // Uses the lists cached by showDyanamicEntity; if none were cached for this entry, the row
        // loop adds nothing.
        List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entityName);

        // Maps asset book id to AssetBook for this entry; a financial card whose book is not in
        // this map causes its whole row to be skipped.
        List<AssetBook> curAssetBook = this.getAssetBookByEntity(entityName);
        Map<Long, AssetBook> assetBookMap = new HashMap<>(curAssetBook.size());
        for (AssetBook assetBook : curAssetBook) {
            assetBookMap.put(Long.parseLong(assetBook.assetBookId), assetBook);
        }

        // 变更后单位
        Map<Long, DynamicObject> finId2AftWorkloadUnitMap = getFinId2AftWorkloadUnitMap(entityName);

        // All rows below are written between beginInit and endInit, and the grid is refreshed once
        // after endInit.
        model.beginInit();

        for (DynamicObject dy : model.getEntryEntity(entityName)) {
            if (dy.getDynamicObject(cardKey) == null) {
                continue;
            }
            Long realCardId = dy.getDynamicObject(cardKey).getLong("id");
            Object assetnumber = dy.getDynamicObject(cardKey).get("number");
            // Rows without a financial card keep 0 for the financial card, currency and base
            // currency ids.
            Long baseCurrencyId = 0L;
            Long finCardId = 0L;
            Long currencyId = 0L;
            Long depreuseId = dy.getDynamicObject(depreuseKey) == null ? 0L : dy.getDynamicObject(depreuseKey).getLong("id");

            boolean isAdjustDepre = false;
            String bizdate = "";
            DynamicObject aftWorkloadUnitDy = null;
            // A fresh formatter is made per row; dates become yyyy-MM-dd, and a missing date
            // becomes an empty string.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            if (mainEntity) {
                isAdjustDepre = dy.getBoolean("m_isadjustdepre");
                Date date = dy.getDate("m_bizdate");
                bizdate = date != null ? sdf.format(date) : "";
            } else if ("other_changebillentry".equals(entityName)) {
                isAdjustDepre = dy.getBoolean("o_isadjustdepre");
                Date date = dy.getDate("o_bizdate");
                bizdate = date != null ? sdf.format(date) : "";
            } else {
                // An unknown entry name keeps isAdjustDepre false and an empty date and is only
                // logged.
                log.info("无匹配值： entityName ： " + entityName);
            }
            DynamicObject finDy = dy.getDynamicObject(finKey);
            if (finDy != null) {
                Long assetbookId = finDy.getDynamicObject("assetbook").getLong("id");
                if (!assetBookMap.containsKey(assetbookId)) {
                    continue;
                }
                baseCurrencyId = Long.parseLong(assetBookMap.get(assetbookId).basecurrent);
                finCardId = finDy.getLong("id");
                currencyId = finDy.getDynamicObject("currency").getLong("id");
                // Saves, per financial card, the adjust flag as "1"/"0" under the card id and the
                // business date under id + "_date", overwriting values from earlier calls.
                this.getPageCache().put(String.valueOf(finCardId), isAdjustDepre ? "1" : "0");
                this.getPageCache().put(finCardId + "_date", bizdate);
                aftWorkloadUnitDy = finId2AftWorkloadUnitMap.get(finCardId);
            }

            String reason = dy.getString(reasonKey);
            DynamicObject changeMode = dy.getDynamicObject(changeModeKey);
            DynamicObject deleteMode = dy.getDynamicObject(deleteModeKey);
            DynamicObject addMode = dy.getDynamicObject(addModeKey);

            for (ChangeTypeItem changeTypeItem : changeTypeItems) {
                // 其他账簿分录不处理实物卡片的变更项
                if (changeTypeItem.formMeta.equals("fa_card_real") && entityName.equals("other_changebillentry")) {
                    continue;

                }

                String befProperty = changeTypeItem.mapFields.get(0);
                Object beforeValue = FaUtils.getValueFromDy(dy, befProperty);
                String aftProperty = changeTypeItem.mapFields.get(1);
                Object afterValue = FaUtils.getValueFromDy(dy, aftProperty);

                Boolean changeStatus = FaBizUtils.checkChangeStatus(beforeValue, afterValue, Boolean.parseBoolean(changeNo));
                // Unchanged items are skipped, except depredamount under the system workload
                // pre-depreciation-method change type, which always gets a detail row.
                if (!changeStatus && (!isSysPreDepreMethod4Workload || !"depredamount".equals(changeTypeItem.itemKey))) {
                    continue;
                }

                // With an after-change workload unit, workload amounts are rounded half-up to the
                // unit's precision, e.g. 12.345 with precision 2 becomes 12.35. The cast expects
                // the after value to be a BigDecimal.
                if (aftWorkloadUnitDy != null && ("preusingamount".equals(changeTypeItem.itemKey) || "depredamount".equals(changeTypeItem.itemKey))) {
                    int unitPrecision = aftWorkloadUnitDy.getInt("precision");
                    afterValue = ((BigDecimal)afterValue).setScale(unitPrecision, RoundingMode.HALF_UP);
                }

                // toPlainString keeps numbers out of exponent form, e.g. 1E+3 is stored as "1000".
                if (beforeValue instanceof BigDecimal) {
                    beforeValue = ((BigDecimal)beforeValue).toPlainString();
                }

                if (afterValue instanceof BigDecimal) {
                    afterValue = ((BigDecimal)afterValue).toPlainString();
                }

                int rowIndex = model.createNewEntryRow("fieldentry");
                model.setValue("realcard1", realCardId, rowIndex);
                model.setValue("assetnumber", assetnumber, rowIndex);
                model.setValue("fincard1", finCardId, rowIndex);
                model.setValue("currency1", currencyId, rowIndex);
                model.setValue("basecurrency1", baseCurrencyId, rowIndex);
                model.setValue("depreuse1", depreuseId, rowIndex);
                // The field is stored as topic.itemKey, e.g. fa_card_fin.originalval.
                String fieldStr = String.format("%s.%s", changeTypeItem.formMeta, changeTypeItem.itemKey);
                model.setValue("field", fieldStr, rowIndex);
                model.setValue("beforevalue", beforeValue, rowIndex);
                model.setValue("aftervalue", afterValue, rowIndex);
                model.setValue("reason", reason, rowIndex);
                model.setValue("isadjustdepre1", isAdjustDepre ? "1" : "0", rowIndex);
                model.setValue("bizdate1", StringUtils.isEmpty(bizdate) ? "" : bizdate, rowIndex);
                model.setValue("changemode", changeMode, rowIndex);
                model.setValue("deletemode", deleteMode, rowIndex);
                model.setValue("addmode", addMode, rowIndex);
            }

        }

        model.endInit();

        this.getView().updateView("fieldentry");
    }

}
