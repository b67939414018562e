package com.cylefen.meiti.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化
 */
public class DateUtils {

    /**
     * 年月日时分秒，如 2018-03-01 08:30:00
     */
    public static SimpleDateFormat dfFull = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    /**
     * 年月日，如 2018-03-01
     */
    public static String showYYYYMMDD(Date date) {
        if (date == null) {
            return "";
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(date);
    }
}
