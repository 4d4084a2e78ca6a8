/*
 * Validates rows of an imported asset change bill against the asset's real card and financial
 * card, and fills in the derived "after" and "change" columns for each row. Each problem is
 * reported through addCancelMessage with the import event and the row index.
 * processAfterValueAssignment is the central step: it fills the after value, reconciles the change
 * column for original value and accumulated depreciation, checks workload precision and recomputes
 * the expected life for day-based depreciation. Separate validators cover lease-contract cards,
 * depreciation fields that must not be empty, departments outside the asset unit and compatibility
 * with adjust-depreciation. genRealAndFinEntry then nests financial entries under one real-card
 * entry per card, and the isMain flag switches column names between the "m_" and "o_" prefixes.
 */
package kd.fi.fa.formplugin;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.constants.FaChangeBill;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.depreciation.SystemDepreMethod;
import kd.fi.fa.business.utils.AssetPolicyUtil;
import kd.fi.fa.business.utils.FaAssetUnitAndUseDeptUnits;
import kd.fi.fa.common.util.DateUtil;
import kd.fi.fa.common.util.Fa;

public class FaChangeBillEditPlugin extends AbstractFormPlugin {

    /**
     * Rejects the row when the card's sourceflag is LEASECONTRACT or INITLEASECONTRACT
     * (case-insensitive) and the change item for this topic and field is in buzs, because such
     * fields must be changed through a lease change. The display name in the message comes from
     * the real-card entity type when the topic is fa_card_real, and from the financial-card type
     * otherwise.
     */
    private void validateLeaseContractField(ImportDataEventArgs e, int rowIndex, DynamicObject realCard, MainEntityType realEntityType, 
                                             MainEntityType finEntityType, String topic, String field,
                                             Map<String, Object> changeItemsMap, Set<Long> buzs) {

        Object changeItemIdObj = findChangeItemByTopicAndNumber(changeItemsMap, topic, field);
        // No change item is configured for this topic and field, so there is nothing to check.
        if (changeItemIdObj == null) {
            return;
        }
        // The id is parsed from its string form, so either a numeric or a string value in the map
        // works; a non-numeric value throws NumberFormatException.
        Long changeItemId = Long.parseLong(changeItemIdObj.toString());
        String sourceFlag = realCard.getString("sourceflag");
        boolean isLeaseContract = "LEASECONTRACT".equalsIgnoreCase(sourceFlag)
                || "INITLEASECONTRACT".equalsIgnoreCase(sourceFlag);
        if (isLeaseContract && buzs.contains(changeItemId)) {
            DynamicProperty property = "fa_card_real".equals(topic)
                ? realEntityType.getProperty(field) : finEntityType.getProperty(field);
            String fieldName = property.getDisplayName().getLocaleValue();
            addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString(
                "资产%1$s的%2$s需要通过租赁变更进行变更。", "FaChangeBillEditPlugin_14",
                "fi-fa-formplugin", new Object[0]), realCard.getString("number"), fieldName));
        }
    }

    /**
     * Expects the card's current value to be in chgBefField already. The order matters: the after
     * value is filled first, then the change column is reconciled against it, and the
     * day-depreciation override runs last so that it wins.
     */
    private void processAfterValueAssignment(ImportDataEventArgs e, int rowIndex, DynamicObject entry, 
                                              EntryFieldNames fieldNames, String topic, String field, 
                                              Object cardValue, String chgBefField, 
                                              String chgAftField, JSONObject jsonObject,
                                              DynamicObject finCard, String cardNumber, String depUseNumber,
                                              DynamicObject realCard,
                                              Map<String, String> cardField2Topic,
                                              boolean isMain) {
        boolean isOriginalChg = "fa_card_fin".equals(topic) && "originalval".equals(field);
        boolean isAccumDepChg = "fa_card_fin".equals(topic) && "accumdepre".equals(field);

        // The after value is derived only when the import left it blank and the field is in
        // AFT_FIN_CARRY_FIELDS; otherwise the imported after value is kept and only its precision
        // is checked.
        if (jsonObject.get(chgAftField) == null && FaChangeBill.AFT_FIN_CARRY_FIELDS.contains(chgAftField)) {
            if (isOriginalChg) {
                setChgOrAftValue(fieldNames.originalValChg, entry, cardValue, chgBefField, jsonObject, chgAftField);
            } else if (isAccumDepChg) {
                setChgOrAftValue(fieldNames.accumDepChg, entry, cardValue, chgBefField, jsonObject, chgAftField);
            } else {
                // For preresidualval and preusingamount, a non-zero after value already on the
                // entry is kept instead of being overwritten by the card value; zero counts as
                // unset.
                boolean isPreResidualLinked = "preresidualval".equals(field) 
                    && entry.getBigDecimal(chgAftField).compareTo(BigDecimal.ZERO) != 0;

                boolean isPreUsingAmountLinked = "preusingamount".equals(field) 
                    && entry.getBigDecimal(chgAftField).compareTo(BigDecimal.ZERO) != 0;

                if (!isPreResidualLinked && !isPreUsingAmountLinked) {
                    entry.set(chgAftField, cardValue);
                }
            }
        } else {
            // This call acts only on depredamount and preusingamount of fa_card_fin; every other
            // field returns at once.
            newTemplateDepAmtAndPreUsDepAmtPrecision(e, fieldNames.aftWorkLoadUnit, fieldNames.aftDepAmount, fieldNames.aftPreUsingAmount,
                    rowIndex, entry, cardNumber, field, topic, finCard, depUseNumber, jsonObject);
        }

        // Example: before is 1000 and after is 1200, so a change of 200 is written when the import
        // left it blank; if the import gave 150, the row is rejected.
        if (isOriginalChg) {
            validateValueChange(e, rowIndex, entry, chgBefField, chgAftField, fieldNames.originalValChg, jsonObject, cardNumber, depUseNumber,
                ResManager.loadKDString("卡片编码：%1$s，折旧用途编码：%2$s，卡片原值加原值变动不等于变更后原值，请检查数据。",
                "FaChangeBillEditPlugin_42", "fi-fa-formplugin", new Object[0]));
        }

        if (isAccumDepChg) {
            validateValueChange(e, rowIndex, entry, chgBefField, chgAftField, fieldNames.accumDepChg, jsonObject, cardNumber, depUseNumber,
                ResManager.loadKDString("卡片编码：%1$s，折旧用途编码：%2$s，卡片累计折旧加累计折旧变动不等于变更后累计折旧，请检查数据。",
                "FaChangeBillEditPlugin_50", "fi-fa-formplugin", new Object[0]));
        }

        // When the row also changes usemonth and the method is day-based, the after preusingamount
        // is replaced by a day count, overriding any value set above.
        boolean isPreUsingAmountChg4DayDepre = "fa_card_fin".equals(topic) && "preusingamount".equals(field);
        if (isPreUsingAmountChg4DayDepre && cardField2Topic.containsKey("usemonth")) {
            Integer preUsingAmountNew = getPreUsingAmount4DayDepre(realCard, finCard, entry, isMain);
            if (preUsingAmountNew != null) {
                entry.set(chgAftField, preUsingAmountNew);
            }
        }
    }

    /**
     * Computes the change as after minus before. If the import gave no change value, the computed
     * one is written; otherwise the two must be equal by compareTo, so 200 and 200.00 match. The
     * message is formatted with the card number and the depreciation-use number.
     */
    private void validateValueChange(ImportDataEventArgs e, int rowIndex, DynamicObject entry,
                                      String chgBefField, String chgAftField, String chgField,
                                      JSONObject jsonObject, String cardNumber, String depUseNumber,
                                      String errorMsg) {
        BigDecimal aftVal = entry.getBigDecimal(chgAftField);
        BigDecimal befVal = entry.getBigDecimal(chgBefField);
        BigDecimal chg = aftVal.subtract(befVal);

        if (jsonObject.get(chgField) == null) {
            entry.set(chgField, chg);
        } else {
            BigDecimal existChg = entry.getBigDecimal(chgField);
            if (existChg.compareTo(chg) != 0) {
                addCancelMessage(e, rowIndex, String.format(errorMsg, cardNumber, depUseNumber));
            }
        }
    }

    /**
     * Applies only when changeNo is true and either the after depreciation method is empty or the
     * after preusingamount is zero. The row is rejected when an asset policy exists for the card's
     * book and category and its nodepre flag is false. When no policy is found, the row passes.
     */
    private void validateDepreFieldNotEmpty(ImportDataEventArgs e, int rowIndex, boolean changeNo, String field, 
                                             String chgAftField, DynamicObject entry, DynamicObject finCard,
                                             MainEntityType finEntityType) {
        boolean depMethodIsNull = "depremethod".equals(field) && entry.getDynamicObject(chgAftField) == null;
        boolean preUsingAmountIsNull = "preusingamount".equals(field) 
            && BigDecimal.ZERO.compareTo(entry.getBigDecimal(chgAftField)) == 0;

        if (changeNo && (depMethodIsNull || preUsingAmountIsNull)) {
            long assetBookId = finCard.getLong(Fa.id("assetbook"));
            long assetCatId = finCard.getLong(Fa.id("assetcat"));

            DynamicObject policyEntry = AssetPolicyUtil.getByBookAndCat(assetBookId, assetCatId);
            if (policyEntry != null && !policyEntry.getBoolean("nodepre")) {
                String disPlayName = finEntityType.getProperty(field).getDisplayName().getLocaleValue();
                addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString(
                    "卡片需计提，%s不允许变更为空。", "FaChangeBillEditPlugin_34",
                    "fi-fa-formplugin", new Object[0]), disPlayName));
            }
        }
    }

    /**
     * Only headusedept and mgtdept are checked. The after department id is tested against the
     * card's org and assetunit, and the message wording depends on which of the two fields failed.
     */
    private void validateDeptByAssetUnit(ImportDataEventArgs e, int rowIndex, String field, String chgAftField,
                                          DynamicObject entry, DynamicObject realCard, String cardNumber) {
        if ("headusedept".equals(field) || "mgtdept".equals(field)) {
            DynamicObject org = realCard.getDynamicObject("org");
            DynamicObject assetUnit = realCard.getDynamicObject("assetunit");

            boolean checkResult = FaAssetUnitAndUseDeptUnits.checkUseDeptByAssetUnit(org, assetUnit, 
                entry.getLong(Fa.id(chgAftField)));
            if (!checkResult) {
                String errorMsg = "headusedept".equals(field)
                    ? ResManager.loadKDString("资产：%s使用部门不在当前资产组织的可用范围之内",
                    "FaChangeBillEditPlugin_20", "fi-fa-formplugin", new Object[0])
                    : ResManager.loadKDString("资产“%s”的管理部门不在当前资产组织的可用范围之内。",
                    "FaChangeBillEditPlugin_41", "fi-fa-formplugin", new Object[0]);
                String formatError = String.format(errorMsg, cardNumber);
                addCancelMessage(e, rowIndex, formatError);
            }
        }
    }

    /**
     * Returns true only when the set mixes at least one field in ENABLE_MODIFY_IS_ADJUST_DEPRE
     * with at least one field outside it. Example: {allowed, disallowed} gives true; an empty set
     * or a set with only one kind gives false.
     */
    private boolean checkSkipDisableAdjustDepre(Set<String> actualChangedFieldSet) {
        boolean hasEnableAdjust = false;
        boolean hasDisableAdjust = false;

        for (String changedField : actualChangedFieldSet) {
            if (FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(changedField)) {
                hasEnableAdjust = true;
            } else {
                hasDisableAdjust = true;
            }
        }

        return hasEnableAdjust && hasDisableAdjust;
    }

    /**
     * Looks only at fields that actually changed. A change is rejected when adjust-depreciation is
     * requested, the field is not in the allowed set, and neither the workload pre-change flag nor
     * the mixed-set skip flag is set.
     */
    private void checkNewImportAdjustDepre(ImportDataEventArgs e, int rowIndex, Map<String, String> cardField2Topic,
                                           MainEntityType realEntityType, MainEntityType finEntityType,
                                           boolean isAdjustDepre, boolean isSystemPreChange4Workload,
                                           boolean skipDisableAdjustDepreCheck, boolean isMain,
                                           Set<String> actualChangedFieldSet) {
        for (Map.Entry<String, String> entryMap : cardField2Topic.entrySet()) {
            String checkField = entryMap.getKey();
            String checkTopic = entryMap.getValue();
            // The "topic.field" key is the same form used by actualChangedFieldSet and
            // ENABLE_MODIFY_IS_ADJUST_DEPRE.
            String fullField = checkTopic + "." + checkField;
            if (!actualChangedFieldSet.contains(fullField)) {
                continue;
            }
            // For a non-main depreciation use, fa_card_real fields are not checked here.
            if (isMain || !"fa_card_real".equals(checkTopic)) {
                // Fields that may not be changed with "adjust depreciation" checked are rejected
                boolean isEnabledFieldOfChange = FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(fullField);
                if (!isEnabledFieldOfChange && isAdjustDepre && !isSystemPreChange4Workload
                        && !skipDisableAdjustDepreCheck) {
                    DynamicProperty prop;
                    if ("fa_card_real".equals(checkTopic)) {
                        prop = realEntityType.getProperty(checkField);
                    } else {
                        prop = finEntityType.getProperty(checkField);
                    }
                    String displayName = prop.getDisplayName().getLocaleValue();
                    addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString("%s不能做未来适用的变更，请修改。",
                            "FaChangeBillEditPlugin_48", "fi-fa-formplugin", new Object[0]), displayName));
                }
            }
        }
    }

    /**
     * The precision is looked up only when the entry has no after workload unit. In that case the
     * card's own workloadunit is used, and with no unit on either side the precision is zero.
     */
    private void newTemplateDepAmtAndPreUsDepAmtPrecision(ImportDataEventArgs e, String aftWorkLoadUnitField, String changeDepAmountField,
        String changePreUsingAmtField, int i, DynamicObject entry, String cardNumber, String field, String topic,
        DynamicObject finCard, String depUseNumber, JSONObject jsonObject) {
        if (!"fa_card_fin".equals(topic)
            || !("depredamount".equals(field) || "preusingamount".equals(field))) {
            return;
        }
        int precision;
        DynamicObject workLoadUnit = entry.getDynamicObject(aftWorkLoadUnitField);
        if (workLoadUnit == null) {
            workLoadUnit = finCard.getDynamicObject("workloadunit");
            if (workLoadUnit == null) {
                // With precision 0 only whole numbers pass; for example, 12.5 is rejected.
                precision = 0;
                checkDepAmountOrPreDepUsingAmtPrecision(e, changeDepAmountField, changePreUsingAmtField, i, cardNumber, field, depUseNumber,
                    jsonObject, precision);
            } else {
                // When the loaded unit object already carries a precision property, it is used
                // directly; otherwise the precision is read from bd_measureunits by id.
                if (workLoadUnit.getDataEntityType().getProperties().containsKey("precision")) {
                    precision = workLoadUnit.getInt("precision");
                    checkDepAmountOrPreDepUsingAmtPrecision(e, changeDepAmountField, changePreUsingAmtField, i, cardNumber, field, depUseNumber,
                        jsonObject, precision);
                    return;
                }
                long workLoadUnitId = workLoadUnit.getLong("id");
                // The value is cached per thread under the unit id, so rows sharing a unit trigger
                // one query. A unit record that is not found yields precision 0.
                precision = (Integer) ThreadCache.get("changeBillImport_precision" + workLoadUnitId, () -> {
                    DynamicObject bdMeasureUnit = QueryServiceHelper.queryOne("bd_measureunits", "precision",
                                                            new QFilter[]{new QFilter("id", "=", Long.valueOf(workLoadUnitId))});
                    return bdMeasureUnit == null ? 0 : bdMeasureUnit.getInt("precision");
                });
                checkDepAmountOrPreDepUsingAmtPrecision(e, changeDepAmountField, changePreUsingAmtField, i, cardNumber, field, depUseNumber,
                    jsonObject, precision);
            }
        }
    }

    /**
     * When the import supplied a change value, after equals before plus change (1000 + 200 gives
     * 1200); otherwise after takes the card value.
     */
    private void setChgOrAftValue(String changeAccumDepChgField, DynamicObject entry, Object cardValue, String chgBefField,
        JSONObject jsonObject, String chgAftField) {
        if (jsonObject.get(changeAccumDepChgField) != null) {
            BigDecimal befAccumDepVal = entry.getBigDecimal(chgBefField);
            BigDecimal accumDepChg = entry.getBigDecimal(changeAccumDepChgField);
            BigDecimal aftAccumDepVal = befAccumDepVal.add(accumDepChg);
            entry.set(chgAftField, aftAccumDepVal);
        } else {
            entry.set(chgAftField, cardValue);
        }
    }

    /**
     * Reads the raw imported values from jsonObject, not from the entry, and skips a value that is
     * absent. A value fails when rounding it HALF_UP to the precision changes it: at precision 2,
     * 3.456 becomes 3.46 and is rejected, while 3.450 compares equal to 3.45 and passes. Any field
     * other than depredamount is treated as preusingamount.
     */
    private void checkDepAmountOrPreDepUsingAmtPrecision(ImportDataEventArgs e, String changeDepAmountField, String changePreUsingAmtField,
        int rowIndex, String cardNumber, String field, String depUseNumber, JSONObject jsonObject, int precision) {
        if ("depredamount".equals(field)) {
            BigDecimal depAmount = jsonObject.getBigDecimal(changeDepAmountField);
            if (depAmount != null) {
                BigDecimal depAmountScale = depAmount.setScale(precision, RoundingMode.HALF_UP);
                if (depAmount.compareTo(depAmountScale) != 0) {
                    addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString("卡片编码：%1$s，折旧用途编码：%2$s，变更后的已折旧寿命：%3$s，精度超过最大小数精度：%4$s，请检查数据。",
                        "FaChangeBillEditPlugin_51", "fi-fa-formplugin", new Object[0]),
                        cardNumber, depUseNumber, depAmount.toPlainString(), precision));
                }
            }
        } else {
            BigDecimal preUsingAmt = jsonObject.getBigDecimal(changePreUsingAmtField);
            if (preUsingAmt != null) {
                BigDecimal preUsingAmtScale = preUsingAmt.setScale(precision, RoundingMode.HALF_UP);
                if (preUsingAmt.compareTo(preUsingAmtScale) != 0) {
                    addCancelMessage(e, rowIndex, String.format(ResManager.loadKDString("卡片编码：%1$s，折旧用途编码：%2$s，变更后的预计寿命：%3$s，精度超过最大小数精度：%4$s，请检查数据。",
                        "FaChangeBillEditPlugin_52", "fi-fa-formplugin", new Object[0]),
                        cardNumber, depUseNumber, preUsingAmt.toPlainString(), precision));
                }
            }
        }
    }

    /**
     * Returns null unless the card's depreciation method type is in DAYDEPRE_SET, the use month
     * changed while preusingamount stayed the same, and capitdate is set. Otherwise it returns the
     * number of days between capitdate and capitdate plus the after use months; for example, 12
     * months gives 365 or 366 days.
     */
    private Integer getPreUsingAmount4DayDepre(DynamicObject realCard, DynamicObject finCard, DynamicObject entry, boolean isMain) {
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        if (depreMethod == null) {
            return null;
        }
        String methodType = depreMethod.getString("type");
        if (!SystemDepreMethod.DAYDEPRE_SET.contains(methodType)) {
            return null;
        }

        // The "m_" columns belong to the main depreciation use and the "o_" columns to the other.
        String befUseMonthField = isMain ? "m_bef_usemonth" : "o_bef_usemonth";
        String aftUseMonthField = isMain ? "m_aft_usemonth" : "o_aft_usemonth";
        String befPreUsingAmountField = isMain ? "m_bef_preusingamount" : "o_bef_preusingamount";
        String aftPreUsingAmountField = isMain ? "m_aft_preusingamount" : "o_aft_preusingamount";
        Integer befUseMonth = entry.getInt(befUseMonthField);
        Integer aftUseMonth = entry.getInt(aftUseMonthField);
        Integer befPreUsingAmount = entry.getInt(befPreUsingAmountField);
        Integer aftPreUsingAmount = entry.getInt(aftPreUsingAmountField);
        if (befUseMonth.intValue() != aftUseMonth.intValue() && befPreUsingAmount.intValue() == aftPreUsingAmount.intValue()) {
            Date capitDate = finCard.getDate("capitdate");
            if (capitDate == null) {
                return null;
            }
            Date endDate = DateUtil.addMonth(capitDate, aftUseMonth);
            int diffDays = DateUtil.getDiffDays(capitDate, endDate);
            return diffDays;
        }
        return null;
    }

    /**
     * Keeps one real-card entry per card masterid: a new entry is created when the id is not in
     * realEntryRealCardIds, and otherwise the financial entry is appended to the existing entry
     * whose realcard id matches. This method never adds the masterid to the set, so the caller
     * must do so, or a second row for the same card creates a duplicate real entry.
     */
    private void genRealAndFinEntry(boolean isMain, DynamicObjectCollection realEntry, Set<Long> realEntryRealCardIds, String changeFinField, DynamicObject entry, DynamicObject depUse, DynamicObject realCard) {
        if (!realEntryRealCardIds.contains(realCard.getLong("masterid"))) {
            // 如果卡片集合没有此资产，则新增
            DynamicObject realNewEntry = realEntry.addNew();
            realNewEntry.set("realcard", realCard);
            genFinEntry(changeFinField, entry, depUse, isMain, realNewEntry);
        } else {
            // 如果卡片集合有此资产，追加分录
            DynamicObject realExistsEntry = realEntry.stream().filter(v -> (v.get(Fa.id("realcard")).equals(realCard.getLong("masterid")))).findFirst().get();
            genFinEntry(changeFinField, entry, depUse, isMain, realExistsEntry);
        }
    }

    /**
     * Appends one financial entry holding the depreciation use, the financial card read from
     * changeFinField, the card's currency, and the adjust-depreciation flag and business date read
     * from the prefixed columns.
     */
    private void genFinEntry(String changeFinField, DynamicObject entry, DynamicObject depUse, boolean isMain, DynamicObject realEntry) {
        String changeIsAdjustDepField = isMain ? "m_isadjustdepre" : "o_isadjustdepre";
        String changeBizDateField = isMain ? "m_bizdate" : "o_bizdate";
        // 单据行下的卡片明细分录
        DynamicObjectCollection finEntry = realEntry.getDynamicObjectCollection("finentry");
        DynamicObject finNewEntry = finEntry.addNew();
        finNewEntry.set("depreuse", depUse);
        DynamicObject finCard = entry.getDynamicObject(changeFinField);
        finNewEntry.set("fincard", finCard);
        finNewEntry.set("currency", finCard.get("currency"));
        finNewEntry.set("isadjustdepre", entry.getBoolean(changeIsAdjustDepField));
        finNewEntry.set("bizdate", entry.getDate(changeBizDateField));
    }
}
