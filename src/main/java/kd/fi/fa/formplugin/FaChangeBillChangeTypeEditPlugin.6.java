/*
 * Rebuilds the main-book and other-book change entries of a fixed-asset change bill from its flat
 * field entry, and sets which change items and entry sections are shown. loadReal2Entity groups
 * the field rows by real card and depreciation use into ChangeBillEntry objects, one map per book
 * kind. loadEntryModel then copies those groups into the matching grid rows, using
 * resolveBillFieldNames and processBaseDataShow. initChangeItems and setDefaultChangeItem take the
 * change items from the chosen change type and build the before/after field lists that control the
 * dynamic entries. The page cache carries flags between calls: "changeNo" is read here, and
 * per-card depreciation flags, dates and the card/depreciation-use keys are written here.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.container.AdvContainer;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.busypluginswitch.FinSwitchConstants;
import kd.fi.fa.business.utils.FaChangeBillUtil;

public class FaChangeBillChangeTypeEditPlugin extends FaBillBaseFormPlugin {


    /**
     * Used only for the warning written when a bill has neither a change type with an empty item
     * list nor any change items.
     */
    private static final Log log = LogFactory.getLog(FaChangeBillChangeTypeEditPlugin.class);

    /**
     * 根据字段信息填充变更单据体
     **/
    private void loadReal2Entity() {
        // The "changeNo" flag comes from the page cache, so it must be stored before this runs;
        // when unset, parseBoolean gives false.
        boolean changeNo = Boolean.parseBoolean(getPageCache().get("changeNo"));
        IDataModel model = this.getModel();
        Map<String, ChangeBillEntry> mainEntry = new LinkedHashMap<>();
        Map<String, ChangeBillEntry> otherEntry = new LinkedHashMap<>();

        List<AssetBook> mainAssetBooks = this.getAssetBookByEntity("main_changebillentry");
        // Depreciation-use ids of the main-book asset books; any field row whose depreciation use
        // is in this list goes to the main entry.
        List<Long> mainDepreuses = mainAssetBooks.stream().map(book -> Long.parseLong(book.depreuse))
                .collect(Collectors.toList());
        // Falls back to the first main depreciation use, or to 0 when there are no main books, and
        // is used for rows that have no depreciation use of their own.
        Long defmDepreuseId = mainDepreuses.size() > 0 ? mainDepreuses.get(0) : 0L;
        List<Object> cardAndDepeuses = new ArrayList<>();
        // 根据字段信息填充变更单据体
        for (DynamicObject dy : model.getEntryEntity("fieldentry")) {
            Long realCardId = dy.getDynamicObject("realcard1").getLong("id");
            Long finCardId = this.getDyPkValue(dy, "fincard1");
            Long depreuseId = this.getDyPkValue(dy, "depreuse1");

            // A field row with no depreciation use is treated as belonging to the first main book,
            // so its key matches the default that loadEntryModel applies to grid rows with an
            // empty depreciation use.
            if (depreuseId == 0 && mainDepreuses.size() > 0) {
                depreuseId = defmDepreuseId;
            }

            // The grouping key is "realCardId_depreuseId"; for example, card 1001 on depreciation
            // use 5 gives "1001_5". A list with a contains check keeps keys in first-seen order
            // without duplicates.
            String realAndDep = String.format("%s_%s", realCardId, depreuseId);
            if (!cardAndDepeuses.contains(realAndDep)) {
                cardAndDepeuses.add(realAndDep);
            }

            Long baseCurrencyId = this.getDyPkValue(dy, "basecurrency1");
            String fieldName = dy.getString("field");
            String beforeStr = dy.getString("beforevalue");
            String afterStr = dy.getString("aftervalue");
            // When changeNo is set, an empty after value becomes null instead of an empty string.
            afterStr = changeNo && StringUtils.isEmpty(afterStr) ? null : afterStr;
            String reasonStr = dy.getString("reason");
            DynamicObject changeMode = dy.getDynamicObject("changemode");
            DynamicObject deleteMode = dy.getDynamicObject("deletemode");
            DynamicObject addMode = dy.getDynamicObject("addmode");
            String isAdjustdepre = dy.getString("isadjustdepre1");
            Date date = dy.getDate("bizdate1");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            // Per fin card, the adjust-depreciation flag is stored under the card id and the
            // business date is stored under "<id>_date" as yyyy-MM-dd, or as an empty string when
            // there is no date.
            this.getPageCache().put(String.valueOf(finCardId), isAdjustdepre);
            this.getPageCache().put(finCardId + "_date", date == null ? "" : sdf.format(date));

            // Rows go to the main map or the other map according to depreciation use; each map is
            // later loaded only into its own grid.
            if (mainDepreuses.contains(depreuseId)) {
                this.addField2ChangeEntry(mainEntry, realCardId, finCardId, depreuseId, baseCurrencyId, fieldName, beforeStr, afterStr, reasonStr, changeMode, deleteMode, addMode);
            } else {
                this.addField2ChangeEntry(otherEntry, realCardId, finCardId, depreuseId, baseCurrencyId, fieldName, beforeStr, afterStr, reasonStr, changeMode, deleteMode, addMode);
            }

        }

        // The distinct keys are serialized to Base64 and kept in the page cache under
        // "cacherealcardopration".
        String cardsStr = SerializationUtils.serializeToBase64(new HashSet<>(cardAndDepeuses));
        this.getPageCache().put("cacherealcardopration", cardsStr);

        // Takes the real card id part of each key, keeping first-seen order without repeats; for
        // example, "1001_5" and "1001_7" both give 1001.
        List<Long> cardIds = new ArrayList<>(cardAndDepeuses.size());
        for (Object idStr : cardAndDepeuses) {
            Long cardId = Long.valueOf(idStr.toString().split("_")[0]);
            if (!cardIds.contains(cardId)) {
                cardIds.add(Long.valueOf(idStr.toString().split("_")[0]));
            }
        }

        // With no field rows there are no cards, so the method returns before touching the model,
        // grids or styles.
        if (cardIds.size() == 0) {
            return;
        }

        // Every model write up to endInit happens in init mode, so all rows are filled as one
        // initialization.
        this.getModel().beginInit();

        // An unsaved bill (id 0) passes null in place of the key list.
        List<Object> usedCardAndDepeuses = this.getModel().getDataEntity().getLong("id") == 0 ? null : cardAndDepeuses;

        // When both grids are still empty, rows are first inserted for the cards; otherwise the
        // existing rows are converted. In both cases the grouped field values are then loaded into
        // both grids.
        if (this.mainOtherEntryAllEmpty()) {
            this.insertSelectRow(cardIds, usedCardAndDepeuses);
            this.loadEntryModel(mainEntry, "main_changebillentry", defmDepreuseId, changeNo);
            this.loadEntryModel(otherEntry, "other_changebillentry", defmDepreuseId, changeNo);
        } else {

            this.fieldEntryConvert2MainOtherEntry(usedCardAndDepeuses);
            this.loadEntryModel(mainEntry, "main_changebillentry", defmDepreuseId, changeNo);
            this.loadEntryModel(otherEntry, "other_changebillentry", defmDepreuseId, changeNo);
        }

        this.getModel().endInit();

        EntryGrid mainEntryGrid = this.getControl("main_changebillentry");
        EntryGrid otherEntryGrid = this.getControl("other_changebillentry");

        // Cell styles are applied after endInit, on the fully loaded rows, with the prefix "m_"
        // for main columns and "o_" for other columns.
        FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), mainEntryGrid, "changeitem", "main_changebillentry", "m_", null, null);
        FaChangeBillUtil.setEntryCellStyleChange(changeNo, true, this.getModel(), otherEntryGrid, "changeitem", "other_changebillentry", "o_", null, null);
        this.getView().updateView("main_changebillentry");
        this.getView().updateView("other_changebillentry");
    }

    /**
     * True only when neither the main nor the other change entry has any rows.
     */
    private boolean mainOtherEntryAllEmpty() {
        DynamicObjectCollection mainEntries = this.getModel().getEntryEntity("main_changebillentry");
        DynamicObjectCollection otherEntries = this.getModel().getEntryEntity("other_changebillentry");
        return (CollectionUtils.isEmpty(mainEntries) && CollectionUtils.isEmpty(otherEntries));

    }

    /**
     * 获取数据的PKId
     */
    private Long getDyPkValue(DynamicObject dy, String propertyName) {
        // Returns 0 instead of null when the reference is empty, so callers can compare with 0 and
        // build keys without null checks.
        Long id = 0L;
        if (dy.getDynamicObject(propertyName) != null) {
            id = dy.getDynamicObject(propertyName).getLong("id");
        }
        return id;
    }

    private void addField2ChangeEntry(Map<String, ChangeBillEntry> changeEntryMap, Long realCardId,
                                      Long finCardId, Long depreuseId, Long baseCurrencyId, String fieldName,
                                      String beforeStr, String afterStr, String reasonStr, DynamicObject changeMode,
                                      DynamicObject deleteMode, DynamicObject addMode) {

        // The key has the same format as in loadReal2Entity and loadEntryModel, so a group lines
        // up with its grid row.
        String keyStr = String.format("%s_%s", realCardId, depreuseId);
        ChangeBillEntry changeEntryMapV = changeEntryMap.get(keyStr);

        // Only the first field row for a key sets the fin card, currency, reason and modes; later
        // rows for the same card and book only add field entries. For example, three changed
        // fields on "1001_5" give one entry holding three FieldEntry items.
        if (changeEntryMapV != null) {
            // 已经存在的实收资产和账簿
            FieldEntry curEntry = this.getFieldEntry(fieldName, beforeStr, afterStr);
            changeEntryMapV.fieldEntryList.add(curEntry);
        } else {
            ChangeBillEntry changeEntry = new ChangeBillEntry();
            changeEntry.realCard = realCardId;
            changeEntry.finCard = finCardId;
            changeEntry.depreuse = depreuseId;
            changeEntry.basecurrent = baseCurrencyId;
            changeEntry.reason = reasonStr;
            changeEntry.changeMode = changeMode;
            changeEntry.deleteMode = deleteMode;
            changeEntry.addMode = addMode;
            List<FieldEntry> fieldEntrys = new ArrayList<>();
            FieldEntry curEntry = this.getFieldEntry(fieldName, beforeStr, afterStr);
            fieldEntrys.add(curEntry);
            changeEntry.fieldEntryList = fieldEntrys;
            changeEntryMap.put(keyStr, changeEntry);
        }
    }

    FieldEntry getFieldEntry(String fieldName, String beforeStr, String afterStr) {
        FieldEntry fieldEntry = new FieldEntry();
        fieldEntry.beforeValue = beforeStr;
        fieldEntry.afterValue = afterStr;
        // Splits a qualified field name on the dot: "abc.qty" gives form "abc" and field "qty",
        // while "qty" alone gives an empty form. Any parts after the second are ignored.
        String[] filedArr = fieldName.split("\\.");
        fieldEntry.filedName = filedArr.length == 1 ? filedArr[0] : filedArr[1];
        //无表单标识的时候，表单标识为空
        fieldEntry.formMeta = filedArr.length == 1 ? "" : filedArr[0];
        return fieldEntry;
    }

    /**
     * 加载分录数据
     * <p>
     * 遍历固定资产，查找变更单中是否有变更项存在
     */
    private void loadEntryModel(Map<String, ChangeBillEntry> changeEntryMap, String entityName,
                                Long defmDepreuseId, boolean changeNo) {
        IDataModel model = this.getModel();
        // Every column key below is picked by the "m" or "o" prefix, so the same loop fills either
        // grid.
        boolean mainEntity = "main_changebillentry".equals(entityName);
        String cardKey = mainEntity ? "m_realcard" : "o_realcard";
        String depreuseKey = mainEntity ? "m_depreuse" : "o_depreuse";
        String reasonKey = mainEntity ? "m_reason" : "o_reason";
        String changeModeKey = mainEntity ? "m_changemode" : "o_changemode";
        String deleteModeKey = mainEntity ? "m_deletemode" : "o_deletemode";
        String addModeKey = mainEntity ? "m_addmode" : "o_addmode";
        String prefixStr = mainEntity ? "m" : "o";
        String originalChg = mainEntity ? "m_originalval_chg" : "o_originalval_chg";
        List<ChangeTypeItem> changeTypeItems = this.getChangeTypeItemsByCache(entityName);
        String beforeFiledName = "";
        String afterFiledName = "";
        // When this entry has no change items, nothing is written.
        Boolean hasChangeItem = checkChangeItem(entityName, changeTypeItems);
        if (!hasChangeItem) {
            return;
        }
        for (int rowIndex = 0; rowIndex < model.getEntryRowCount(entityName); rowIndex++) {
            DynamicObject realDy = (DynamicObject) model.getValue(cardKey, rowIndex);
            DynamicObject depreuseDy = (DynamicObject) model.getValue(depreuseKey, rowIndex);
            // A row with no depreciation use takes the default, so it matches the key built from
            // field rows whose depreciation use was empty.
            Object depreuseId = depreuseDy == null ? defmDepreuseId : depreuseDy.getPkValue();
            String keyStr = String.format("%s_%s", realDy.getPkValue(), depreuseId);
            if (changeEntryMap.containsKey(keyStr)) {
                // 已经存在的实收资产和账簿
                ChangeBillEntry changeRow = changeEntryMap.get(keyStr);
                model.setValue(reasonKey, changeRow.reason, rowIndex);
                model.setValue(changeModeKey, changeRow.changeMode, rowIndex);
                model.setValue(deleteModeKey, changeRow.deleteMode, rowIndex);
                model.setValue(addModeKey, changeRow.addMode, rowIndex);
                //反向处理变更字段
                Collections.reverse(changeRow.fieldEntryList);
                for (FieldEntry fieldEntry : changeRow.fieldEntryList) {
                    String[] billFieldNames = this.resolveBillFieldNames(fieldEntry, changeTypeItems, prefixStr);
                    beforeFiledName = billFieldNames[0];
                    // The string "0" is not written as it is: processBaseDataShow clears base-data
                    // fields and writes "0" to the others.
                    if ("0".equals(fieldEntry.beforeValue)) {
                        this.processBaseDataShow(beforeFiledName, fieldEntry, rowIndex);
                    } else {
                        IDataEntityProperty propType = this.getModel().getProperty(beforeFiledName);
                        // Item-class and quantity fields are skipped here and set in the second
                        // loop below.
                        if (!(propType instanceof ItemClassProp) && !(propType instanceof QtyProp)) {
                            model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                        }
                    }

                    afterFiledName = billFieldNames[1];
                    if ("0".equals(fieldEntry.afterValue)) {
                        this.processBaseDataShow(afterFiledName, fieldEntry, rowIndex);
                    } else {
                        IDataEntityProperty propType = this.getModel().getProperty(afterFiledName);
                        if (!(propType instanceof ItemClassProp) && !(propType instanceof QtyProp)) {
                            model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                        }
                    }

                    // For original value, the difference is also stored: before "100" and after
                    // "150" give 50, and a null side counts as zero.
                    if ("originalval".equals(fieldEntry.filedName)) {
                        String beforeValue = fieldEntry.beforeValue;
                        String afterValue = fieldEntry.afterValue;
                        BigDecimal befValue = beforeValue == null ? BigDecimal.ZERO : new BigDecimal(beforeValue);
                        BigDecimal aftValue = afterValue == null ? BigDecimal.ZERO : new BigDecimal(afterValue);
                        model.setValue(originalChg, aftValue.subtract(befValue), rowIndex);
                    }
                }
                //多类别基础资料和数量字段在其他字段赋值后再赋值
                for (FieldEntry fieldEntry : changeRow.fieldEntryList) {
                    String[] billFieldNames = this.resolveBillFieldNames(fieldEntry, changeTypeItems, prefixStr);
                    beforeFiledName = billFieldNames[0];
                    IDataEntityProperty befPropType = this.getModel().getProperty(beforeFiledName);
                    if (befPropType instanceof ItemClassProp) {
                        ItemClassProp itemClassField = (ItemClassProp) befPropType;
                        String typeFieldName = itemClassField.getTypePropName();
                        Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
                        // An item-class value is written only when its type field is non-empty;
                        // otherwise the before value is dropped.
                        if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
                            model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                        }
                    }
                    if (befPropType instanceof QtyProp) {
                        model.setValue(beforeFiledName, fieldEntry.beforeValue, rowIndex);
                    }

                    afterFiledName = billFieldNames[1];
                    IDataEntityProperty aftPropType = this.getModel().getProperty(afterFiledName);
                    if (aftPropType instanceof ItemClassProp) {
                        ItemClassProp itemClassField = (ItemClassProp) aftPropType;
                        String typeFieldName = itemClassField.getTypePropName();
                        Object typeFieldValue = model.getValue(typeFieldName, rowIndex);
                        // Outside changeNo mode, an empty after-type field is filled from the
                        // before-type field, whose name is made by replacing the first "aft" with
                        // "bef". This lets the after value be written below.
                        if (!changeNo && typeFieldValue == null) {
                            //变更时，取变更前的类型值
                            String befTypeFieldName = typeFieldName.replaceFirst("aft", "bef");
                            typeFieldValue = model.getValue(befTypeFieldName, rowIndex);
                            model.setValue(typeFieldName, typeFieldValue, rowIndex);
                        }
                        if (typeFieldValue != null && !StringUtils.isEmpty(typeFieldValue.toString())) {
                            model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                        }
                    }
                    if (aftPropType instanceof QtyProp) {
                        model.setValue(afterFiledName, fieldEntry.afterValue, rowIndex);
                    }

                }
            }
        }
    }

    /**
     * Uses the two mapped column names of the change item that has the same form and item key, if
     * that item has exactly two; otherwise it builds the names from the prefix with "bef" and
     * "aft".
     */
    private String[] resolveBillFieldNames(FieldEntry fieldEntry, List<ChangeTypeItem> changeTypeItems, String prefixStr) {
        // The lookup is used only for qualified field names; unqualified names always fall through
        // to the prefix-built names.
        if (changeTypeItems != null && StringUtils.isNotEmpty(fieldEntry.formMeta)) {
            for (ChangeTypeItem item : changeTypeItems) {
                if (item != null && fieldEntry.formMeta.equals(item.formMeta)
                        && fieldEntry.filedName != null && fieldEntry.filedName.equals(item.itemKey)
                        && item.mapFields != null && item.mapFields.size() == 2) {
                    return new String[]{item.mapFields.get(0), item.mapFields.get(1)};
                }
            }
        }

        return new String[]{this.addPerfixKey(prefixStr, "bef", fieldEntry.filedName),
                this.addPerfixKey(prefixStr, "aft", fieldEntry.filedName)};
    }

    /**
     * 值为0的字段：基础资料置空，其他字段赋值为0
     */
    private void processBaseDataShow(String showFiledName, FieldEntry fieldEntry, int rowIndex) {
        String filedName = fieldEntry.filedName;
        String formMeta = fieldEntry.formMeta;
        // The form's property collection is cached per thread under "changebilledit" plus the form
        // name, so repeated "0" values on the same form load the metadata only once.
        DataEntityPropertyCollection properties = (DataEntityPropertyCollection) ThreadCache.get("changebilledit" + formMeta, () ->
                EntityMetadataCache.getDataEntityType(formMeta).getProperties(), true);
        if (properties.get(filedName) instanceof BasedataProp) {
            this.getModel().setValue(showFiledName, null, rowIndex);
        } else {
            this.getModel().setValue(showFiledName, "0", rowIndex);
        }
    }

    /**
     * 初始化显示变更项
     * <p>
     * 当前单据选择变更类型,变更项还未选择，根据变更类型控制变更项
     */
    private void initChangeItems() {
        IDataModel model = this.getModel();
        DynamicObject changeType = (DynamicObject) model.getValue("changetype");
        DynamicObjectCollection changeItems = this.getModel().getDataEntity().getDynamicObjectCollection("changeitem");
        // Three cases: a change type with no items chosen yet gets the type's default items and
        // layout; a bill that already has items is laid out from them; any other state only logs a
        // warning.
        if (changeType != null && CollectionUtils.isEmpty(changeItems)) {
            DynamicObjectCollection entries = changeType.getDynamicObjectCollection("changetypeentry");
            List<Object> changeItemsPK = new ArrayList<>(entries.size());
            for (DynamicObject entry : entries) {
                DynamicObject changeItem = entry.getDynamicObject("changeitem");
                changeItemsPK.add(changeItem.getPkValue());
            }
            // 设置默认变更项
            this.getModel().setValue("changeitem", changeItemsPK.toArray(new Object[0]));

            String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,changeitem.topic,issystem,masterid,name,number";
            // The change type is reloaded from cache with just the listed fields, and that copy is
            // what builds the main and other item lists.
            DynamicObject changeTypeDy = BusinessDataServiceHelper.loadSingleFromCache(changeType.getPkValue(), "fa_change_type", selectFieldStr);
            // 主账簿
            List<ChangeTypeItem> mainChangeTypeItems = getChangeTypeItems(changeTypeDy, "main_changebillentry");
            showDyanamicEntity("main_changebillentry", mainChangeTypeItems);
            // 非主账簿
            List<ChangeTypeItem> otherChangeTypeItems = getChangeTypeItems(changeTypeDy, "other_changebillentry");
            showDyanamicEntity("other_changebillentry", otherChangeTypeItems);
        } else if (!CollectionUtils.isEmpty(changeItems)) {
            // 初始化变更项
            this.initChangeItems(changeItems);
        } else {
            log.warn("变更单数据异常,变更项不正确");
        }
    }

    /**
     * 根据变更项，初始化变更字段
     */
    private void initChangeItems(DynamicObjectCollection changeItems) {
        // Null or empty input leaves the layout unchanged.
        if (changeItems == null || changeItems.size() == 0) {
            return;
        }

        IDataModel model = this.getModel();
        List<ChangeTypeItem> mainChangeItems = new ArrayList<>();
        List<ChangeTypeItem> otherChangeItems = new ArrayList<>();

        boolean hasFinItem = false;

        //主账簿字段
        for (DynamicObject baseData : changeItems) {
            DynamicObject baseItemDy = baseData.getDynamicObject("fbasedataid");
            String number = baseItemDy.getString("number");
            String topic = baseItemDy.getString("topic");
            // Records whether any item comes from the topic "fa_card_fin", ignoring case; this
            // decides whether the other-book section can be shown.
            if (!hasFinItem && "fa_card_fin".equalsIgnoreCase(topic)) {
                hasFinItem = true;
            }
            List<String> mainFields = new ArrayList<>(2);
            // Each change item gives one bill field, which is turned into a before/after pair for
            // each prefix, "m" for main and "o" for other. Both lists always have the same length
            // and order.
            String billField = this.getBillFieldFromChangeItem(baseItemDy, number);
            String before = this.addPerfixKey("m", "bef", billField);
            String after = this.addPerfixKey("m", "aft", billField);
            mainFields.add(before);
            mainFields.add(after);

            // 非主账簿字段
            List<String> otherFields = new ArrayList<>(2);
            before = this.addPerfixKey("o", "bef", billField);
            after = this.addPerfixKey("o", "aft", billField);
            otherFields.add(before);
            otherFields.add(after);

            ChangeTypeItem mainItem = this.convert2ChangeTypeItem(baseItemDy, mainFields);
            ChangeTypeItem otherItem = this.convert2ChangeTypeItem(baseItemDy, otherFields);
            mainChangeItems.add(mainItem);
            otherChangeItems.add(otherItem);

        }
        this.showDyanamicEntity("main_changebillentry", mainChangeItems);
        this.showDyanamicEntity("other_changebillentry", otherChangeItems);
        // Without a fin-card item, the other-book section is collapsed and hidden.
        if (!hasFinItem) {
            AdvContainer othercontainAp = this.getView().getControl("other_advconap_info");
            othercontainAp.setCollapse(true);
            this.getView().setVisible(Boolean.FALSE, new String[]{"other_advconap_info"});
        } else {
            // With a fin-card item, the section is shown only if the bill's org has a non-main
            // asset book whose status is not "D" and whose tax-depreciation switch is false. If
            // the org is null or no such book exists, visibility is left as it was.
            DynamicObject org = (DynamicObject) model.getValue("org");
            if (org != null) {
                QFilter[] filters = new QFilter[]{
                        new QFilter("org", "=", org.getLong("id")),
                        new QFilter("ismainbook", "=", Boolean.FALSE),
                        new QFilter("status", "!=", "D"),
                        new QFilter(FinSwitchConstants.depreUseTaxdepre, "=", false)
                };
                boolean exists = QueryServiceHelper.exists("fa_assetbook", filters);
                if (exists) {
                    AdvContainer othercontainAp = this.getView().getControl("other_advconap_info");
                    othercontainAp.setCollapse(false);
                    this.getView().setVisible(Boolean.TRUE, new String[]{"other_advconap_info"});
                }
            }

        }
    }

    /**
     * Handles a new change-type value: null clears the change items, and a type missing from cache
     * leaves them as they are.
     */
    private void setDefaultChangeItem(ChangeData changeData) {


        DynamicObject changeType = (DynamicObject) changeData.getNewValue();
        if (changeType == null) {
            this.getModel().setValue("changeitem", null);
            return;
        }

        String selectFieldStr = "changeitem.id,changeitem.name,changeitem.number,changeitem.topic,"
                + "issystem,masterid,name,number";
        DynamicObject changeTypeDy = BusinessDataServiceHelper.loadSingleFromCache(changeType.getPkValue(), "fa_change_type", selectFieldStr);
        if (changeTypeDy == null) {
            return;
        }
        DynamicObjectCollection entries = changeTypeDy.getDynamicObjectCollection("changetypeentry");
        List<Object> changeItems = new ArrayList<>(entries.size());
        // Collects the change item key of every change-type entry, in entry order, as the default
        // multi-select value.
        for (DynamicObject entry : entries) {
            DynamicObject changeItem = entry.getDynamicObject("changeitem");
            changeItems.add(changeItem.getPkValue());
        }
        // 设置默认变更项
        this.getModel().setValue("changeitem", changeItems.toArray(new Object[0]));
    }
}
