/*
 * Checks a fin card's expected life and depreciated life for sign, decimal places against the life
 * unit's precision, and order. It returns the localized messages in check order, each prefixed
 * with the asset number. Every check runs regardless of earlier failures, so one card can get
 * several messages.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 财务卡片数据校验
 */
public class CheckFaFinCardDataUtil {

    /**
     * 校验预计使用寿命和已折旧寿命: 不能小于0, 小数位数不能超过寿命单位的精度, 已折旧寿命不能大于预计使用寿命。
     *
     * @param depreMethod    折旧方法
     * @param workLoadUnit   寿命单位(工作量单位), 为空时精度为0
     * @param preUsingAmount 预计使用寿命
     * @param depredAmount   已折旧寿命
     * @param number         资产编码
     * @return 错误信息, 按校验顺序; 没有错误时为空
     */
    public static Set<String> checkPreUsingAmountAndDepredAmount(Object depreMethod, Object workLoadUnit,
            Object preUsingAmount, Object depredAmount, Object number) {
        Set<String> errors = new LinkedHashSet<>();
        // Values are parsed through toString and null counts as zero, so a missing life passes the
        // sign and scale checks.
        BigDecimal preUsing = preUsingAmount == null ? BigDecimal.ZERO : new BigDecimal(preUsingAmount.toString());
        BigDecimal depred = depredAmount == null ? BigDecimal.ZERO : new BigDecimal(depredAmount.toString());
        if (preUsing.signum() < 0) {
            errors.add(String.format(ResManager.loadKDString("%s：预计使用寿命不能小于0。", "CheckFaFinCardDataUtil_0",
                    "fi-fa-business", new Object[0]), number));
        }
        if (depred.signum() < 0) {
            errors.add(String.format(ResManager.loadKDString("%s：已折旧寿命不能小于0。", "CheckFaFinCardDataUtil_1",
                    "fi-fa-business", new Object[0]), number));
        }
        // 寿命单位的精度及舍入方式
        int precision = 0;
        RoundingMode roundingMode = RoundingMode.HALF_UP;
        // A unit that is not a DynamicObject, including null, keeps precision 0 and HALF_UP.
        if (workLoadUnit instanceof DynamicObject) {
            DynamicObject unit = (DynamicObject) workLoadUnit;
            precision = unit.getInt("precision");
            String precisionAccount = unit.getString("precisionaccount");
            // precisionaccount "2" truncates, "3" rounds up, and any other value rounds half up.
            if ("2".equals(precisionAccount)) {
                roundingMode = RoundingMode.DOWN;
            } else if ("3".equals(precisionAccount)) {
                roundingMode = RoundingMode.UP;
            }
        }
        // A value fits when rounding to the precision leaves it equal under compareTo. At
        // precision 0, 12.5 becomes 13 and fails, while 12.0 equals 12 and passes.
        if (preUsing.compareTo(preUsing.setScale(precision, roundingMode)) != 0) {
            errors.add(String.format(ResManager.loadKDString("%1$s：预计使用寿命的小数位数不能超过寿命单位的精度%2$s。",
                    "CheckFaFinCardDataUtil_2", "fi-fa-business", new Object[0]), number, precision));
        }
        if (depred.compareTo(depred.setScale(precision, roundingMode)) != 0) {
            errors.add(String.format(ResManager.loadKDString("%1$s：已折旧寿命的小数位数不能超过寿命单位的精度%2$s。",
                    "CheckFaFinCardDataUtil_3", "fi-fa-business", new Object[0]), number, precision));
        }
        // A value above the expected life is reported even when the scale checks above already
        // failed.
        if (depred.compareTo(preUsing) > 0) {
            errors.add(String.format(ResManager.loadKDString("%s：已折旧寿命不能大于预计使用寿命。", "CheckFaFinCardDataUtil_4",
                    "fi-fa-business", new Object[0]), number));
        }
        return errors;
    }
}
