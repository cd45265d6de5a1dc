package com.sellevik.social.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {

    private static final String DATE_PARSE_PATTERN = "yyyy-MM-dd HH:mm:ss";
    /**
     * Shared by formatRelativeTime(String) only; stringToDate builds its own formatter with the
     * same pattern. Text is read in the device's default time zone.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat(DATE_PARSE_PATTERN, Locale.CHINA);

    /**
     * Formats a relative time string from a date string.
     * <p>The input date string must match the pattern: {@value DATE_PARSE_PATTERN}.</p>
     *
     * @param dateString The date string to format.
     * @return The formatted relative time string, or "30天之前" if the string is empty or cannot be parsed.
     */
    public static String formatRelativeTime(String dateString) {
        // A null or blank date gives the same text as the 30-day cap, so callers cannot tell a
        // missing date from an old one.
        if (dateString == null || dateString.trim().isEmpty()) {
            return "30天之前";
        }

        long time;
        try {
            // The text is trimmed first, so surrounding spaces do not make the parse fail.
            time = sdf.parse(dateString.trim()).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
            return "30天之前";
        }
        return formatRelativeTime(time);
    }

    /**
     * Calculates and formats a human-readable relative time string between a given
     * past timestamp and the current system time.
     * <p>
     * This method returns strings such as:
     * <ul>
     * <li>"Just now" (less than 1 minute ago, or in the future)</li>
     * <li>"X minutes ago" (less than 1 hour ago)</li>
     * <li>"X hours ago" (less than 1 day ago)</li>
     * <li>"X days ago" (less than 30 days ago)</li>
     * <li>"30 days ago" (30 days or older, used as a cap)</li>
     * </ul>
     * </p>
     *
     * @param pastTime The Unix timestamp in milliseconds representing the past event time.
     * @return The formatted relative time string.
     */
    public static String formatRelativeTime(long pastTime) {
        // Difference between current system time and past time, converted to seconds
        long delta = (System.currentTimeMillis() - pastTime) / 1000;

        // A timestamp later than now gives a negative delta and is shown the same as one under a
        // minute old.
        if (delta < 0L) {
            return "刚刚";
        }

        if (delta < 3600) {
            // Less than 1 hour
            long minutes = delta / 60;
            // Integer division truncates, so 59 seconds gives 0 minutes and shows 刚刚, and 3599
            // seconds shows 59分钟前.
            return minutes == 0 ? "刚刚" : minutes + "分钟前";

        } else if (delta < 86400) {
            // Less than 1 day
            long hours = delta / 3600;
            // Truncated as well, so 86399 seconds gives 23小时前.
            return hours + "小时前";

        } else if (delta < 2592000) {
            // Less than 30 days (30 * 24 * 3600 seconds)
            long days = delta / 86400;
            // 2592000 is 30 * 86400, so this branch only yields 1 to 29 days. For example, 2591999
            // seconds gives 29天以前. The suffix differs from the 30天之前 cap text.
            return days + "天以前";

        } else {
            // 30 days or older
            return "30天之前";
        }
    }

    /**
     * Formats a date string as "今天", "昨天", a month-day string within the current year,
     * or a full date otherwise.
     * <p>The input date string must match the pattern: {@value DATE_PARSE_PATTERN}.</p>
     *
     * @param dateString The date string to format (e.g., "2023-10-25 14:30:00").
     * @return The formatted date string, or the original string if parsing fails.
     */
    public static String formatDate(String dateString) {
        Date inputDate = stringToDate(dateString);
        if (inputDate == null) {
            // Unparseable text comes back unchanged, and null comes back as null.
            return dateString; // Return original string if parsing fails
        }

        Calendar inputCalendar = Calendar.getInstance();
        inputCalendar.setTime(inputDate);

        // Read at each call, so a process that stays alive past midnight sees the new day
        Calendar currentCalendar = Calendar.getInstance();

        // Compared by calendar date, not elapsed time, so 23:00 yesterday is "昨天" at 08:00 today.
        Calendar yesterdayCalendar = (Calendar) currentCalendar.clone();
        yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);

        // --- Formatting Logic ---

        // 1. Full day comparison (Today, Yesterday)
        if (isSameDay(inputCalendar, currentCalendar)) {
            return "今天";
        }
        if (isSameDay(inputCalendar, yesterdayCalendar)) {
            return "昨天";
        }

        // 2. Same year: month-day
        if (inputCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
            // No zero padding, so 5 March gives "3-5".
            int dayOfMonth = inputCalendar.get(Calendar.DAY_OF_MONTH);
            // Calendar.MONTH is zero-based
            return (inputCalendar.get(Calendar.MONTH) + 1) + "-" + dayOfMonth;
        }

        // 3. Different year: full date
        SimpleDateFormat fixedSdf = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
        return fixedSdf.format(inputDate);
    }

    /**
     * Formats a timestamp into a relative time string suitable for chat conversation previews.
     *
     * @param timestamp The Unix timestamp in milliseconds.
     * @return The formatted time string.
     */
    public static String formatConversationTime(long timestamp) {
        Date messageDate = new Date(timestamp);

        Calendar messageCalendar = Calendar.getInstance();
        messageCalendar.setTime(messageDate);

        Calendar currentCalendar = Calendar.getInstance();
        // Cloned so moving back a day leaves currentCalendar at now. Adding -1 to DAY_OF_YEAR
        // rolls over month and year ends, so 1 January becomes 31 December of the year before.
        Calendar yesterdayCalendar = (Calendar) currentCalendar.clone();
        yesterdayCalendar.add(Calendar.DAY_OF_YEAR, -1);

        // --- Formatting Logic ---

        // 1. Today: Show only time (HH:mm)
        if (isSameDay(messageCalendar, currentCalendar)) {
            SimpleDateFormat todayFormatter = new SimpleDateFormat("HH:mm", Locale.CHINA);
            return todayFormatter.format(messageDate);
        }

        // 2. Yesterday: Show "昨天" + time (HH:mm)
        if (isSameDay(messageCalendar, yesterdayCalendar)) {
            SimpleDateFormat yesterdayFormatter = new SimpleDateFormat("HH:mm", Locale.CHINA);
            return "昨天 " + yesterdayFormatter.format(messageDate);
        }

        // 3. Within the last week: Day of the week + time
        long diffInDays = (currentCalendar.getTimeInMillis() - messageCalendar.getTimeInMillis()) / (24 * 60 * 60 * 1000);
        // Today and yesterday have already returned by this point. The product 24*60*60*1000 is
        // 86400000 and fits in an int. A future timestamp gives 0 or less and falls through to the
        // date formats.
        if (diffInDays > 0 && diffInDays <= 6) {
            String[] weekDays = {"周日", "周一", "周二", "周三", "周四", "周五", "周六"};
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, which matches the array
            // starting at 周日.
            int dayOfWeek = messageCalendar.get(Calendar.DAY_OF_WEEK) - 1; // Converts 1-7 to 0-6 index
            SimpleDateFormat weekFormatter = new SimpleDateFormat("HH:mm", Locale.CHINA);
            return weekDays[dayOfWeek] + " " + weekFormatter.format(messageDate);
        }

        // 4. Older than a week or cross-year: Show date (MM-dd or yyyy-MM-dd)
        if (messageCalendar.get(Calendar.YEAR) == currentCalendar.get(Calendar.YEAR)) {
            // Cross-month/this-year format: 10-25 14:30
            SimpleDateFormat crossMonthFormatter = new SimpleDateFormat("MM-dd HH:mm", Locale.CHINA);
            return crossMonthFormatter.format(messageDate);
        } else {
            // Cross-year format: 2024-10-25 14:30
            SimpleDateFormat crossYearFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA);
            return crossYearFormatter.format(messageDate);
        }
    }

    /**
     * Checks if two Calendar objects represent the same year, month, and day.
     *
     * @param cal1 The first Calendar object.
     * @param cal2 The second Calendar object.
     * @return true if it is the same day, false otherwise.
     */
    private static boolean isSameDay(Calendar cal1, Calendar cal2) {
        // Fields are read in each Calendar's own time zone.
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Checks if two Date strings represent the same day (Year, Month, Day).
     *
     * @param dateStr1 The first date string.
     * @param dateStr2 The second date string.
     * @return true if they are on the same day, false otherwise.
     */
    public static boolean isSameDay(String dateStr1, String dateStr2) {
        // Null, blank or unparseable input on either side gives false rather than an exception.
        if (dateStr1 == null || dateStr2 == null) {
            return false;
        }

        Date date1 = stringToDate(dateStr1);
        Date date2 = stringToDate(dateStr2);

        if (date1 == null || date2 == null) {
            return false;
        }

        Calendar cal1 = Calendar.getInstance();
        Calendar cal2 = Calendar.getInstance();

        cal1.setTime(date1);
        cal2.setTime(date2);

        // Compare year, month, and day of the month
        return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.MONTH) == cal2.get(Calendar.MONTH) &&
                cal1.get(Calendar.DAY_OF_MONTH) == cal2.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Parses a standard "yyyy-MM-dd HH:mm:ss" formatted string into a Date object.
     *
     * @param str The date string to parse.
     * @return The parsed Date object, or null if the string is empty or parsing fails.
     */
    private static Date stringToDate(String str) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }

        // A fresh formatter per call. Unlike formatRelativeTime, the text is not trimmed before
        // parsing.
        SimpleDateFormat format = new SimpleDateFormat(DATE_PARSE_PATTERN, Locale.CHINA);

        Date date = null;

        try {
            date = format.parse(str);
        } catch (ParseException e) {
            // The trace is only printed; callers see the failure as null.
            e.printStackTrace();
            // Returning null indicates failure.
        }
        return date;
    }


}
