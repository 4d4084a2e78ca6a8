/*
 * General fixed-asset helpers. They normalize field values for change comparison and look up
 * current financial cards by master ids or by number, org and depreciation use. They also compute
 * a HashMap capacity, hide the depreciation-analysis button, open a bill read-only in a main tab,
 * and trim an "_id" suffix. getValueFromDy produces the forms that FaBizUtils.checkChangeStatus
 * treats as empty: 0L for empty base data and "" for empty dates. The card lookups all filter on
 * the same fixed endperiod value, and queryCurrentFinCard also separates original-data cards from
 * the rest.
 */
package kd.fi.fa.business.utils;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.productsetting.ProductSettingServiceHelper;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 固定资产通用工具。
 */
public class FaUtils {

    /**
     * 取单据或卡片上的字段值, 用于比较变更前后和保存变更明细: 基础资料取id(空为0), 日期取 yyyy-MM-dd(空为空串),
     * 其他取字段值本身。
     *
     * @param dy           单据分录行或卡片
     * @param propertyName 字段
     * @return 字段值
     */
    public static Object getValueFromDy(DynamicObject dy, String propertyName) {
        IDataEntityProperty property = dy.getDataEntityType().getProperty(propertyName);
        Object value = dy.get(propertyName);
        if (property instanceof BasedataProp) {
            // Base data is reduced to its primary key so before and after compare by id rather
            // than by object; empty becomes 0L, which FaBizUtils treats as empty.
            return value == null ? 0L : ((DynamicObject) value).getPkValue();
        }
        if (property instanceof DateProp) {
            // Dates are compared by day only, so a time-of-day difference is not a change; a new
            // SimpleDateFormat is made per call because that class is not thread-safe.
            return value == null ? "" : new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
        }
        return value;
    }

    /**
     * 财务卡片查询的常用字段
     */
    public static Collection<String> getFinCommonQueryField() {
        return Arrays.asList("id", "number", "org", "realcard", "realcardmasterid", "depreuse", "assetbook", "currency",
                "basecurrency", "assetcat", "bizperiod", "monthdepre", "addidepreamount", "accumdepre", "depredamount",
                "originalval", "workloadunit");
    }

    /**
     * 组织下实物卡片的当前财务卡片(各账簿一张)
     *
     * @param realCardIds      实物卡片(主卡片)id
     * @param fields           常用字段以外要取的字段
     * @param number2RealIdMap 卡片编码与实物卡片id的对应
     * @param orgId            核算组织
     * @return 财务卡片
     */
    public static List<DynamicObject> queryFinCardList(Set<Object> realCardIds, Set<String> fields,
                                                       Map<String, Long> number2RealIdMap, Long orgId) {
        // Common fields plus the extra fields go into a set, so a field named in both is selected
        // once.
        Set<String> fieldSet = new HashSet<>(getFinCommonQueryField());
        if (fields != null) {
            fieldSet.addAll(fields);
        }
        // realCardIds are master ids matched against realcardmasterid; cards of every depreciation
        // use of the organization are included.
        QFilter filter = new QFilter("realcardmasterid", "in", realCardIds).and("org", "=", orgId)
                .and("endperiod", "=", 99999999999L);
        // Arrays.asList wraps the loaded array in a fixed-size list, so callers cannot add or
        // remove elements.
        return Arrays.asList(BusinessDataServiceHelper.load("fa_card_fin", String.join(",", fieldSet), filter.toArray()));
    }

    /**
     * 放入 expectedSize 个元素而不扩容的 HashMap 初始容量(负载因子 0.75, 即 4/3)。
     */
    public static int getInitialCapacity43(int expectedSize) {
        // Example: expectedSize 12 gives 12*4/3+1 = 17, and 17*0.75 = 12.75 holds 12 entries
        // without a resize.
        return expectedSize * 4 / 3 + 1;
    }

    /**
     * 折旧分录的折旧分析按钮: 产品设置屏蔽了折旧分析(fa 的 depre_analyze)时隐藏
     *
     * @param plugin   卡片插件
     * @param entryKey 折旧分录
     */
    public static void showDepreAnalyzeButton(AbstractFormPlugin plugin, String entryKey) {
        // The button is hidden only when the feature is blacklisted; otherwise its visibility is
        // left as it is, not forced on.
        if (ProductSettingServiceHelper.hasBlackFeature("fa", "depre_analyze")) {
            // The button key is the entry key plus "_analyze".
            plugin.getView().setVisible(Boolean.FALSE, entryKey + "_analyze");
        }
    }

    /**
     * 去掉字段名末尾的 "_id", 如 "currency_id" 得到 "currency"
     */
    public static String removeString_id(String name) {
        // Cuts exactly three characters, and only when the suffix is present; null and other names
        // come back unchanged, and "_id" alone becomes "".
        return name != null && name.endsWith("_id") ? name.substring(0, name.length() - 3) : name;
    }

    /**
     * 资产编码、核算组织、折旧用途对应的当前财务卡片(非原始数据)
     *
     * @return 卡片(id), 没有时为 null
     */
    public static DynamicObject getFinCardByNumberOrgAndDepreuse(String number, long orgId, Long depreUseId) {
        return queryCurrentFinCard(number, orgId, depreUseId, false);
    }

    /**
     * 资产编码、核算组织、折旧用途对应的当前原始数据财务卡片
     *
     * @return 卡片(id), 没有时为 null
     */
    public static DynamicObject getOriFinCardByNumberOrgAndDepreuse(String number, long orgId, Long depreUseId) {
        return queryCurrentFinCard(number, orgId, depreUseId, true);
    }

    /**
     * Both public lookups differ only in the originaldata flag; queryOne returns a row with the id
     * column only.
     */
    private static DynamicObject queryCurrentFinCard(String number, long orgId, Long depreUseId, boolean originalData) {
        QFilter filter = new QFilter("number", "=", number).and("org", "=", orgId).and("depreuse", "=", depreUseId)
                .and("endperiod", "=", 99999999999L).and("originaldata", "=", originalData);
        return QueryServiceHelper.queryOne("fa_card_fin", "id", filter.toArray());
    }

    /**
     * 在主页签中以查看状态打开单据
     *
     * @param formId  单据
     * @param caption 页签标题
     * @param pkId    单据id
     * @param view    当前界面
     */
    public static void showTabForm(String formId, String caption, long pkId, IFormView view) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setCaption(caption);
        parameter.setPkId(pkId);
        // The bill opens in a new main tab in VIEW status, so it is read-only.
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        parameter.setStatus(OperationStatus.VIEW);
        view.showForm(parameter);
    }
}
