/*
 * Decides whether a change bill field belongs to one of the card fields whose change may adjust
 * depreciation.
 */
package kd.fi.fa.business.utils;

import java.util.Arrays;
import java.util.List;

/**
 * 变更单工具类
 */
public class ChangeBillUtils {

    /** 可以调整折旧的变更项: 使用量（工作量）,折旧方法,卡片资产原值,预计净残值 */
    private static final List<String> CAN_ADJUST_DEPRE_FIELDS = Arrays.asList("preusingamount", "depremethod",
            "originalval", "preresidualval");

    /**
     * 变更前字段(如 m_bef_originalval、o_bef_depremethod)对应的变更项能否调整折旧
     *
     * @param befField 变更单上的变更前字段
     * @return 能否调整折旧
     */
    public static boolean canAdjustDepre(String befField) {
        if (befField == null) {
            return false;
        }
        int pos = befField.indexOf("_bef_");
        // Keeps the part after "_bef_", e.g. "m_bef_originalval" becomes "originalval", which
        // returns true. A name without "_bef_" is checked as it is.
        String cardField = pos > -1 ? befField.substring(pos + "_bef_".length()) : befField;
        return CAN_ADJUST_DEPRE_FIELDS.contains(cardField);
    }
}
