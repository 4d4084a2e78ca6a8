/*
 * Recomputes dependent fields on a financial card form when one of its fields changes, dispatching
 * on the property name in handlePropChange. A method change resets the usage unit and, for day
 * methods, also the add-depreciation rule. A rate change recomputes the residual value, and a
 * change of use months or capitalization date recomputes the usage days, but only while isDayDepre
 * holds.
 */
package kd.fi.fa.formplugin.viewhandle;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.calc.FinCardCalc;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.business.finbd.policy.AssetPolicyHelper;

/**
 * 财务卡片字段变化的联动: 折旧方法决定寿命单位和增加折旧规则, 净残值率决定预计净残值,
 * 按日折旧的预计使用月份和入账日期决定预计使用天数。
 */
public class FinCardPropChangeHandle {

    /**
     * The handler holds no fields besides constants, so one shared instance serves every caller.
     */
    private static final FinCardPropChangeHandle INSTANCE = new FinCardPropChangeHandle();

    /** 按日折旧使用的增加折旧规则 */
    private static final long DAY_DEPRE_RULE = 2395831382766254080L;

    public static FinCardPropChangeHandle getInstance() {
        return INSTANCE;
    }

    /**
     * 字段变化后的联动, 其他字段不处理
     *
     * @param propName   变化的字段
     * @param changeData 变化
     * @param model      卡片模型
     * @param view       卡片界面
     */
    public void handlePropChange(String propName, ChangeData changeData, IDataModel model, IFormView view) {
        if ("depremethod".equals(propName)) {
            handleDepreMethodChanged(model);
        } else if ("netresidualvalrate".equals(propName)) {
            // 预计净残值 = 原值 × 净残值率
            BigDecimal rate = (BigDecimal) model.getValue("netresidualvalrate");
            // A missing rate counts as zero, and the rate is multiplied by 100 before the call,
            // e.g. 0.05 is passed as 5.
            model.setValue("preresidualval", FinCardCalc.calcPreResidualVal((BigDecimal) model.getValue("originalval"),
                    rate == null ? BigDecimal.ZERO : rate.multiply(new BigDecimal("100")),
                    (DynamicObject) model.getValue("basecurrency")));
        } else if (("usemonth".equals(propName) || "capitdate".equals(propName)) && isDayDepre(model)) {
            // 按日折旧: 预计使用天数为入账日期起预计使用月份内的天数
            Object useMonth = model.getValue("usemonth");
            // The month value is parsed from its text and truncated, e.g. 12.7 becomes 12; a
            // missing value counts as 0.
            int months = useMonth == null ? 0 : new BigDecimal(useMonth.toString()).intValue();
            model.setValue("preusingamount", AssetPolicyHelper.calcDayDepreUseDay((Date) model.getValue("capitdate"), months));
        }
    }

    /**
     * 按日折旧的方法使用天为寿命单位和按日的增加折旧规则, 工作量法保留原单位, 其他方法以期为寿命单位
     */
    private void handleDepreMethodChanged(IDataModel model) {
        DynamicObject depreMethod = (DynamicObject) model.getValue("depremethod");
        String type = depreMethod == null ? null : depreMethod.getString("type");
        // A missing method or an empty type leaves the unit and rule untouched.
        if (type == null || type.isEmpty()) {
            return;
        }
        if (DepreMethod.DAYDEPRE_SET.contains(type)) {
            model.setValue("workloadunit", AssetPolicyHelper.loadUnit_day());
            model.setValue("adddeprerule", BusinessDataServiceHelper.loadSingleFromCache(DAY_DEPRE_RULE, "fa_deprerule"));
        } else if (!"5".equals(type)) {
            model.setValue("workloadunit", AssetPolicyHelper.loadUnit_period());
        }
    }

    private boolean isDayDepre(IDataModel model) {
        DynamicObject depreMethod = (DynamicObject) model.getValue("depremethod");
        return depreMethod != null && DepreMethod.DAYDEPRE_SET.contains(depreMethod.getString("type"));
    }
}
