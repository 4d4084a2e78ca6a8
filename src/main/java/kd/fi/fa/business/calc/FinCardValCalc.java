package kd.fi.fa.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 财务卡片金额计算
 */
public class FinCardValCalc {

    /** 币别没有金额精度时的精度 */
    private static final int DEFAULT_AMT_PRECISION = 2;

    /**
     * 预计净残值 = 原值 × 残值率(%) / 100, 按本位币的金额精度四舍五入
     *
     * @param originalVal  原值
     * @param ratePercent  残值率(百分数, 如 5 表示 5%)
     * @param baseCurrency 本位币
     * @return 预计净残值
     */
    public static BigDecimal calcPreResidualVal(BigDecimal originalVal, BigDecimal ratePercent, DynamicObject baseCurrency) {
        int precision = baseCurrency == null ? DEFAULT_AMT_PRECISION : baseCurrency.getInt("amtprecision");
        if (originalVal == null || ratePercent == null) {
            return BigDecimal.ZERO.setScale(precision);
        }
        return originalVal.multiply(ratePercent).divide(new BigDecimal(100), precision, RoundingMode.HALF_UP);
    }
}
