/*
 * Fixes the labels TimeUtils gives to times measured against the clock at run time: relative ages
 * in minutes, hours and days, calendar-day labels for dates, and conversation times by day.
 * Expected values are computed from System.currentTimeMillis and Calendar at run time rather than
 * written as fixed dates. Text dates use yyyy-MM-dd HH:mm:ss, blank padding is trimmed, and null
 * or unreadable text gives the oldest label.
 */
package com.sellevik.social.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;

public class TimeUtilsTest {
  private static final long MINUTE = 60_000L, HOUR = 60 * MINUTE, DAY = 24 * HOUR;

  @Test
  public void relativeTimeSteps() {
    long now = System.currentTimeMillis();
    assertEquals("刚刚", TimeUtils.formatRelativeTime(now - 30_000));
    // A time in the future is shown as just now.
    assertEquals("刚刚", TimeUtils.formatRelativeTime(now + HOUR));
    // The extra second keeps the age past the 5-minute mark despite the time between taking now
    // and making the call.
    assertEquals("5分钟前", TimeUtils.formatRelativeTime(now - 5 * MINUTE - 1000));
    assertEquals("3小时前", TimeUtils.formatRelativeTime(now - 3 * HOUR - 1000));
    assertEquals("2天以前", TimeUtils.formatRelativeTime(now - 2 * DAY - 1000));
    // At 30 days the label is the fixed 30天之前, the same text unreadable input gives below.
    assertEquals("30天之前", TimeUtils.formatRelativeTime(now - 30 * DAY));
  }

  @Test
  public void relativeTimeOfText() {
    String twoHoursAgo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA)
        .format(new Date(System.currentTimeMillis() - 2 * HOUR - MINUTE));
    // The spaces around the text are trimmed before parsing; the extra minute keeps the age past
    // two hours.
    assertEquals("2小时前", TimeUtils.formatRelativeTime(" " + twoHoursAgo + " "));
    assertEquals("30天之前", TimeUtils.formatRelativeTime("not a date"));
    assertEquals("30天之前", TimeUtils.formatRelativeTime((String) null));
  }

  @Test
  public void dateLabelsFollowCalendarDays() {
    SimpleDateFormat text = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
    Calendar c = Calendar.getInstance();
    // Midnight today, the earliest moment still labelled today.
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    assertEquals("今天", TimeUtils.formatDate(text.format(c.getTime())));
    c.add(Calendar.SECOND, -1); // 23:59:59 yesterday
    assertEquals("昨天", TimeUtils.formatDate(text.format(c.getTime())));
    c.add(Calendar.DAY_OF_MONTH, -1); // 23:59:59 the day before
    // Older dates drop the year only within the current year, and month and day carry no leading
    // zero, so 5 March reads 3-5.
    String older = c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR)
        ? (c.get(Calendar.MONTH) + 1) + "-" + c.get(Calendar.DAY_OF_MONTH)
        : new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(c.getTime());
    assertEquals(older, TimeUtils.formatDate(text.format(c.getTime())));
  }

  @Test
  public void conversationTimeByDay() {
    long now = System.currentTimeMillis();
    String hm = new SimpleDateFormat("HH:mm", Locale.CHINA).format(new Date(now));
    assertEquals(hm, TimeUtils.formatConversationTime(now));
    // Exactly one day back gives 昨天 followed by the same clock time.
    assertEquals("昨天 " + hm, TimeUtils.formatConversationTime(now - DAY));
    String weekday = TimeUtils.formatConversationTime(now - 3 * DAY);
    assertTrue(weekday, weekday.matches("周[日一二三四五六] " + hm));
    // 400 days back is more than any year's length, so it always falls in an earlier year and gets
    // the full date and time.
    assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(now - 400 * DAY)),
        TimeUtils.formatConversationTime(now - 400 * DAY));
  }
}
