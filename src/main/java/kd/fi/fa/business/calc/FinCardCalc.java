/*
 * Computes fin card amounts through an IObjWrapper, so the same rules apply to a form model or to
 * a data package. Each set method reads its inputs from the wrapper, writes one derived field and
 * returns it. The results chain: setCurrencyRate supplies currencyrate to setPurOriginalValue,
 * whose originalval feeds setNetWorth and setPreResidualVal, and the stored networth feeds
 * setNetAmount. Callers must run them in that order for consistent values. Missing amount fields
 * count as zero.
 */
package kd.fi.fa.business.calc;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.business.finbd.policy.AssetPolicyEntryModel;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;

/**
 * 财务卡片的金额计算: 原值、汇率、预计净残值、净值、净额。
 */
public class FinCardCalc {

    /**
     * 预计净残值 = 原值 × 残值率(%) / 100, 按本位币的金额精度四舍五入
     *
     * @param originalVal 原值
     * @param ratePercent 残值率(百分数, 如 5.00 表示 5%)
     * @param currency    本位币
     * @return 预计净残值
     */
    public static BigDecimal calcPreResidualVal(BigDecimal originalVal, BigDecimal ratePercent, DynamicObject currency) {
        return FinCardValCalc.calcPreResidualVal(originalVal, ratePercent, currency);
    }

    /**
     * 净值 = 原值 - 累计折旧
     *
     * @return 净值
     */
    public static BigDecimal setNetWorth(IObjWrapper wrapper) {
        // Null originalval or accumdepre counts as zero, e.g. 1000 - 300 = 700.
        BigDecimal netWorth = value(wrapper, "originalval").subtract(value(wrapper, "accumdepre"));
        wrapper.setValue("networth", netWorth);
        return netWorth;
    }

    /**
     * 净额 = 净值 - 减值准备
     *
     * @return 净额
     */
    public static BigDecimal setNetAmount(IObjWrapper wrapper) {
        // Reads the stored networth instead of recomputing it, so setNetWorth must run first for
        // the result to reflect the current original value.
        BigDecimal netAmount = value(wrapper, "networth").subtract(value(wrapper, "decval"));
        wrapper.setValue("netamount", netAmount);
        return netAmount;
    }

    /**
     * 原值 = 原币金额 × 汇率, 按本位币的金额精度四舍五入; 不显示原币时原币金额即原值, 汇率按1
     *
     * @return 原值
     */
    public static BigDecimal setPurOriginalValue(IObjWrapper wrapper) {
        DynamicObject baseCurrency = (DynamicObject) wrapper.getValue("basecurrency");
        // Without a base currency the result is rounded to 2 decimal places.
        int precision = baseCurrency == null ? 2 : baseCurrency.getInt("amtprecision");
        // Only a Boolean.TRUE showcurrency applies the rate, so null or false uses 1. Example:
        // 100.005 × 6.5 = 650.0325, which becomes 650.03 at precision 2.
        BigDecimal rate = Boolean.TRUE.equals(wrapper.getValue("showcurrency")) ? value(wrapper, "currencyrate") : BigDecimal.ONE;
        BigDecimal originalVal = value(wrapper, "originalamount").multiply(rate)
                .setScale(precision, RoundingMode.HALF_UP);
        wrapper.setValue("originalval", originalVal);
        return originalVal;
    }

    /**
     * 汇率: 币别为本位币时为1; 否则取币别折算为本位币、生效日期不晚于记账日期的最近一条汇率(bd_exrate), 没有时汇率不变。
     *
     * @return 币别是否为本位币
     */
    public static boolean setCurrencyRate(IObjWrapper wrapper) {
        DynamicObject currency = (DynamicObject) wrapper.getValue("currency");
        DynamicObject baseCurrency = (DynamicObject) wrapper.getValue("basecurrency");
        // If either currency is missing, the rate is left untouched.
        if (currency == null || baseCurrency == null) {
            return false;
        }
        // Keys are compared as strings, so the same id still matches when the two objects hold it
        // as different numeric types.
        if (String.valueOf(currency.getPkValue()).equals(String.valueOf(baseCurrency.getPkValue()))) {
            wrapper.setValue("currencyrate", BigDecimal.ONE);
            return true;
        }
        Date date = (Date) wrapper.getValue("finaccountdate");
        QFilter filter = new QFilter("orgcurrency", "=", currency.getPkValue())
                .and("curcurrency", "=", baseCurrency.getPkValue())
                .and("effectdate", "<=", date == null ? new Date() : date);
        // Sorting by effectdate descending and taking one row gives the latest rate in effect on
        // or before the cutoff.
        List<DynamicObject> rates = QueryServiceHelper.query("bd_exrate", "excval", filter.toArray(),
                "effectdate desc", 1);
        // With no matching rate the existing currencyrate stays. The method still returns false
        // because the currency differs from the base.
        if (!rates.isEmpty()) {
            wrapper.setValue("currencyrate", rates.get(0).getBigDecimal("excval"));
        }
        return false;
    }

    /**
     * 预计净残值: 按卡片账簿(的折旧体系)和资产类别取资产政策的残值率, 预计净残值 = 原值 × 残值率(%) / 100。
     *
     * @param updateRate 是否同时把卡片的净残值率设为资产政策的残值率(调用方总是传是, 总是设置)
     * @param currency   按其金额精度舍入的币别
     * @return 预计净残值, 找不到资产政策时为 null(不计算)
     */
    public static BigDecimal setPreResidualVal(IObjWrapper wrapper, boolean updateRate, DynamicObject currency) {
        DynamicObject assetBook = (DynamicObject) wrapper.getValue("assetbook");
        DynamicObject assetCat = (DynamicObject) wrapper.getValue("assetcat");
        if (assetBook == null || assetCat == null) {
            return null;
        }
        // The lookup goes by the book's depreciation system and the category long number, and
        // falls back to the nearest parent category.
        AssetPolicyEntryModel policy = AssetPolicyHelper.getAssetPolicyEntryModelByBook(
                Long.parseLong(String.valueOf(assetBook.getPkValue())), assetCat.getString("longnumber"));
        if (policy == null) {
            return null;
        }
        BigDecimal ratePercent = policy.getResidualValueRate();
        // The policy rate is a percentage, while netresidualvalrate stores the fraction, e.g. 5
        // becomes 0.05.
        wrapper.setValue("netresidualvalrate", ratePercent.movePointLeft(2));
        // Uses the originalval already on the wrapper. Example: 1000 × 5 / 100 = 50.00 at
        // precision 2.
        BigDecimal preResidualVal = calcPreResidualVal(value(wrapper, "originalval"), ratePercent, currency);
        wrapper.setValue("preresidualval", preResidualVal);
        return preResidualVal;
    }

    /** 金额字段的值, 空值按0 */
    private static BigDecimal value(IObjWrapper wrapper, String key) {
        Object value = wrapper.getValue(key);
        // Parses through toString, so Integer, Long, Double or String values all convert, and a
        // non-numeric string throws NumberFormatException.
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
