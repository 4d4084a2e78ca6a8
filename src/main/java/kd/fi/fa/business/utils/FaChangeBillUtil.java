package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.CellStyle;
import kd.bos.form.control.EntryGrid;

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
        DynamicObjectCollection changeItems = (DynamicObjectCollection) model.getValue(changeItemField);
        if (changeItems == null || changeItems.isEmpty()) {
            return;
        }
        DataEntityPropertyCollection properties = model.getDataEntityType().getAllEntities().get(entryKey).getProperties();
        DynamicObjectCollection rows = model.getEntryEntity(entryKey);
        List<CellStyle> styles = new ArrayList<>();
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (!wholeEntry && (changedRows == null || !changedRows.contains(row))) {
                continue;
            }
            for (DynamicObject changeItem : changeItems) {
                DynamicObject item = changeItem.getDynamicObject("fbasedataid");
                // 变更项有合并列时按合并列(变更申请键)
                String column = properties.containsKey(fieldPrefix + "aft_" + item.getString("number"))
                        ? item.getString("number") : item.getString("changeapplykey");
                String aftField = fieldPrefix + "aft_" + column;
                String befField = fieldPrefix + "bef_" + column;
                if (!properties.containsKey(aftField) || !properties.containsKey(befField)
                        || (!wholeEntry && !aftField.equals(changedField))) {
                    continue;
                }
                Object after = row.get(aftField);
                Object before = row.get(befField);
                boolean changed = isEmpty(after) ? changeNo && !isEmpty(before) : !isSame(before, after);
                CellStyle style = new CellStyle();
                style.setRow(i);
                style.setFieldKey(aftField);
                style.setForeColor(changed ? CHANGED_FORE_COLOR : null);
                styles.add(style);
            }
        }
        if (!styles.isEmpty()) {
            grid.setCellStyle(styles);
        }
    }

    private static boolean isEmpty(Object value) {
        return value == null || "".equals(value) || value instanceof DynamicObjectCollection && ((DynamicObjectCollection) value).isEmpty();
    }

    private static boolean isSame(Object before, Object after) {
        if (before instanceof DynamicObject && after instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) before).getPkValue(), ((DynamicObject) after).getPkValue());
        }
        if (before instanceof BigDecimal && after instanceof BigDecimal) {
            return ((BigDecimal) before).compareTo((BigDecimal) after) == 0;
        }
        return Objects.equals(before, after);
    }
}
