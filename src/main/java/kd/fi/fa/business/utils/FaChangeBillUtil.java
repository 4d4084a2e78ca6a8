/*
 * Supports change bills in several ways. It colors changed after-value cells in a change entry
 * grid and decides whether a stored change-detail row really changes its field. It also groups
 * detail rows per card and depreciation use, lists the prefixed entry fields to convert, checks
 * for an earlier real-account-date change without future application, and collects
 * depreciation-method ids by type. setEntryCellStyleChange reads each row's bef_/aft_ column pair
 * through FaUtils.getValueFromDy and decides with FaBizUtils.checkChangeStatus, while the
 * DynamicObject overload of checkChangeStatus applies the same empty rule to text values. Both
 * take changeNo, which has the meaning of the change-to-empty parameter that SystemParamHelper
 * reads per organization.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.control.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.depreciation.SystemDepreMethod;

/**
 * 变更单工具类
 */
public class FaChangeBillUtil {

    /** 变更后的值与变更前不同时单元格的前景色 */
    private static final String CHANGED_FORE_COLOR = "#fb2323";

    /**
     * 按变更项设置变更后单元格的样式: 变更后的值与变更前不同的单元格标红, 其余恢复默认。
     * changeNo 为是时变更后为空也算变更(变更为空); 为否时变更后为空表示该字段不变更。
     *
     * @param changeNo        参数: 变更后为空等同于变更为空值
     * @param wholeEntry      是否整个分录; 为否时只处理 changedRows 中的行和 changedField 列
     * @param model           数据模型
     * @param grid            分录表格
     * @param changeItemField 变更项字段(多选基础资料)
     * @param entryKey        分录标识
     * @param fieldPrefix     分录列前缀(如 "m_"、"o_", 没有时为空串)
     * @param changedRows     变更的行
     * @param changedField    变更的字段
     */
    public static void setEntryCellStyleChange(boolean changeNo, boolean wholeEntry, IDataModel model, EntryGrid grid,
                                               String changeItemField, String entryKey, String fieldPrefix,
                                               List<DynamicObject> changedRows, String changedField) {
        // With no change items selected, nothing is styled and existing cell colors are left as
        // they are.
        DynamicObjectCollection changeItems = (DynamicObjectCollection) model.getValue(changeItemField);
        if (changeItems == null || changeItems.isEmpty()) {
            return;
        }
        // Property set of the entry, used below to skip change items whose bef_/aft_ columns do
        // not exist on this entry.
        DataEntityPropertyCollection properties = model.getDataEntityType().getAllEntities().get(entryKey).getProperties();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<CellStyle> styles = new ArrayList<>();
        // Rows are walked by index because the index is the grid row passed to CellStyle.
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            // In partial mode only rows contained in changedRows are styled; a null changedRows
            // skips every row.
            if (!wholeEntry && (changedRows == null || !changedRows.contains(row))) {
                continue;
            }
            for (DynamicObject changeItem : changeItems) {
                DynamicObject item = changeItem.getDynamicObject("fbasedataid");
                // 变更项有合并列时按合并列(变更申请键)
                String applyKey = item.getString("changeapplykey");
                // The column stem is the item's apply key when it is non-blank, otherwise its
                // number. For example, prefix "m_" and number "name" give m_aft_name and
                // m_bef_name.
                String column = applyKey == null || applyKey.trim().isEmpty() ? item.getString("number") : applyKey;
                String aftField = fieldPrefix + "aft_" + column;
                String befField = fieldPrefix + "bef_" + column;
                if (!properties.containsKey(aftField) || !properties.containsKey(befField)
                        || (!wholeEntry && !aftField.equals(changedField))) {
                    continue;
                }
                Object after = FaUtils.getValueFromDy(row, aftField);
                Object before = FaUtils.getValueFromDy(row, befField);
                boolean changed = FaBizUtils.checkChangeStatus(before, after, changeNo);
                CellStyle style = new CellStyle();
                style.setRow(i);
                style.setFieldKey(aftField);
                // A null fore color restores the default, so a cell whose value went back to its
                // before value loses its red.
                style.setForeColor(changed ? CHANGED_FORE_COLOR : null);
                styles.add(style);
            }
        }
        // All cells are sent in one setCellStyle call, and the call is skipped when no cell
        // qualified.
        if (!styles.isEmpty()) {
            grid.setCellStyle(styles);
        }
    }

    /**
     * 变更后不允许为空的卡片字段(主账簿变更详情及变更项目)
     */
    public static List<String> hasMustField() {
        // A new list is built on each call, so callers may modify it without affecting later
        // calls.
        return new ArrayList<>(List.of("name", "assetcat", "unit", "assetamount", "headusedept", "realaccountdate", "originalval"));
    }

    /**
     * 变更后不允许为空的财务卡片字段(副账簿变更详情)
     */
    public static List<String> hasMustFields4FinCard() {
        return new ArrayList<>(List.of("assetcat", "originalval"));
    }

    /**
     * 变更项目行是否发生变更。changeNo 为是时变更后为空也算变更(变更为空); 为否时变更后为空表示不变更。
     * 基础资料字段的值为主键, 主键 0 表示空; 数值按大小比较。
     *
     * @param fieldEntry 变更项目行(field 为 卡片.字段, beforevalue、aftervalue 为文本)
     * @param changeNo   参数: 变更后为空等同于变更为空值
     */
    public static boolean checkChangeStatus(DynamicObject fieldEntry, boolean changeNo) {
        String field = fieldEntry.getString("field");
        // field holds "entity.property"; anything that does not split into exactly two parts is
        // treated as non-base-data.
        String[] split = field == null ? new String[0] : field.split("\\.");
        // Detects base data from metadata; for base data the text "0" is an empty id.
        boolean baseData = split.length == 2 && EntityMetadataCache.getDataEntityType(split[0]).getProperty(split[1])
                instanceof BasedataProp;
        String before = fieldEntry.getString("beforevalue");
        String after = fieldEntry.getString("aftervalue");
        // before.trim() runs only for non-blank text, because checkEmptyField is evaluated first
        // and short-circuits.
        boolean beforeEmpty = checkEmptyField(before) || baseData && "0".equals(before.trim());
        if (checkEmptyField(after) || baseData && "0".equals(after.trim())) {
            // An empty after value is a change only with changeNo true and a non-empty before, the
            // same rule as FaBizUtils.checkChangeStatus.
            return changeNo && !beforeEmpty;
        }
        if (beforeEmpty) {
            // A non-empty after value with an empty before value is always a change.
            return true;
        }
        try {
            // Numeric texts are compared by value, so "100" and "100.00" are unchanged. If either
            // text fails to parse, an exact untrimmed string comparison is used, so "a " and "a"
            // differ.
            return new BigDecimal(before.trim()).compareTo(new BigDecimal(after.trim())) != 0;
        } catch (NumberFormatException e) {
            return !before.equals(after);
        }
    }

    /**
     * 引入的值是否为空
     */
    public static boolean checkEmptyField(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * 变更明细(fieldentry)按实物卡片和折旧用途分组, 键为 实物卡片id_折旧用途id, 保持明细的顺序
     *
     * @param fieldEntries 变更明细
     * @return 分组
     */
    public static Map<String, List<DynamicObject>> groupFieldEntry(DynamicObjectCollection fieldEntries) {
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : fieldEntries) {
            // Example key: real card 101 with depreciation use 2 gives "101_2".
            String key = row.getLong("realcard1_id") + "_" + row.getLong("depreuse1_id");
            // LinkedHashMap with per-key lists keeps groups in first-seen order and rows in their
            // original order within a group.
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(row);
        }
        return groups;
    }

    /**
     * 变更单分录上需要从变更明细转换的字段: 该分录带前缀(m_ 主账簿, o_ 其他账簿)的全部字段
     *
     * @param entityName 分录标识
     * @return 字段
     */
    public static Set<String> getNeedConvertFields(String entityName) {
        // Any entity name other than main_changebillentry is treated as an other-book entry with
        // the o_ prefix.
        String prefix = "main_changebillentry".equals(entityName) ? "m_" : "o_";
        Set<String> fields = new LinkedHashSet<>();
        // entityName must name an entry of fa_change_dept; every property whose name starts with
        // the prefix is collected in declaration order.
        for (IDataEntityProperty property : EntityMetadataCache.getDataEntityType("fa_change_dept").getAllEntities()
                .get(entityName).getProperties()) {
            if (property.getName().startsWith(prefix)) {
                fields.add(property.getName());
            }
        }
        return fields;
    }

    /**
     * 卡片是否已对“实际开始使用日期”做过“追溯调整”: 有已审核的变更单变更了该卡片的实际开始使用日期且没有选“未来适用”
     *
     * @param cardMasterId 实物卡片主卡片id
     * @return 是否已追溯调整
     */
    public static boolean getIsAccdate(long cardMasterId) {
        // Matches change bills with billstatus "C" that have a detail row for this master card
        // changing fa_card_real.realaccountdate with isadjustdepre1 false; only existence is
        // checked.
        QFilter filter = new QFilter("billstatus", "=", "C")
                .and("fieldentry.realcard1.masterid", "=", cardMasterId)
                .and("fieldentry.field", "=", "fa_card_real.realaccountdate")
                .and("fieldentry.isadjustdepre1", "=", false);
        return QueryServiceHelper.exists("fa_change_dept", filter.toArray());
    }

    /**
     * 工作量法的折旧方法
     *
     * @return 折旧方法id
     */
    public static Set<Object> getAllTypeIsWorkLoad() {
        return getDepreMethodIds(new QFilter("type", "=", "5"));
    }

    /**
     * 按日折旧的折旧方法
     *
     * @return 折旧方法id
     */
    public static Set<Object> getAllTypeIsDayDepre() {
        // The type codes come from SystemDepreMethod.DAYDEPRE_SET.
        return getDepreMethodIds(new QFilter("type", "in", SystemDepreMethod.DAYDEPRE_SET));
    }

    private static Set<Object> getDepreMethodIds(QFilter filter) {
        Set<Object> ids = new HashSet<>();
        for (DynamicObject method : QueryServiceHelper.query("fa_depremethod", "id", filter.toArray())) {
            // Ids are stored as Long values in a Set<Object>; duplicates collapse.
            ids.add(method.getLong("id"));
        }
        return ids;
    }
}
