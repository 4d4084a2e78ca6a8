/*
 * Date arithmetic on java.util.Calendar and java.time, all in the JVM default time zone.
 */
package kd.fi.fa.common.util;

import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

/**
 * 日期计算。
 */
public class DateUtil {

    /**
     * 日期加上若干个自然月(月末按目标月的月末), 如 2024-01-31 加 1 个月得到 2024-02-29。
     */
    public static Date addMonth(Date date, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // Calendar.add clamps the day only when it exceeds the target month's length; a day that
        // fits is kept, so 2024-02-29 plus one month gives 2024-03-29.
        calendar.add(Calendar.MONTH, months);
        return calendar.getTime();
    }

    /**
     * 日期取到天: 为是时取当天的开始(0点), 为否时取当天的最后一毫秒。
     */
    public static Date getDateFormat(Date date, boolean dayBegin) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        // The end of day is reached by stepping to the next midnight and back one millisecond,
        // e.g. 2024-03-10 15:30 becomes 2024-03-10 23:59:59.999.
        if (!dayBegin) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            calendar.add(Calendar.MILLISECOND, -1);
        }
        return calendar.getTime();
    }

    /**
     * 两个日期之间相差的天数(结束日减开始日), 如 2024-01-01 到 2025-01-01 为 366 天。
     */
    public static int getDiffDays(Date start, Date end) {
        // Both instants become local dates first, so the time of day is ignored; the result is
        // negative when end is before start.
        ZoneId zone = ZoneId.systemDefault();
        return (int) ChronoUnit.DAYS.between(start.toInstant().atZone(zone).toLocalDate(),
                end.toInstant().atZone(zone).toLocalDate());
    }
}
