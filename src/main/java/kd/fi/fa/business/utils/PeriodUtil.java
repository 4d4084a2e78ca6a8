package kd.fi.fa.business.utils;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 会计期间工具类
 */
public class PeriodUtil {

    /**
     * 按id取会计期间
     *
     * @param periodId 期间id
     * @return 期间(bd_period), 没有时为 null
     */
    public static DynamicObject getPeriodDynById(Long periodId) {
        if (periodId == null || periodId == 0L) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(periodId, "bd_period");
    }

    /**
     * 日期所在的期间(该期间类型下开始日期不晚于、结束日期不早于该日期的期间)
     *
     * @param date         日期
     * @param periodTypeId 期间类型
     * @return 期间(全部字段), 没有时为 null
     */
    public static DynamicObject getPeriodFullObjByDate(Date date, long periodTypeId) {
        return BusinessDataServiceHelper.loadSingle("bd_period", "id,number,periodtype,periodyear,periodnumber,begindate,enddate",
                dateFilter(date, periodTypeId));
    }

    /**
     * 日期所在的期间(该期间类型下开始日期不晚于、结束日期不早于该日期的期间)
     *
     * @param date         日期
     * @param selectFields 查询的字段
     * @param periodTypeId 期间类型
     * @return 期间(查询的字段), 没有时为 null
     */
    public static DynamicObject getPeriodByDate(Date date, String selectFields, long periodTypeId) {
        return QueryServiceHelper.queryOne("bd_period", selectFields, dateFilter(date, periodTypeId));
    }

    private static QFilter[] dateFilter(Date date, long periodTypeId) {
        return new QFilter("periodtype", "=", periodTypeId).and("begindate", "<=", date).and("enddate", ">=", date).toArray();
    }

    /**
     * 同一期间类型中的下一会计期间(调用方都传 false, 结果不随 flag 变化)
     *
     * @param periodId 期间id
     * @return 下一期间, 没有时为 null
     */
    public static DynamicObject getNextPeriod(long periodId, boolean flag) {
        return FaBizUtils.queryNeighborPeriod(periodId, 1);
    }
}
