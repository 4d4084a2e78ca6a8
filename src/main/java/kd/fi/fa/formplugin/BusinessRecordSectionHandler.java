/*
 * Drives the business-record tab of a fixed-asset financial card form through the owning plugin's
 * data model and view. handle shows only the record entries that have rows. fillDepreForcastTab
 * loads the current financial cards and projects each one period by period over its asset book's
 * current and later periods, using getForecastPeriods and days. It sums the projections per period
 * across cards and writes one forecast row per period, in start-date order.
 */
package kd.fi.fa.formplugin;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.fa.business.depreciation.DepreMethod;
import kd.fi.fa.common.util.DateUtil;

/**
 * 财务卡片的业务记录页签: 各业务记录分录的显示, 以及预计折旧页签的计算。
 */
public class BusinessRecordSectionHandler {

    /** 业务记录分录: 拆分、变更、清理、调拨、减值、折旧调整、合并、拆分合并 */
    private static final String[] RECORD_ENTRIES = {"entrysplibill", "entrychangebill", "entryclearbill", "dispatch_entry",
            "entrydevalbill", "depreadjustentry", "merge_entry", "split_merge_entry"};

    /** 预计折旧分录 */
    private static final String FORECAST_ENTRY = "depreforecast_entry";

    private final AbstractFormPlugin plugin;

    private final IFormView view;

    public BusinessRecordSectionHandler(AbstractFormPlugin plugin, IFormView view) {
        this.plugin = plugin;
        this.view = view;
    }

    /**
     * 业务记录页签只显示有记录的分录
     */
    public void handle() {
        IDataModel model = plugin.getModel();
        for (String entry : RECORD_ENTRIES) {
            view.setVisible(model.getEntryRowCount(entry) > 0, entry);
        }
    }

    /**
     * 填充预计折旧: 资产各实物卡片在该折旧用途下的当前财务卡片, 从账簿当前期间起按期计算剩余寿命内的折旧,
     * 各卡片按期间汇总。折旧额 = (原值 - 累计折旧 - 减值准备 - 预计净残值) / 剩余寿命 × 本期使用量(按日折旧为期间天数, 其余为1期),
     * 最后一期取余额; 工作量法和不折旧的卡片没有预计折旧。
     *
     * @param realCardIds 实物卡片
     * @param depreUseId  折旧用途
     * @param orgId       核算组织
     */
    public void fillDepreForcastTab(List<Long> realCardIds, long depreUseId, long orgId) {
        IDataModel model = plugin.getModel();
        // Old forecast rows are cleared first, so repeated calls never stack rows; an empty card
        // list leaves the tab empty.
        model.deleteEntryData(FORECAST_ENTRY);
        if (realCardIds.isEmpty()) {
            return;
        }
        // Loads only cards of the given real cards, use and org whose endperiod is 99999999999 and
        // which are flagged as depreciating.
        QFilter[] filters = new QFilter[] {new QFilter("realcard", "in", realCardIds), new QFilter("depreuse", "=", depreUseId),
                new QFilter("org", "=", orgId), new QFilter("endperiod", "=", 99999999999L), new QFilter("isdepre", "=", true)};
        // 期间 -> [折旧额, 累计折旧, 净值]
        Map<Object, BigDecimal[]> forecast = new LinkedHashMap<>();
        // Keeps one period object per id for the output rows; forecast holds the three sums under
        // the same ids.
        Map<Object, DynamicObject> periodMap = new LinkedHashMap<>();
        String fields = "id,depremethod,accumdepre,originalval,decval,preresidualval,preusingamount,depredamount,basecurrency,assetbook";
        for (DynamicObject card : BusinessDataServiceHelper.load("fa_card_fin", fields, filters)) {
            DynamicObject depreMethod = card.getDynamicObject("depremethod");
            // Cards with no method, or with method type "5", produce no forecast rows.
            if (depreMethod == null || "5".equals(depreMethod.getString("type"))) {
                continue;
            }
            boolean dayDepre = DepreMethod.DAYDEPRE_SET.contains(depreMethod.getString("type"));
            BigDecimal accum = card.getBigDecimal("accumdepre");
            BigDecimal rest = card.getBigDecimal("originalval").subtract(accum).subtract(card.getBigDecimal("decval"))
                    .subtract(card.getBigDecimal("preresidualval"));
            BigDecimal restLife = card.getBigDecimal("preusingamount").subtract(card.getBigDecimal("depredamount"));
            // Cards with nothing left to depreciate or no life left are skipped, which also keeps
            // restLife away from zero in the division below.
            if (rest.signum() <= 0 || restLife.signum() <= 0) {
                continue;
            }
            DynamicObject currency = card.getDynamicObject("basecurrency");
            // Amounts are rounded to the base currency's amount precision, or to 2 places when the
            // card has no base currency.
            int precision = currency == null ? 2 : currency.getInt("amtprecision");
            // depreOfLife and restLife stay fixed while rest and lifeLeft shrink, so every full
            // period gets the same share of the starting amount. For a non-day method with rest
            // 1200 and restLife 12, each period gives 1200 × 1 / 12 = 100.
            BigDecimal depreOfLife = rest;
            BigDecimal lifeLeft = restLife;
            for (DynamicObject period : getForecastPeriods(card.getDynamicObject("assetbook"))) {
                // Stops once the life is used up; if the periods run out first, the rest of the
                // life is not forecast.
                if (lifeLeft.signum() <= 0) {
                    break;
                }
                BigDecimal use = dayDepre ? BigDecimal.valueOf(days(period.getDate("begindate"), period.getDate("enddate")))
                        : BigDecimal.ONE;
                // A period longer than the remaining life is cut. Example: rest 1000, restLife 45
                // days, periods of 31 and 30 days. The first period gives 1000 × 31 / 45 = 688.89;
                // the second uses only 14 days and takes the remaining 311.11.
                use = use.min(lifeLeft);
                // When this period consumes the whole remaining life, the remaining amount is
                // taken as is, which absorbs all earlier rounding.
                BigDecimal depre = use.compareTo(lifeLeft) == 0 ? rest
                        : depreOfLife.multiply(use).divide(restLife, precision, RoundingMode.HALF_UP);
                rest = rest.subtract(depre);
                lifeLeft = lifeLeft.subtract(use);
                accum = accum.add(depre);
                periodMap.putIfAbsent(period.getPkValue(), period);
                BigDecimal[] sum = forecast.computeIfAbsent(period.getPkValue(),
                        k -> new BigDecimal[] {BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO});
                sum[0] = sum[0].add(depre);
                sum[1] = sum[1].add(accum);
                // Net worth per card is its original value minus its projected accumulated
                // depreciation; impairment and residual value are not subtracted here.
                sum[2] = sum[2].add(card.getBigDecimal("originalval").subtract(accum));
            }
        }
        // Cards may use different books, so periods are collected in first-seen order and sorted
        // by start date before rows are written.
        List<DynamicObject> periods = new ArrayList<>(periodMap.values());
        periods.sort((a, b) -> a.getDate("begindate").compareTo(b.getDate("begindate")));
        for (DynamicObject period : periods) {
            BigDecimal[] sum = forecast.get(period.getPkValue());
            int row = model.createNewEntryRow(FORECAST_ENTRY);
            model.setValue("fc_period", period.getPkValue(), row);
            model.setValue("fc_depre", sum[0], row);
            model.setValue("fc_accumdepre", sum[1], row);
            model.setValue("fc_networth", sum[2], row);
        }
        // Marks the model unchanged so the generated rows do not count as user edits.
        model.setDataChanged(false);
    }

    /**
     * 账簿当前期间及其后的期间, 按开始日期排序
     */
    private List<DynamicObject> getForecastPeriods(DynamicObject assetBook) {
        List<DynamicObject> periods = new ArrayList<>();
        // A card without a book or a current period yields no periods and therefore no forecast.
        if (assetBook == null || assetBook.getDynamicObject("curperiod") == null) {
            return periods;
        }
        Date curBegin = assetBook.getDynamicObject("curperiod").getDate("begindate");
        QFilter[] filters = new QFilter[] {new QFilter("periodtype", "=", assetBook.getLong("periodtype_id")),
                new QFilter("begindate", ">=", curBegin)};
        // Fetches periods of the book's period type that start on or after the current period's
        // start, ordered by begindate; this query runs once per card.
        for (DynamicObject period : BusinessDataServiceHelper.load("bd_period", "id,begindate,enddate", filters, "begindate")) {
            periods.add(period);
        }
        return periods;
    }

    /** 期间的天数(含首尾) */
    private static long days(Date begin, Date end) {
        // Both ends count, e.g. 2024-01-01 to 2024-01-31 gives 30 + 1 = 31 days.
        return DateUtil.getDiffDays(begin, end) + 1;
    }
}
