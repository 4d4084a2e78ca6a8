/*
 * Checks and completes imported rows of a fixed-asset change bill. Before import, rows are checked
 * for required after-change values and for fields the chosen change type may not change, and
 * physical card numbers are turned into id references. After import, afterImportData takes one of
 * two paths. New-template bills carry main_changebillentry and other_changebillentry rows with
 * m_/o_ before and after columns; old-template bills carry fieldentry rows. Both paths load
 * physical cards and financial cards, key financial cards by "realcardmasterid_depreuseId", and
 * rebuild realentry. bizDateProcess then fills blank business dates. Row errors go through
 * addCancelMessage with a row index.
 */
package kd.fi.fa.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.fi.fa.business.BizStatusEnum;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.business.utils.SystemParamHelper;
import kd.fi.fa.common.util.Fa;
import kd.fi.fa.common.util.Tuple;
import kd.fi.fa.formplugin.change.ImportLinkedChangeHandler;

public class FaChangeBillEditPlugin extends AbstractFormPlugin {
    /**
     * Field numbers that must keep a value after a change on the main entry (prefix "m_aft_").
     * Loaded once per plugin instance and matched against ChangeItem.getNumber().
     */
    private final List<String> mustFields = FaChangeBillUtil.hasMustField();
    /**
     * Field numbers that must keep a value on the financial-card entry (prefix "o_aft_"). Also
     * loaded once per instance.
     */
    private final List<String> mustFields4FinCard = FaChangeBillUtil.hasMustFields4FinCard();



    /**
     * Maps each required change item to its after-change column, then scans every row and cancels
     * each one where that column is null. A prefix other than "m_aft_" or "o_aft_" selects
     * nothing, so the method returns without checking.
     */
    private void checkMustFieldDataIsNull(BeforeImportDataEventArgs e, List<ChangeItem> changeItems, JSONArray entries, String prefix) {
        // 校验必录字段
        if (entries == null || entries.isEmpty()) {
            return;
        }
        // 必录字段名称 -> 变更后字段
        Map<String, String> cardField2ChangeField = new HashMap<>(changeItems.size());
        for (ChangeItem changeItem : changeItems) {
            String number = changeItem.getNumber();
            if (number != null && !number.isEmpty()) {
                // && binds tighter than ||, so this reads (main prefix and main must-field) or
                // (financial prefix and financial must-field).
                if (prefix.equals("m_aft_") && mustFields.contains(number) || prefix.equals("o_aft_") && mustFields4FinCard.contains(number)) {
                    // Example: prefix "m_aft_" and bill field "assetname" give the column
                    // "m_aft_assetname".
                    String changeField = prefix + changeItem.getBillField();
                    // After-change columns listed in AFT_FIN_CARRY_FIELDS are never treated as
                    // required here, even when the item is a must field.
                    if (!FaChangeBill.AFT_FIN_CARRY_FIELDS.contains(changeField)) {
                        cardField2ChangeField.put(changeItem.getDisplayName(), changeField);
                    }
                }
            }
        }
        // No required column applies to these items, so the rows are not scanned.
        if (cardField2ChangeField.isEmpty()) {
            return;
        }
        for (int i = 0; i < entries.size(); i++) {
            JSONObject json = entries.getJSONObject(i);
            for (Map.Entry<String, String> entry : cardField2ChangeField.entrySet()) {
                String changeField = entry.getValue();
                // get returns null both for a missing key and for an explicit null. An empty
                // string is not null and passes.
                if (json.get(changeField) == null) {
                    String cancelMessage = String.format(ResManager.loadKDString("必录字段%s不允许变更为空。", "FaChangeBillEditPlugin_33", "fi-fa-formplugin", new Object[0]), entry.getKey());
                    // The message is attached to row i, the row's position in the entries array.
                    addCancelMessage(e, i, cancelMessage);
                }
            }
        }
    }

    /**
     * Builds a whitelist of the before and after columns for the change type's items, then cancels
     * any row that fills another column with the same prefix. The message lists the display names
     * of the offending fields, taken from changeBillFieldMap.
     */
    private void checkNotAllowImport4ChangeType(BeforeImportDataEventArgs e, JSONArray entries, List<ChangeItem> changeItems, boolean isMainEntry, Map<String, String> changeBillFieldMap, String changeTypeNumber) {
        String befPrefix = isMainEntry ? "m_bef_" : "o_bef_";
        String aftPrefix = isMainEntry ? "m_aft_" : "o_aft_";
        // 原币原值
        String originalChgField = isMainEntry ? "m_originalval_chg" : "o_originalval_chg";
        // 当前变更类型允许导入的字段
        Set<String> canChangeFields = new HashSet<>();
        // 将允许变更字段加入集合
        if (CollectionUtils.isNotEmpty(changeItems)) {
            for (ChangeItem item : changeItems) {
                String number = item.getNumber();
                // 卡片变更前
                canChangeFields.add(befPrefix + item.getBillField());
                // 卡片变更后
                canChangeFields.add(aftPrefix + item.getBillField());
                // The original-value change column is allowed only when the change type includes
                // the item numbered "originalval".
                if ("originalval".equals(number)) {

                    // 原币原值
                    canChangeFields.add(originalChgField);
                }
            }
        }
        // The whitelist is built first, but with no rows there is nothing to check.
        if (entries == null || entries.isEmpty()) {
            return;
        }
        int i = 0;
        for (Object row : entries) {
            Set<String> fields = new HashSet<>(16);
            // Each element is cast to a Map and copied into a JSONObject. A non-map element would
            // throw ClassCastException.
            JSONObject rowJsonObj = new JSONObject((Map<String, Object>) row);
            for (Map.Entry<String, Object> entry : rowJsonObj.entrySet()) {
                String key = entry.getKey();
                // 只处理卡片或者原币原值的数据
                if (!key.startsWith(befPrefix) && !key.startsWith(aftPrefix) && !originalChgField.equals(key)) {
                    continue;
                }
                if (canChangeFields.contains(key)) {
                    continue;
                }
                // A Set is used, so a display name appears at most once per row.
                fields.add(changeBillFieldMap.get(key));
            }
            if (CollectionUtils.isNotEmpty(fields)) {
                String cancelMessage = String.format(ResManager.loadKDString("变更类型：%1$s，不允许变更:%2$s字段。",
                        "FaChangeBillEditPlugin_44",
                        "fi-fa-formplugin",
                        new Object[]{}), changeTypeNumber, String.join("、", fields));
                addCancelMessage(e, i, cancelMessage);
            }
            // i advances for every row, including rows without errors, so message indexes match
            // row positions.
            i++;
        }
    }

    /**
     * Returns a map from the property names of both change-bill entries to their localized display
     * names. The map is built once per request and held in ThreadCache under the request trace id.
     */
    private Map<String, String> getChangeBillFieldMap() {
        return (Map) ThreadCache.get(RequestContext.get().getTraceId(), () -> {
            Map<String, String> fieldNumber2Name = new HashMap<>(256);
            // Metadata is read from the fa_change_dept entity type. Its two entry properties are
            // cast to EntryProp to reach their row properties.
            DataEntityPropertyCollection properties = MetadataServiceHelper.getDataEntityType("fa_change_dept").getProperties();
            DataEntityPropertyCollection mainProps = ((EntryProp) properties.get("main_changebillentry")).getDynamicCollectionItemPropertyType().getProperties();
            DataEntityPropertyCollection otherProps = ((EntryProp) properties.get("other_changebillentry")).getDynamicCollectionItemPropertyType().getProperties();
            for (IDataEntityProperty mainProp : mainProps) {
                String number = mainProp.getName();
                LocaleString displayName = mainProp.getDisplayName();
                if (number != null && displayName != null) {
                    fieldNumber2Name.put(number, displayName.getLocaleValue());
                }
            }

            // Other-entry properties are added after main-entry ones, so if a name appears in
            // both, the other-entry display name wins.
            for (IDataEntityProperty otherProp : otherProps) {
                String number = otherProp.getName();
                LocaleString displayName = otherProp.getDisplayName();
                if (number != null && displayName != null) {
                    fieldNumber2Name.put(number, displayName.getLocaleValue());
                }
            }
            return fieldNumber2Name;
        });
    }


    /**
     * Resolves the physical card reference in each row of the given entry. Rows use m_realcard in
     * the main entry and o_realcard otherwise.
     */
    private void processImportReal(BeforeImportDataEventArgs e, JSONObject sourceData, Map<String, DynamicObject> num2CardMap, String entryField) {
        String cardField = "main_changebillentry".equals(entryField) ? "m_realcard" : "o_realcard";
        JSONArray entries = sourceData.getJSONArray(entryField);
        if (entries == null || entries.isEmpty()) {
            return;
        }
        for (Object object : entries) {
            JSONObject jsonObj = new JSONObject((Map<String, Object>) object);
            JSONObject realCard = jsonObj.getJSONObject(cardField);
            if (realCard != null) {
                String assetNumber = realCard.getString("number");
                // A known card number is turned into an id reference. Setting importprop to "id"
                // and the looked-up id makes the importer bind by id instead of by number.
                if (num2CardMap.containsKey(assetNumber)) {
                    realCard.put("importprop", "id");
                    realCard.put("id", num2CardMap.get(assetNumber).getLong("id"));
                } else {
                    String msg = String.format(ResManager.loadKDString("根据编码[%s]找不到实物卡片。", "FaChangeBillEditPlugin_7", "fi-fa-formplugin", new Object[0]), assetNumber);
                    // Unknown card numbers are reported with index 0, whatever row they came from.
                    addCancelMessage(e, 0, msg);
                }
            }
        }
    }



    /**
     * Completes the bill after import. Common checks and change-item lookup come first, then the
     * new-template or old-template path, and finally business dates are filled. Any failed check
     * returns early, which also skips the date steps.
     */
    public void afterImportData(ImportDataEventArgs e) {
        if (!aftImportCommon(e)) {
            return;
        }
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject)model.getValue("org");
        Map<Object, DynamicObject> books = this.getBooks(org);
        // Change-empty system parameter for the bill's organisation id. It is passed as changeNo
        // to both template paths.
        boolean changeNo = SystemParamHelper.getChangeEmptyParam(org.getLong("id"));
        boolean isFeatureBusy = isFeatureBusy(e, books);
        DynamicObject changeType = (DynamicObject)model.getValue("changetype");
        // A null map means the change items could not be determined, and processing stops.
        Map<String, Object> changeItemsMap = getChangeItemsMap(e, changeType);
        if (changeItemsMap == null) {
            return;
        }
        Set<Long> cardChangeMapItems = getChangeItemMapping();
        // The layout of the source data decides between the two-entry template and the fieldentry
        // template.
        if (checkIsNewTemplate(e.getSourceData())) {
            this.checkRepeatCard(e);
            DynamicObject changeBill = model.getDataEntity(true);
            DynamicObjectCollection mainEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
            DynamicObjectCollection otherEntry = changeBill.getDynamicObjectCollection("other_changebillentry");
            // A true result stops the import, so cards are not loaded.
            if (this.checkAllDataHasChange(e, books, mainEntry, otherEntry)) {
                return;
            }

            Map<String, Object> sourceDataTemp = e.getSourceData();
            JSONObject sourceData = new JSONObject(sourceDataTemp);
            Map<String, JSONObject> cardAndDepUseNumber2Entry = new HashMap(4);
            JSONArray mainEntries = sourceData.getJSONArray("main_changebillentry");
            JSONArray otherEntries = sourceData.getJSONArray("other_changebillentry");
            // Both source arrays feed one lookup map. The boolean tells preProcessData whether
            // rows come from the main entry.
            this.preProcessData(cardAndDepUseNumber2Entry, mainEntries, true);
            this.preProcessData(cardAndDepUseNumber2Entry, otherEntries, false);

            Set<Long> realCardIds = new HashSet<>(model.getEntryRowCount("main_changebillentry"));
            Set<Long> depUseIds = new HashSet(4);
            // Collects physical card ids and depreciation-use ids from the model rows. With no
            // card ids there is nothing to link, so the method returns before any query.
            this.modeDataGetCardAndDepUseColl(mainEntry, otherEntry, realCardIds, depUseIds);
            if (realCardIds.isEmpty()) {
                return;
            }
            Map<Object, DynamicObject> cardRealMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", new QFilter[]{new QFilter("id", "in", realCardIds)});
            Set<DynamicObject> assetBooks = new HashSet(4);

            // Only books whose depreuse id occurs in the imported rows are kept, which narrows the
            // financial card query.
            for(Map.Entry<Object, DynamicObject> entry : books.entrySet()) {
                Long depUseId = (entry.getValue()).getDynamicObject("depreuse").getLong("id");
                if (depUseIds.contains(depUseId)) {
                    assetBooks.add(entry.getValue());
                }
            }

            List<DynamicObject> fCards = this.queryFinCards(changeType, isFeatureBusy, realCardIds, assetBooks);
            Map<String, DynamicObject> masterIdAndDepUseId2FinCardMap = new HashMap(fCards.size());
            for (DynamicObject fCard : fCards) {
                // Example: master id 1001 and depreciation use 2002 give the key "1001_2002". A
                // later card with the same key replaces the earlier one.
                String key = fCard.getString("realcardmasterid") + "_" + fCard.getString(Fa.id("depreuse"));
                masterIdAndDepUseId2FinCardMap.put(key, fCard);
            }

            Map<String, String> cardField2Topic = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2MainChangeBefField = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2MainChangeAftField = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2OtherChangeBefField = new HashMap<>(cardRealMap.size());
            Map<String, String> cardField2OtherChangeAftField = new HashMap<>(cardRealMap.size());
            for (Map.Entry<String, Object> entry : changeItemsMap.entrySet()) {
                // 格式为 <topic>:<cardField>[:<billField>]
                String topicAndCardField = entry.getKey();
                // A key with no colon would make split[1] throw ArrayIndexOutOfBoundsException.
                String[] split = topicAndCardField.split(":");
                String topic = split[0];
                String cardField = split[1];
                // Example: "fa_card_fin:originalval" has no third part, so billField is
                // "originalval". This gives m_bef_originalval and m_aft_originalval, plus
                // o_bef_originalval and o_aft_originalval because the topic is fa_card_fin.
                String billField = split.length > 2 ? split[2] : cardField;
                cardField2Topic.put(cardField, topic);
                // 第一个实体
                cardField2MainChangeBefField.put(cardField, "m_bef_" + billField);
                cardField2MainChangeAftField.put(cardField, "m_aft_" + billField);

                // 第二个实体
                if ("fa_card_fin".equals(topic)) {
                    cardField2OtherChangeBefField.put(cardField, "o_bef_" + billField);
                    cardField2OtherChangeAftField.put(cardField, "o_aft_" + billField);
                }
            }
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            // 清空原有数据，重新关联
            fieldEntry.clear();
            DynamicObjectCollection realEntry = changeBill.getDynamicObjectCollection("realentry");
            // Both realentry and fieldentry are rebuilt from scratch by the two calls below.
            realEntry.clear();
            // Shared by the main-entry and other-entry calls, along with fieldEntry, realEntry and
            // the handler.
            Set<Long> realEntryRealCardIds = new HashSet<>(cardRealMap.size());
            ImportLinkedChangeHandler handler = createLinkedChangeHandler(e, books, changeItemsMap);
            JSONArray mainSourceEntries = sourceData.getJSONArray("main_changebillentry");
            // The main entry is processed before the other entry, so the other-entry pass sees the
            // realentry and fieldentry rows already added.
            JSONArray otherSourceEntries = sourceData.getJSONArray("other_changebillentry");
            // 处理mainentry的数据
            this.mainAndOtherEntryValueProcess(e, changeItemsMap, cardChangeMapItems, changeNo, cardAndDepUseNumber2Entry, mainEntry, cardRealMap, masterIdAndDepUseId2FinCardMap, cardField2Topic, cardField2MainChangeBefField, cardField2MainChangeAftField, true, fieldEntry, realEntry, realEntryRealCardIds, books, handler, mainSourceEntries);
            // 处理otherentry的数据
            this.mainAndOtherEntryValueProcess(e, changeItemsMap, cardChangeMapItems, changeNo, cardAndDepUseNumber2Entry, otherEntry, cardRealMap, masterIdAndDepUseId2FinCardMap, cardField2Topic, cardField2OtherChangeBefField, cardField2OtherChangeAftField, false, fieldEntry, realEntry, realEntryRealCardIds, books, handler, otherSourceEntries);
        } else {
            DynamicObjectCollection fieldEntries = model.getEntryEntity("fieldentry");
            // A true result stops the old-template path before any card lookup.
            if (this.checkDataHasChange(e, books, fieldEntries)) {
                return;
            }
            this.checkRepeatChangeField(fieldEntries, e);
            Map<String, Boolean> isFutureMap = new HashMap<>(fieldEntries.size());
            Map<String, Date> bizDateMap = new HashMap<>(fieldEntries.size());
            // Fills per-row future-apply flags and business dates, which genRealAndFinEntry uses.
            this.handlerIsFutureAndBizDateMap(fieldEntries, isFutureMap, bizDateMap);
            Set<Object> cardNumberSet = (Set)fieldEntries.stream().map((v) -> {
                return v.get("assetnumber");
            }).collect(Collectors.toSet());
            // Cards are limited to the bill's organisation, the imported numbers and a bizstatus
            // other than DELETE, together with the id/masterid condition.
            QFilter[] filterRCard = new QFilter[]{new QFilter("org", "=", org.getPkValue()), new QFilter("id", "=", "masterid", true), new QFilter("number", "in", cardNumberSet), new QFilter("bizstatus", "!=", BizStatusEnum.DELETE.name())};
            Map<Object, DynamicObject> cardRealMap = BusinessDataServiceHelper.loadFromCache("fa_card_real", filterRCard);
            Set<Long> rCardIdSet = new HashSet<>(cardNumberSet.size());
            HashMap<String, DynamicObject> number2Card = new HashMap<>(cardNumberSet.size());
            // If two loaded cards share a number, the later one replaces the earlier one in
            // number2Card.
            for (DynamicObject rCard : cardRealMap.values()) {
                String rCardNumber = rCard.getString("number");
                number2Card.put(rCardNumber, rCard);
                rCardIdSet.add(rCard.getLong("id"));
            }

            DynamicObjectCollection fieldEntryColl = model.getDataEntity().getDynamicObjectCollection("fieldentry");
            // Depreciation uses come from the depreuse1 reference of each fieldentry row.
            Set<Long> dePreUseIds = (Set)fieldEntryColl.stream().map((v) -> {
                return v.getDynamicObject("depreuse1").getLong("id");
            }).collect(Collectors.toSet());
            Set<DynamicObject> assetBooks = new HashSet(2);
            for(Map.Entry<Object, DynamicObject> mainBook : books.entrySet()) {
                Long depUseId = (mainBook.getValue()).getDynamicObject("depreuse").getLong("id");
                if (dePreUseIds.contains(depUseId)) {
                    assetBooks.add(mainBook.getValue());
                }
            }
            List<DynamicObject> fCards = this.queryFinCards(changeType, isFeatureBusy, rCardIdSet, assetBooks);
            // Same "realcardmasterid_depreuseId" key as the new-template path.
            Map<String, DynamicObject> MasterAndDepreUseId2FinCardMap = new HashMap<>(fCards.size());
            for (DynamicObject fCard : fCards) {
                StringBuilder key = new StringBuilder(fCard.getString("realcardmasterid"));
                key.append("_");
                key.append(fCard.getString(Fa.id("depreuse")));
                MasterAndDepreUseId2FinCardMap.put(key.toString(), fCard);
            }
            // 获取实物卡片分录
            DynamicObjectCollection realEntries = model.getEntryEntity("realentry");
            // realentry is emptied and rebuilt by genRealAndFinEntry.
            realEntries.clear();
            // 记录资产编码对应的分录行号
            Map<String, Set<Integer>> cardNum2IndexMap = new HashMap<>(16);
            // Groups row indexes by asset number. Example: "A01" on rows 0 and 3 gives {"A01": {0,
            // 3}}, and an unknown number gets a cancel message at its own row.
            for (int i = 0; i < fieldEntries.size(); ++i) {
                DynamicObject entry = (DynamicObject)fieldEntries.get(i);
                String number = (String)entry.get("assetnumber");
                if (!number2Card.containsKey(number)) {
                    // 错误信息：根据编码[%s]找不到实物卡片。
                    String msg = String.format(ResManager.loadKDString("根据编码[%s]找不到实物卡片。", "FaChangeBillEditPlugin_7", "fi-fa-formplugin", new Object[0]), number);
                    this.addCancelMessage(e, i, msg);
                } else {
                    Set<Integer> cardIndexSet = cardNum2IndexMap.get(number);
                    // isEmpty is true for a null set, so the first row for a number creates its
                    // index set.
                    if (CollectionUtils.isEmpty(cardIndexSet)) {
                        cardIndexSet = new HashSet<>(16);
                        cardNum2IndexMap.put(number, cardIndexSet);
                    }

                    cardIndexSet.add(i);
                }
            }
            this.genRealAndFinEntry(e, isFutureMap, bizDateMap, fCards, realEntries, cardNum2IndexMap);
            Set<Object> changeItemsPK = new HashSet<>();
            Map<String, Set<String>> originalImportedFields = new HashMap<>();
            // 存在错误则直接返回
            boolean oldTimeErr = this.oldTemplateProcess(e, org, changeType, fieldEntries, number2Card, MasterAndDepreUseId2FinCardMap, changeItemsPK, changeNo, changeItemsMap, cardChangeMapItems, books, originalImportedFields);
            if (oldTimeErr) {
                return;
            }

            // Runs after oldTemplateProcess because linkedChangeProcess needs
            // originalImportedFields. The collected item keys are written to changeitem last.
            this.checkAdjustDepre(e);
            this.checkChangeItems(e);
            this.linkedChangeProcess(e, books, changeItemsMap, originalImportedFields);
            model.setValue("changeitem", changeItemsPK.toArray(new Object[0]));
        }

        // Both template paths reach these steps only when no earlier check returned. Blank
        // business dates are filled first, then the reset for non-future applications.
        this.bizDateProcess(e, books);
        this.resetBizDateWhenNotFutureApply(books);
    }

    /**
     * Fills empty business dates. Rows with a blank date are collected with their depreciation use
     * and category long number by row index. Asset books and depreciation policy data are loaded
     * only for those uses, and setDefBizDate writes the defaults.
     */
    private void bizDateProcess(ImportDataEventArgs e, Map<Object, DynamicObject> books) {
        DynamicObject changeBill = this.getModel().getDataEntity(true);
        DynamicObject changeType = changeBill.getDynamicObject("changetype");
        boolean isSysPreDepreMethod4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload(changeType);
        // Stays empty unless the change type is the system preset depreciation-method change for
        // workload. In that case each book's depreuse id maps to its current period end date.
        Map<Long, Date> depUseId2CurPeriodEndDate = new HashMap(books.size());
        if (isSysPreDepreMethod4Workload) {

            for(Map.Entry<Object, DynamicObject> entry : books.entrySet()) {
                DynamicObject assetBook = entry.getValue();
                depUseId2CurPeriodEndDate.put(assetBook.getLong(Fa.id("depreuse")), assetBook.getDate(Fa.dot(new String[]{"curperiod", "enddate"})));
            }
        }

        if (this.checkIsNewTemplate(e.getSourceData())) {
            DynamicObjectCollection mainEntry = changeBill.getDynamicObjectCollection("main_changebillentry");
            DynamicObjectCollection otherEntry = changeBill.getDynamicObjectCollection("other_changebillentry");
            Set<Long> depUseIds = new HashSet(2);
            Map<Integer, String> mainIndex2CatLongNumber = new HashMap(mainEntry.size());
            this.getBizDateIsNullData(isSysPreDepreMethod4Workload, depUseId2CurPeriodEndDate, mainEntry, depUseIds, mainIndex2CatLongNumber, "m_bizdate", "m_depreuse", "m_fincard");
            Map<Integer, String> otherIndex2CatLongNumber = new HashMap(otherEntry.size());
            this.getBizDateIsNullData(isSysPreDepreMethod4Workload, depUseId2CurPeriodEndDate, otherEntry, depUseIds, otherIndex2CatLongNumber, "o_bizdate", "o_depreuse", "o_fincard");
            // Nothing is loaded when no row has a blank business date.
            if (!depUseIds.isEmpty()) {
                Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = new HashMap(depUseIds.size());
                Map<Long, DynamicObject> depUseId2AssetBook = new HashMap(depUseIds.size());
                this.getAssetBookAndDepreSystemInfo(changeBill, depUseIds, assetPolicyInfoList, depUseId2AssetBook);
                // The policy map and next-period map are passed to both setDefBizDate calls, so
                // the main and other entries share the same instances.
                Map<String, DynamicObject> catLongNumberAndDepSystemId2PolicyMap = new HashMap(mainIndex2CatLongNumber.size());
                Map<Long, DynamicObject> depUseId2NextPeriod = new HashMap(depUseIds.size());
                this.setDefBizDate(mainEntry, mainIndex2CatLongNumber, assetPolicyInfoList, depUseId2AssetBook, catLongNumberAndDepSystemId2PolicyMap, depUseId2NextPeriod, "m_depreuse", "m_bizdate");
                this.setDefBizDate(otherEntry, otherIndex2CatLongNumber, assetPolicyInfoList, depUseId2AssetBook, catLongNumberAndDepSystemId2PolicyMap, depUseId2NextPeriod, "o_depreuse", "o_bizdate");
            }
        } else {
            DynamicObjectCollection fieldEntry = changeBill.getDynamicObjectCollection("fieldentry");
            Set<Long> depUseIds = new HashSet(2);
            Map<Integer, String> index2CatLongNumber = new HashMap(fieldEntry.size());
            this.getBizDateIsNullData(isSysPreDepreMethod4Workload, depUseId2CurPeriodEndDate, fieldEntry, depUseIds, index2CatLongNumber, "bizdate1", "depreuse1", "fincard1");
            // The old template uses the single fieldentry with the bizdate1, depreuse1 and
            // fincard1 columns, following the same steps as the new template.
            if (!depUseIds.isEmpty()) {
                Map<Object, List<Tuple<String, DynamicObject>>> assetPolicyInfoList = new HashMap(depUseIds.size());
                Map<Long, DynamicObject> depUseId2AssetBook = new HashMap(depUseIds.size());
                this.getAssetBookAndDepreSystemInfo(changeBill, depUseIds, assetPolicyInfoList, depUseId2AssetBook);
                Map<String, DynamicObject> catLongNumberAndDepSystemId2PolicyMap = new HashMap(index2CatLongNumber.size());
                Map<Long, DynamicObject> depUseId2NextPeriod = new HashMap(depUseIds.size());
                this.setDefBizDate(fieldEntry, index2CatLongNumber, assetPolicyInfoList, depUseId2AssetBook, catLongNumberAndDepSystemId2PolicyMap, depUseId2NextPeriod, "depreuse1", "bizdate1");
            }
        }

    }
}
