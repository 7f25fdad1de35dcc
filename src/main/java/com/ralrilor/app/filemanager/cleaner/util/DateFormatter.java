package com.ralrilor.app.filemanager.cleaner.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateFormatter {

    /**
     * 返回  2017/11/15 5:10PM 格式的日期字符串
     *
     * @param time s为单位的时间戳
     * @return String
     */
    public static String formatTimestamp(long time) {
        String ret = "";
        // A zero timestamp means no time and gives an empty string.
        if (time == 0) {
            return ret;
        }
        // A fresh formatter per call avoids sharing SimpleDateFormat, which is not thread-safe.
        // The marker and numbers follow the default locale.
        SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d ah:mm");
        // Seconds to milliseconds, e.g. 1510736400 becomes 1510736400000.
        ret = format.format(new Date(time * 1000));
        return ret;
    }

    /**
     * 返回  2017/11/15 5:10PM 格式的日期字符串
     *
     * @param date Date
     * @return String
     */
    public static String formatDate(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/M/d ah:mm");
        return format.format(date);
    }

    /**
     * 返回  2017.09.15 格式的日期字符串
     *
     * @param time s为单位的时间戳
     * @return String
     */
    public static String formatDay(long time) {
        String ret = "";
        // Zero gives an empty string, as in formatTimestamp.
        if (time == 0) {
            return ret;
        }
        String pattern = "yyyy.MM.dd";
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        ret = format.format(new Date(time * 1000));
        return ret;
    }

    /**
     * 返回  2018年5月3日 11:10 格式的日期字符串
     *
     * @param date Date
     * @return String
     */
    public static String formatDateChinese(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy年M月d日 ah:mm");
        return format.format(date);
    }

    /**
     * 返回保存天数
     *
     * @param start s为单位的时间戳
     * @return int
     */
    public static int daysLeft(long start) {
        // Thirty-day window. Elapsed whole days are truncated, then one more is taken off.
        // Example: 2.5 days elapsed gives 30 - 2 - 1 = 27, and 0 elapsed gives 29. The result goes
        // negative after 30 days.
        long save = 30;
        //long"判定"时间戳为s
        save -= (System.currentTimeMillis() - start * 1000) / (24 * 3600 * 1000);
        return (int) (save - 1);
    }

}
