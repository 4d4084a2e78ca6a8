/*
 * Helpers for fixed-asset forms and change bills: a per-thread cached read of boolean system
 * parameters that belong to no organization, lookups of an organization's asset books, moving
 * between periods of one period type ordered by begin date, limiting a date field to the main
 * book's current period, and deciding whether a before and after value differ. setDate calls
 * getAsstBookByOrg and then PeriodUtil.getPeriodDynById to find the current period.
 * queryNeighborPeriod also resolves the period through PeriodUtil before it scans.
 * checkChangeStatus relies on isEmptyValue, so the empty forms produced by FaUtils.getValueFromDy
 * (0L for base data, "" for dates) count as empty.
 */
package kd.fi.fa.business.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.field.DateEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.fa.common.util.DateUtil;

/**
 * 固定资产业务工具类
 */
public class FaBizUtils {

    /**
     * 不分组织的固定资产参数(fa_sysparam), 一次导入等线程内的处理中只查询一次; 未设置时为否。
     *
     * @param paramKey 参数标识
     * @return 参数值
     */
    public static boolean getCacheParam(String paramKey) {
        // The cache key is the parameter key with a fixed prefix, so repeated calls for the same
        // key in the same thread reuse the first result instead of querying again.
        return ThreadCache.get("fi.fa.param." + paramKey, () -> {
            // Only rows with no organization match, so values stored for a specific organization
            // under the same key are not read here.
            QFilter filter = new QFilter("paramkey", "=", paramKey).and(new QFilter("org", "is null", null));
            DynamicObject param = QueryServiceHelper.queryOne("fa_sysparam", "paramvalue", filter.toArray());
            // A missing row, or any paramvalue other than "true" (case-insensitive under
            // Boolean.parseBoolean), gives false.
            return param != null && Boolean.parseBoolean(param.getString("paramvalue"));
        });
    }

    /**
     * Shared select list for both book queries; base-data fields such as org and curperiod come
     * back as ids, which is why setDate can read curperiod with getLong.
     */
    private static final String BOOK_FIELDS = "id,number,org,depreuse,ismainbook,status,basecurrency,curperiod,periodtype,depresystem";

    /**
     * 组织的主账簿
     *
     * @param orgId 核算组织
     * @return 主账簿(查询结果行, 基础资料字段为id), 没有时为 null
     */
    public static DynamicObject getAsstBookByOrg(long orgId) {
        // When the organization has no main book this returns null, and setDate then leaves the
        // date control unlimited.
        return QueryServiceHelper.queryOne("fa_assetbook", BOOK_FIELDS,
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("ismainbook", "=", true)});
    }

    /**
     * 组织的全部账簿
     *
     * @param orgId 核算组织
     * @return 账簿(查询结果行, 基础资料字段为id)
     */
    public static List<DynamicObject> getAsstBooksByOrg(long orgId) {
        // Copied into an ArrayList so the caller gets its own modifiable list.
        return new ArrayList<>(QueryServiceHelper.query("fa_assetbook", BOOK_FIELDS,
                new QFilter[] {new QFilter("org", "=", orgId)}));
    }

    /**
     * 同一期间类型中, 与给定期间相隔 offset 个期间的期间(按开始日期排序)
     *
     * @param periodId 期间id
     * @param offset   相隔的期间数, 1 为下一期间
     * @return 期间, 没有时为 null
     */
    public static DynamicObject queryNeighborPeriod(Long periodId, int offset) {
        // A null or zero periodId makes PeriodUtil.getPeriodDynById return null, which the next
        // method turns into a null result.
        return queryNeighborPeriodByDo(PeriodUtil.getPeriodDynById(periodId), offset);
    }

    /**
     * 同一期间类型中, 与给定期间相隔 offset 个期间的期间(按开始日期排序)
     *
     * @param period 期间
     * @param offset 相隔的期间数, 1 为下一期间
     * @return 期间, 没有时为 null
     */
    public static DynamicObject queryNeighborPeriodByDo(DynamicObject period, int offset) {
        if (period == null) {
            return null;
        }
        // Loads every period of the same period type sorted by begin date; offset counts positions
        // in this list, so -1 gives the previous period.
        DynamicObject[] periods = BusinessDataServiceHelper.load("bd_period", "id,number,name,periodtype,begindate,enddate",
                new QFilter[] {new QFilter("periodtype", "=", period.getLong("periodtype_id"))}, "begindate");
        for (int i = 0; i < periods.length; i++) {
            // Matching is by id; if the given period is not among the loaded ones, the loop ends
            // and null is returned.
            if (periods[i].getLong("id") == period.getLong("id")) {
                int neighbor = i + offset;
                // Example: with 12 periods, the given one at index 11 and offset 1, neighbor is
                // 12, which is past the end, so the result is null rather than an exception.
                return neighbor >= 0 && neighbor < periods.length ? periods[neighbor] : null;
            }
        }
        return null;
    }

    /**
     * 单据日期字段的可选范围和默认值: 只能选组织主账簿当前期间内的日期; 新增单据时默认为当天,
     * 当天不在可选范围内时取范围内最近的一天。
     *
     * @param view          单据界面
     * @param fieldKey      日期字段
     * @param dateEdit      日期控件
     * @param limitCurPeriod 是否限制在主账簿当前期间(调用方总是传是, 总是限制)
     * @param isAddNew      是否新增单据
     */
    public static void setDate(IFormView view, String fieldKey, DateEdit dateEdit, boolean limitCurPeriod, boolean isAddNew) {
        // Both bounds stay null when the form has no org, no main book, or no current period; the
        // control is then left unlimited and the default date is not clamped.
        Date minDate = null;
        Date maxDate = null;
        DynamicObject org = (DynamicObject) view.getModel().getValue("org");
        if (org != null) {
            DynamicObject mainBook = getAsstBookByOrg(org.getLong("id"));
            DynamicObject curPeriod = mainBook == null ? null : PeriodUtil.getPeriodDynById(mainBook.getLong("curperiod"));
            if (curPeriod != null) {
                minDate = curPeriod.getDate("begindate");
                maxDate = curPeriod.getDate("enddate");
                dateEdit.setMinDate(minDate);
                dateEdit.setMaxDate(maxDate);
            }
        }
        if (isAddNew) {
            Date date = DateUtil.getDateFormat(new Date(), true);
            // If today is before the current period, the begin date is used; if it is after, the
            // end date. A current period that lies wholly in the past therefore defaults to its
            // last day.
            if (minDate != null && date.before(minDate)) {
                date = minDate;
            }
            if (maxDate != null && date.after(maxDate)) {
                date = maxDate;
            }
            // Only new bills get a default value; existing bills keep their stored date and only
            // receive the min and max limits.
            view.getModel().setValue(fieldKey, date);
        }
    }

    /**
     * 变更前后的值是否不同: 变更后为空时, 只有“变更为空”参数为是且变更前不为空才算变更。
     * 基础资料的值为id, 空为0; 数值为0、复选框为否也为空。
     *
     * @param before   变更前的值
     * @param after    变更后的值
     * @param changeNo “变更为空”参数
     * @return 是否变更
     */
    public static Boolean checkChangeStatus(Object before, Object after, boolean changeNo) {
        // An empty after value counts as a change only when changeNo is true and before is
        // non-empty. Example: before 5 and after BigDecimal 0 give false with changeNo false, and
        // true with changeNo true.
        if (isEmptyValue(after)) {
            return changeNo && !isEmptyValue(before);
        }
        // compareTo ignores scale, so 1.0 and 1.00 are not a change.
        if (before instanceof BigDecimal && after instanceof BigDecimal) {
            return ((BigDecimal) before).compareTo((BigDecimal) after) != 0;
        }
        // Otherwise the string forms are compared, so Long 5 and String "5" are equal; a null
        // before with a non-empty after is always a change.
        return before == null || !String.valueOf(before).equals(String.valueOf(after));
    }

    private static boolean isEmptyValue(Object value) {
        // Empty covers null, the empty string, Long 0 (an empty base-data id), Boolean false and
        // any zero BigDecimal; an Integer 0 does not match because only Long 0 is compared.
        return value == null || "".equals(value) || Long.valueOf(0L).equals(value) || Boolean.FALSE.equals(value)
                || value instanceof BigDecimal && ((BigDecimal) value).signum() == 0;
    }
}
