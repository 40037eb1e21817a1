package com.velrorio.yicfjmmy.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化和解析
 */
public class DateUtil {

    /** 日期 */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";
    /** 日期和时间(到分钟) */
    public static final String TIMESTAMP_MINUTE = "yyyy-MM-dd HH:mm";
    /** 时间 */
    public static final String TIMESTAMP_HOUR_MINUTE = "HH:mm";
    /** 中文日期 */
    public static final String CHINA_PATTERN = "yyyy年MM月dd日";
    /** 中文月日 */
    public static final String CHINA_MONTH_DAY_PATTERN = "MM月dd日";
    /** 中文月日和时间 */
    public static final String CHINA_MONTH_DAY_HOUR_MINUTE = "MM月dd日 HH:mm";

    public static String formatDateByFormat(Date date, String format) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat(format, Locale.getDefault()).format(date);
    }

    /**
     * @return the date, or null when the text does not match the pattern
     */
    public static Date parseDate(String dateStr, String pattern) {
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 周岁: full years from the birthday to today, never below 0.
     */
    public static int getAge(Date birthday) {
        Calendar now = Calendar.getInstance();
        Calendar birth = Calendar.getInstance();
        birth.setTime(birthday);
        int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
        if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
                || (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
                && now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
            age--;
        }
        return age < 0 ? 0 : age;
    }

    /**
     * Formats epoch milliseconds for lists and chat rows. Style 3 is relative to today: "HH:mm"
     * today, "昨天 HH:mm" yesterday, "MM-dd HH:mm" earlier this year, and the full date with time
     * before that. Any other style gives TIMESTAMP_MINUTE.
     */
    public static String getDateString(long time, int style) {
        Date date = new Date(time);
        if (style != 3) {
            return formatDateByFormat(date, TIMESTAMP_MINUTE);
        }
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long startOfToday = today.getTimeInMillis();
        Calendar target = Calendar.getInstance();
        target.setTime(date);
        if (time >= startOfToday) {
            return formatDateByFormat(date, TIMESTAMP_HOUR_MINUTE);
        } else if (time >= startOfToday - 24L * 60 * 60 * 1000) {
            return "昨天 " + formatDateByFormat(date, TIMESTAMP_HOUR_MINUTE);
        } else if (target.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            return formatDateByFormat(date, "MM-dd HH:mm");
        }
        return formatDateByFormat(date, TIMESTAMP_MINUTE);
    }
}
