/*
 * Fills in dependent financial-card changes when a change bill is imported: a new residual value
 * when the original value or residual rate changes, and new usage days when the use months of a
 * day-depreciation card change. Both template paths collect the imported after-values into a map
 * keyed by card field and pass it, with the financial card, to linkedValues. The new template
 * writes the results into the entry row's before and after columns; the old template appends
 * field-change rows. A linked field is produced only when the change type, given as card.field
 * strings, includes it.
 */
package kd.fi.fa.formplugin.change;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.fi.fa.business.calc.FinCardValCalc;
import kd.fi.fa.business.depreciation.SystemDepreMethod;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;
import kd.fi.fa.business.utils.FaChangeBillUtil;
import kd.fi.fa.common.util.Fa;

/**
 * 变更单引入的联动变更: 引入时没有填写、但变更类型包含的联动字段, 其变更后值随引入的变更一起计算。
 * <ul>
 * <li>预计净残值随原值、净残值率变化: 变更后原值 × 变更后净残值率, 按本位币金额精度四舍五入;</li>
 * <li>按日折旧的卡片, 预计使用量(天)随预计使用月份变化: 入账日期起变更后月数的天数。</li>
 * </ul>
 */
public class ImportLinkedChangeHandler {

    private static final String FIN = "fa_card_fin";

    private final IDataModel model;
    /** 参数: 变更后为空等同于变更为空值 */
    private final boolean changeNo;
    /** 变更类型包含的变更项, 格式为 卡片.字段 */
    private final Set<String> changeItemFields;
    private final Map<Object, DynamicObject> books;

    public ImportLinkedChangeHandler(IDataModel model, boolean changeNo, Set<String> changeItemFields, Map<Object, DynamicObject> books) {
        this.model = model;
        this.changeNo = changeNo;
        this.changeItemFields = changeItemFields;
        this.books = books;
    }

    /**
     * 折旧用途对应的资产账簿, 没有时为 null
     */
    public DynamicObject getAssetBookByDepUse(long depUseId) {
        // Books are matched by depreciation use only, scanning in map order and returning the
        // first hit; the map keys are not used.
        for (DynamicObject book : books.values()) {
            if (book.getLong(Fa.id("depreuse")) == depUseId) {
                return book;
            }
        }
        return null;
    }

    /**
     * 引入数据中分录的第 index 行, 没有时为 null
     */
    public JSONObject getSourceEntry(Object sourceEntries, int index) {
        // Anything that is not a list, and any index out of range, gives null instead of an
        // exception; rows that are not maps also give null.
        if (!(sourceEntries instanceof List) || index < 0 || index >= ((List<?>) sourceEntries).size()) {
            return null;
        }
        Object row = ((List<?>) sourceEntries).get(index);
        return row instanceof Map ? new JSONObject((Map<String, Object>) row) : null;
    }

    /**
     * 新模板: 由本行引入的变更后值(原值也可由原值变动计算)算出联动字段的变更后值, 写入本行的变更前、变更后字段。
     */
    public void linkedChangeForNewTemplate(DynamicObject entry, JSONObject sourceEntry, DynamicObject realCard, DynamicObject finCard,
                                           DynamicObject assetBook, String aftPrefix, String befPrefix) {
        // Without source data or a book, nothing is linked.
        if (sourceEntry == null || assetBook == null) {
            return;
        }
        Map<String, Object> afterValues = new HashMap<>(4);
        // Values are read from the entry row, but only for fields the source row actually
        // supplied. Fields left blank in the import fall back to the card's current value in
        // linkedValues.
        for (String field : new String[]{"originalval", "netresidualvalrate", "usemonth"}) {
            if (sourceEntry.get(aftPrefix + field) != null) {
                afterValues.put(field, entry.get(aftPrefix + field));
            }
        }
        // The change-amount field name is built from the first two characters of aftPrefix, which
        // therefore must be at least two characters long.
        String originalValChg = aftPrefix.substring(0, 2) + "originalval_chg";
        if (!afterValues.containsKey("originalval") && sourceEntry.get(originalValChg) != null) {
            // An imported change amount gives the new original value, e.g. card value 1000 plus a
            // change of 200 gives 1200; a directly imported original value wins.
            afterValues.put("originalval", finCard.getBigDecimal("originalval").add(entry.getBigDecimal(originalValChg)));
        }
        for (Map.Entry<String, Object> linked : linkedValues(finCard, afterValues).entrySet()) {
            String aftField = aftPrefix + linked.getKey();
            // A linked value never overwrites a value imported for that field and is skipped when
            // the entry has no such column; the before value comes from the financial card.
            if (sourceEntry.get(aftField) == null && entry.getDataEntityType().getProperty(aftField) != null) {
                entry.set(befPrefix + linked.getKey(), finCard.get(linked.getKey()));
                entry.set(aftField, linked.getValue());
            }
        }
    }

    /**
     * 旧模板: 按 实物卡片id_折旧用途id 汇总变更项目行, 为没有引入的联动字段追加变更项目行(变更前后相同的不追加)。
     *
     * @param sourceData             引入数据
     * @param originalImportedFields 实物卡片id_折旧用途id -> 引入的变更字段(卡片.字段)
     */
    public void processOldTemplate(JSONObject sourceData, Map<String, Set<String>> originalImportedFields) {
        DynamicObjectCollection fieldEntries = model.getEntryEntity("fieldentry");
        // Groups are keyed by "realCardId_depreUseId", e.g. "101_7"; rows lacking a real card, a
        // use or a financial card are left out.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject row : fieldEntries) {
            DynamicObject realCard = row.getDynamicObject("realcard1");
            DynamicObject depUse = row.getDynamicObject("depreuse1");
            if (realCard != null && depUse != null && row.getDynamicObject("fincard1") != null) {
                groups.computeIfAbsent(realCard.getLong("id") + "_" + depUse.getLong("id"), k -> new ArrayList<>()).add(row);
            }
        }
        for (Map.Entry<String, List<DynamicObject>> group : groups.entrySet()) {
            // The first row of each group supplies the card and the columns copied into every
            // appended row.
            DynamicObject first = group.getValue().get(0);
            DynamicObject finCard = first.getDynamicObject("fincard1");
            Map<String, Object> afterValues = new HashMap<>(4);
            for (DynamicObject row : group.getValue()) {
                String field = row.getString("field");
                // Only financial-card fields feed the calculation. The card prefix is stripped so
                // the keys match linkedValues, and the text after-values are parsed later by
                // decimal.
                if (field.startsWith(FIN + ".")) {
                    afterValues.put(field.substring(FIN.length() + 1), row.getString("aftervalue"));
                }
            }
            Set<String> imported = originalImportedFields.getOrDefault(group.getKey(), Set.of());
            for (Map.Entry<String, Object> linked : linkedValues(finCard, afterValues).entrySet()) {
                String field = FIN + "." + linked.getKey();
                // Fields imported for this group stay as imported.
                if (imported.contains(field)) {
                    continue;
                }
                DynamicObject row = fieldEntries.addNew();
                for (String copied : new String[]{"realcard1", "assetnumber", "depreuse1", "currency1", "basecurrency1", "fincard1",
                        "reason", "isadjustdepre1", "bizdate1"}) {
                    row.set(copied, first.get(copied));
                }
                row.set("field", field);
                row.set("beforevalue", plain(finCard.get(linked.getKey())));
                row.set("aftervalue", plain(linked.getValue()));
                // The new row is dropped again when FaChangeBillUtil.checkChangeStatus rejects it
                // under the changeNo setting.
                if (!FaChangeBillUtil.checkChangeStatus(row, changeNo)) {
                    fieldEntries.remove(row);
                }
            }
        }
    }

    /**
     * 联动字段及其变更后值
     *
     * @param finCard     财务卡片
     * @param afterValues 引入的变更后值: 原值、净残值率、预计使用月份
     */
    private Map<String, Object> linkedValues(DynamicObject finCard, Map<String, Object> afterValues) {
        Map<String, Object> linked = new HashMap<>(2);
        // Values that were not imported come from the card itself, so residualChanged is true only
        // when an imported value differs numerically from the card; "1000.00" equals 1000.
        BigDecimal originalVal = decimal(afterValues.getOrDefault("originalval", finCard.get("originalval")));
        BigDecimal rate = decimal(afterValues.getOrDefault("netresidualvalrate", finCard.get("netresidualvalrate")));
        boolean residualChanged = originalVal.compareTo(finCard.getBigDecimal("originalval")) != 0
                || rate.compareTo(finCard.getBigDecimal("netresidualvalrate")) != 0;
        if (changeItemFields.contains(FIN + ".preresidualval") && residualChanged) {
            // The rate is multiplied by 100 before the call, e.g. 0.05 is passed as 5.
            linked.put("preresidualval", FinCardValCalc.calcPreResidualVal(originalVal, rate.multiply(new BigDecimal("100")),
                    finCard.getDynamicObject("basecurrency")));
        }
        // Fractional months are truncated, e.g. "12.7" becomes 12.
        int useMonth = decimal(afterValues.getOrDefault("usemonth", finCard.get("usemonth"))).intValue();
        DynamicObject depreMethod = finCard.getDynamicObject("depremethod");
        Date capitDate = finCard.getDate("capitdate");
        // Days are recalculated only when the change type includes preusingamount, the months
        // differ from the card's, the card has a capitalization date and its method type is in
        // DAYDEPRE_SET.
        if (changeItemFields.contains(FIN + ".preusingamount") && useMonth != finCard.getInt("usemonth") && capitDate != null
                && depreMethod != null && SystemDepreMethod.DAYDEPRE_SET.contains(depreMethod.getString("type"))) {
            linked.put("preusingamount", AssetPolicyHelper.calcDayDepreUseDay(capitDate, useMonth));
        }
        return linked;
    }

    private static BigDecimal decimal(Object value) {
        // Null and blank values count as zero; any other text must be a valid number, or the
        // BigDecimal constructor throws NumberFormatException.
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    private static String plain(Object value) {
        // toPlainString avoids exponent notation, so 1E+3 is written as "1000".
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value == null ? null : value.toString();
    }
}
