/*
 * Checks change-bill data during import and rejects bad rows. It validates single field values,
 * turns raw import text into ids, and checks for duplicate or conflicting rows in the main, other
 * and field entries. Every check reports a problem the same way: it adds a cancel message at a row
 * index, always in column 0, and sets the event's cancel flag. Messages from several checks can
 * therefore pile up on one event. The entry-level checks read whatever the form model currently
 * holds: the data entity, fieldentry and changetype. The nested ChangeItem holds one change item's
 * topic, number, optional bill-field override and display name.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.fa.business.constants.FaChangeItem;
import kd.fi.fa.business.utils.FaChangeTypeUtils;
import kd.fi.fa.common.util.Fa;

/**
 * The plugin has no instance fields. Each check reads its input from its arguments or from
 * getModel(), and reports only through the ImportDataEventArgs it is given.
 */
public class FaChangeBillEditPlugin extends AbstractFormPlugin {

    // 校验导入的数据值
    private boolean checkAfterData(ImportDataEventArgs e, int index, String name, String afterValue) {
        // Returns true only when the row was rejected and the event cancelled. Field names with no
        // case here fall to default and return false, so those values pass unchecked.
        switch (name) {
            case "workloadunit":// 工作总量单位
                // The units are loaded with only the enable = true filter. A unit that exists but
                // is disabled is therefore missing from this map, and its value is rejected the
                // same way as an unknown one.
                Map<Object, DynamicObject> enableUnitMap = BusinessDataServiceHelper.loadFromCache(
                        "bd_measureunits", Fa.comma(new String[]{"number", "name"}),
                        new QFilter[]{new QFilter("enable", "=", true)});
                if (!checkUnitEnable(afterValue, enableUnitMap)) {
                    e.addCancelMessage(index, 0, String.format(
                            ResManager.loadKDString("引入时找不到编码或名称为%s的计量单位。",
                                    "FaChangeBillEditPlugin_39", "fi-fa-formplugin", new Object[0]),
                            afterValue));
                    e.setCancel(Boolean.TRUE);
                    return true;
                }
                break;
            case "realaccountdate":
                try {
                    // SimpleDateFormat is lenient by default. parse only needs a leading match of
                    // yyyy-MM-dd, and it rolls out-of-range fields over instead of failing. Only
                    // text it cannot parse at all lands in the catch.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                    sdf.parse(afterValue);
                } catch (Exception ex) {
                    addCancelMessage(e, index, ResManager
                            .loadKDString("日期类型错误。", "FaChangeBillEditPlugin_21", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "preusingamount":
                try {
                    // Negative and malformed values get different messages here. An empty or null
                    // string makes parseDouble throw, and the catch reports it as malformed.
                    double preusingamount = Double.parseDouble(afterValue);
                    if (preusingamount < 0) {
                        addCancelMessage(e, index, ResManager
                                .loadKDString("预计使用期间必须大于等于0。", "FaChangeBillEditPlugin_22", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    addCancelMessage(e, index, ResManager.loadKDString("预计使用期间必须格式正确且大于等于0。",
                            "FaChangeBillEditPlugin_23", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "originalval":
                try {
                    // The same message is used whether the value is negative or unparsable. For
                    // example, "-0.5" fails the sign test and "abc" fails parsing, and both report
                    // the original-value message.
                    double preusingamount = Double.parseDouble(afterValue);
                    if (preusingamount < 0) {
                        addCancelMessage(e, index, ResManager.loadKDString("原值必须格式正确且大于等于0。",
                                "FaChangeBillEditPlugin_24", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    addCancelMessage(e, index, ResManager.loadKDString("原值必须格式正确且大于等于0。",
                            "FaChangeBillEditPlugin_24", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "preresidualval":
                try {
                    double preusingamount = Double.parseDouble(afterValue);
                    if (preusingamount < 0) {
                        addCancelMessage(e, index, ResManager.loadKDString("预计净残值必须格式正确且大于等于0。",
                                "FaChangeBillEditPlugin_25", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    addCancelMessage(e, index, ResManager.loadKDString("预计净残值必须格式正确且大于等于0。",
                            "FaChangeBillEditPlugin_25", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "assetamount":
                try {
                    // Only text that Double.parseDouble rejects cancels the row. Any value that
                    // parses passes, whatever its sign.
                    Double.parseDouble(afterValue);
                } catch (Exception ex) {
                    addCancelMessage(e, index,
                            ResManager.loadKDString("资产数量必须格式正确且大于0。", "FaChangeBillEditPlugin_35", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "depredamount":
                try {
                    // An empty value counts as zero and passes. A non-numeric string makes the
                    // BigDecimal constructor throw, and the catch reports it.
                    BigDecimal depredAmount = StringUtils.isEmpty(afterValue) ? new BigDecimal("0") : new BigDecimal(afterValue);
                    if (depredAmount.compareTo(BigDecimal.ZERO) < 0) {
                        addCancelMessage(e, index,
                                ResManager.loadKDString("已折旧寿命必须大于等于0。", "FaChangeBillEditPlugin_37", "fi-fa-formplugin"));
                        return true;
                    }
                } catch (Exception ex) {
                    addCancelMessage(e, index,
                            ResManager.loadKDString("已折旧寿命必须格式正确且大于等于0。", "FaChangeBillEditPlugin_38", "fi-fa-formplugin"));
                    return true;
                }
                break;
            case "accumdepre":
                try {
                    // Like depredamount, an empty value becomes zero. After the try, control falls
                    // through into default, which only breaks.
                    BigDecimal accumDep = StringUtils.isEmpty(afterValue) ? new BigDecimal("0") : new BigDecimal(afterValue);
                    if (accumDep.compareTo(BigDecimal.ZERO) < 0) {
                        addCancelMessage(e, index,
                                ResManager.loadKDString("累计折旧必须大于等于0。", "FaChangeBillEditPlugin_53", "fi-fa-formplugin"));
                        return true;
                    }

                } catch (Exception ex) {
                    addCancelMessage(e, index,
                            ResManager.loadKDString("累计折旧必须格式正确且大于等于0。", "FaChangeBillEditPlugin_54", "fi-fa-formplugin"));
                    return true;
                }

             default:
                break;
        }

        return false;
    }

    // 解析引入的原始值，基础资料返回对应的id
    private String parseValue(String rawValue, IDataEntityProperty prop, Map<String, String> fieldCnName_CnValue2id) {
        // The instanceof tests run in this order, so a property that matches an earlier test never
        // reaches a later branch.
        if (prop instanceof ItemClassTypeProp) {
            // 动态属性基础资料点特殊处理
            // 有些基础资料要引用不同类型数据并且只能选一个值，一般叫动态属性类型。
            // 对于它们无法用标准的方式处理，但是可以在引入的时候进行一次转换完成引入。
            ItemClassTypeProp type = (ItemClassTypeProp) prop;
            // An empty value, or one that is already a record key in bos_entityobject, is returned
            // unchanged. Otherwise the entity key is expected in a trailing bracket of the text.
            if (StringUtils.isEmpty(rawValue) || QueryServiceHelper.exists("bos_entityobject", rawValue)) {
                return rawValue;
            } else {
                // Only the full-width opening bracket is normalised. The last character is dropped
                // as the closing bracket whatever it is. For example, "Name(abc)" gives left = 4
                // and substring(5, 8) = "abc". With no "(", left is -1, so "abcd" becomes "abc".
                rawValue = rawValue.replaceAll("（", "(");
                int left = rawValue.lastIndexOf("(");
                //取得括号内的基础资料实体标识
                String baseEntityId = rawValue.substring(left + 1, rawValue.length() - 1);
                if (!QueryServiceHelper.exists("bos_entityobject", baseEntityId)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("找不到编码或名称为%1$s的%2$s。",
                            "FaChangeBillEditPlugin_26", "fi-fa-formplugin", new Object[0]), rawValue, type.getDisplayName()));
                }
                return baseEntityId;
            }
        } else if (prop instanceof ItemClassProp) {
            // 动态属性基础资料字段，原值返回
            return rawValue;
        } else if (prop instanceof BasedataProp) {
            // An empty value becomes the string "0", not null, so the field is set to id 0.
            if (StringUtils.isEmpty(rawValue)) {
                return String.valueOf(0);
            }
            BasedataProp basedataProp = (BasedataProp) prop;
            DynamicObjectType type = basedataProp.getDynamicComplexPropertyType();
            // The lookup key is the property name, an underscore, then the raw text. For example,
            // prop "unit" with raw "A01" gives the key "unit_A01". The caller must fill the map
            // with keys in this form, or every value fails with the not-found error.
            StringBuilder key = new StringBuilder(prop.getName());
            key.append("_");
            key.append(rawValue);
            String id = fieldCnName_CnValue2id.get(key.toString());
            if (id == null) {
                throw new KDBizException(String.format(ResManager.loadKDString("找不到编码或名称为%1$s的%2$s。",
                        "FaChangeBillEditPlugin_26", "fi-fa-formplugin", new Object[0]), rawValue, type.getDisplayName()));
            }
            return id;
        }
        return rawValue;
    }

    // 变更引入前校验同一账簿是否有重复引入的数据
    private void checkRepeatCard(ImportDataEventArgs e) {
        // The main entry is checked first, then the other entry. Both can add messages to the same
        // event, so a duplicate in either entry cancels the import.
        checkDataRepeat(e, true);
        checkDataRepeat(e, false);
    }

    private void checkDataRepeat(ImportDataEventArgs e, boolean isMain) {
        String entryField = isMain ? "main_changebillentry" : "other_changebillentry";
        // Rows are read from the current data entity, so any row indexes reported refer to
        // positions in that entry collection.
        DynamicObject changeBill = getModel().getDataEntity(true);
        DynamicObjectCollection entity = changeBill.getDynamicObjectCollection(entryField);
        if (entity == null || entity.isEmpty()) {
            return;
        }
        // Each key is card number plus depreciation-use number. The same card is allowed once per
        // depreciation use.
        Set<String> numberAndDepUseNumbers = new HashSet<>(entity.size());

        String realField = isMain ? "m_realcard" : "o_realcard";
        String depUseField = isMain ? "m_depreuse" : "o_depreuse";

        String type = isMain ? ResManager.loadKDString("主", "FaChangeBillEditPlugin_45", "fi-fa-formplugin", new Object[0])
                : ResManager.loadKDString("副", "FaChangeBillEditPlugin_46", "fi-fa-formplugin", new Object[0]);

        for (int i = 0; i < entity.size(); i++) {
            DynamicObject entry = (DynamicObject) entity.get(i);
            DynamicObject realCard = entry.getDynamicObject(realField);
            DynamicObject depUse = entry.getDynamicObject(depUseField);
            // Rows missing a card or a depreciation use are skipped and never count as duplicates.
            if (realCard == null || depUse == null) {
                continue;
            }
            String number = realCard.getString("number");
            String depNumber = depUse.getString("number");
            // 判断卡片是否重复
            boolean b = numberAndDepUseNumbers.add(number + "_" + depNumber);
            if (!b) {
                e.addCancelMessage(i, 0,String.format(
                        ResManager.loadKDString("%1$s账簿变更详情分录存在相同折旧用途重复的资产编码“%2$s”。", "FaChangeBillEditPlugin_47", "fi-fa-formplugin", new Object[0]), type,number));
                e.setCancel(true);
            }
        }
    }

    // 校验单据是否存在卡片和变更字段重复的分录
    private void checkRepeatChangeField(DynamicObjectCollection fieldEntry, ImportDataEventArgs e) {
        // Duplicates are keyed by asset number, the depreciation use read through
        // Fa.id("depreuse1"), and the change field. The same field on the same card under another
        // use is allowed.
        Set<String> changeField = new HashSet<>(fieldEntry.size());
        int i = 0;
        for (DynamicObject row : fieldEntry) {
            String assetNumber = row.getString("assetnumber");
            String field = row.getString("field");
            long depreuse = row.getLong(Fa.id("depreuse1"));
            boolean addRes = changeField.add(assetNumber + "_" + depreuse + "_" + field);
            if (!addRes) {
                e.addCancelMessage(i, 0, String.format(ResManager.loadKDString("卡片【%1$s】有重复的变更字段【%2$s】。",
                        "FaChangeBillEditPlugin_27", "fi-fa-formplugin", new Object[0]), assetNumber, field));
                e.setCancel(true);
            }
            // i advances once per row, in iteration order, so the message index equals the row's
            // position in fieldEntry.
            i++;
        }
    }

    // 校验单据是否存在相同卡片未来适用不一致的分录
    private void checkAdjustDepre(ImportDataEventArgs e) {
        // The first pass only checks whether the entry mixes fields that allow future application
        // with fields that do not. The second pass uses that result.
        DynamicObjectCollection fieldEntry = this.getModel().getEntryEntity("fieldentry");
        boolean hasEnableAdjustDepre = false;
        boolean hasDisableAdjustDepre = false;
        for (int j = 0; j < fieldEntry.size(); j++) {
            String changeField = ((DynamicObject) fieldEntry.get(j)).getString("field");
            if (FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(changeField)) {
                hasEnableAdjustDepre = true;
            } else {
                hasDisableAdjustDepre = true;
            }
        }
        // 该标志如果为true则跳过不能做未来适用字段的校验
        boolean skipDisableAdjustDepreCheck = hasEnableAdjustDepre && hasDisableAdjustDepre;
        // ===== 相同卡片判断【未来适用】不一致
        Map<String, Boolean> adjustDepreMap = new HashMap<>(fieldEntry.size());
        for (int i = 0; i < fieldEntry.size(); i++) {
            DynamicObject row = (DynamicObject) fieldEntry.get(i);
            String realCardNumber = row.getString("assetnumber");
            long depreUseId = row.getLong(Fa.id("depreuse1"));
            String key = realCardNumber + "_" + depreUseId;
            String changeField = row.getString("field");
            boolean isAdjustDepre = row.getBoolean("isadjustdepre1");
            // The first value seen for a card plus use is never replaced. Every later row is
            // compared with the first row, and each differing row gets its own message.
            if (!adjustDepreMap.containsKey(key)) { // 首次放入
                adjustDepreMap.put(key, isAdjustDepre);
            } else {
                if (isAdjustDepre != adjustDepreMap.get(key)) {// true -> false || false -> true
                    this.addCancelMessage(e, i, ResManager.loadKDString("折旧用途相同的卡片，“未来适用”的值必须相同。",
                            "FaChangeBillEditPlugin_28", "fi-fa-formplugin", new Object[0]));
                }
            }
            // 判断系统预置修改折旧方法可以修改未来适用 修改预计使用工作总量
            boolean isSystemPreChange4Workload = FaChangeTypeUtils.isSystemPreDepreMethodChg4Workload((DynamicObject)this.getModel().getValue("changetype"));
            // ===== 不能做未来适用的字段的值
            if (!FaChangeItem.ENABLE_MODIFY_IS_ADJUST_DEPRE.contains(changeField) && isAdjustDepre && !isSystemPreChange4Workload && !skipDisableAdjustDepreCheck) {
                this.addCancelMessage(e, i, ResManager.loadKDString("本字段不能做未来适用的变更，请修改。",
                        "FaChangeBillEditPlugin_30", "fi-fa-formplugin", new Object[0]));
            }
        }
    }

    // 校验变更字段是否已存在变更类型中
    private void checkChangeItems(ImportDataEventArgs e) {
        // This assumes a change type is selected and that every entry row has a changeitem. A null
        // value at either point throws NullPointerException before any rows are checked.
        DynamicObject changeType = (DynamicObject) getModel().getValue("changetype");
        DynamicObjectCollection changeTypeEntry = changeType.getDynamicObjectCollection("changetypeentry");
        Set<Object> changeItemIdSet = new HashSet<>(changeTypeEntry.size());
        for (DynamicObject row : changeTypeEntry) {
            DynamicObject changeItem = row.getDynamicObject("changeitem");
            changeItemIdSet.add(changeItem.getPkValue());
        }
        Map<Object, DynamicObject> changItemMap = BusinessDataServiceHelper
                .loadFromCache(changeItemIdSet.toArray(new Object[0]), "fa_change_item");

        // Allowed fields are written as topic + "." + number. For example, topic "t" and number
        // "n" give "t.n". Each fieldentry row's field must match one of these strings exactly.
        Set<String> changeFieldSet = new HashSet<>(changItemMap.size());
        for (DynamicObject changeItem : changItemMap.values()) {
            String topic = changeItem.getString("topic");
            String number = changeItem.getString("number");
            changeFieldSet.add(topic + "." + number);
        }
        DynamicObjectCollection fieldEntry = getModel().getEntryEntity("fieldentry");
        for (int i = 0; i < fieldEntry.size(); i++) {
            DynamicObject row = (DynamicObject) fieldEntry.get(i);
            String field = row.getString("field");
            if (!changeFieldSet.contains(field)) {
                this.addCancelMessage(e, i, ResManager.loadKDString("变更字段不在变更类型包含的范围内，请检查。", "FaChangeBillEditPlugin_31", "fi-fa-formplugin", new Object[0]));
            }
        }
    }

    /**
     * Rejection is always reported at column 0. The cancel flag is only ever set to true here, so
     * one failed check keeps the whole import cancelled.
     */
    private void addCancelMessage(ImportDataEventArgs e, int rowIndex, String msg) {
        e.addCancelMessage(rowIndex, 0, msg);
        e.setCancel(true);
    }

    /*
     * 辅助类
     */
    static class ChangeItem {

        /**
         * topic and number together form the "topic.number" key that checkChangeItems compares
         * against field values.
         */
        private String topic;
        private String number;
        // 单据字段标识，不为空时代替number作为单据字段
        private String changeApplyKey;
        private String displayName;
        private DynamicProperty property;

        /**
         * This delegates with a null changeApplyKey, so getBillField falls back to number.
         */
        public ChangeItem(String topic, String number, DynamicProperty property) {
            this(topic, number, null, property);
        }

        public ChangeItem(String topic, String number, String changeApplyKey, DynamicProperty property) {
            this.topic = topic;
            this.number = number;
            this.changeApplyKey = changeApplyKey;
            // The display name is copied once, in the current locale. setProperty later does not
            // refresh it, and a null property throws here.
            this.displayName = property.getDisplayName().getLocaleValue();
            this.property = property;
        }

        /**
         * A null, empty or whitespace-only changeApplyKey falls back to number. Any other value is
         * returned as it is, untrimmed.
         */
        public String getBillField() {
            if (changeApplyKey == null || changeApplyKey.trim().isEmpty()) {
                return number;
            }
            return changeApplyKey;
        }

        public String getTopic() {
            return topic;
        }

        public void setTopic(String topic) {
            this.topic = topic;
        }

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public String getDisplayName() {
            return displayName;
        }

        public void setDisplayName(String displayName) {
            this.displayName = displayName;
        }

        public DynamicProperty getProperty() {
            return property;
        }

        public void setProperty(DynamicProperty property) {
            this.property = property;
        }
    }
}
