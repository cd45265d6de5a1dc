/*
 * Checks two static IDCardUtils helpers and the accept-or-reject answers of DecimalInputFilter
 * under Robolectric. The filter cases go through a helper that appends typed text after the
 * current field content, so each assertion reads as a before-and-typed pair.
 */
package com.sellevik.social.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.SpannedString;
import com.sellevik.social.utils.DecimalInputFilter;
import com.sellevik.social.utils.IDCardUtils;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsRulesTest {

  @Test
  public void idCardValidity() {
    // Both accepted lengths appear: eighteen characters ending in X, and fifteen digits. The
    // rejects cover null, sixteen characters, a letter inside, a final Y, and an X in the
    // fifteen-character form.
    assertTrue(IDCardUtils.isIDCardValid("11010119900307123X"));
    assertTrue(IDCardUtils.isIDCardValid("110101900307123"));
    assertFalse(IDCardUtils.isIDCardValid(null));
    assertFalse(IDCardUtils.isIDCardValid("1101011990030712"));
    assertFalse(IDCardUtils.isIDCardValid("1101011990030712A4"));
    assertFalse(IDCardUtils.isIDCardValid("11010119900307123Y"));
    assertFalse(IDCardUtils.isIDCardValid("11010190030712X"));
  }

  @Test
  public void idCardOver18ReadsBirthDateOfBothLengths() {
    Calendar c = Calendar.getInstance();
    // Calendar months are zero-based, hence the +1. today18 is today's month and day eighteen
    // years back, the last birth date that still counts as over 18.
    String today18 = String.format("%04d%02d%02d", c.get(Calendar.YEAR) - 18, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    // Adding the day before formatting lets Calendar roll over month and year ends, so tomorrow18
    // names the day after today18.
    c.add(Calendar.DAY_OF_MONTH, 1);
    String tomorrow18 = String.format("%04d%02d%02d", c.get(Calendar.YEAR) - 18, c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    assertTrue(IDCardUtils.isOver18("110101" + today18 + "1234"));
    assertFalse(IDCardUtils.isOver18("110101" + tomorrow18 + "1234"));
    assertTrue(IDCardUtils.isOver18("110101900307123"));
    assertFalse(IDCardUtils.isOver18("110101199002301234")); // no such date
  }

  private static CharSequence type(DecimalInputFilter f, String before, String typed) {
    // Inserts typed at the end of before, with dstart and dend both at its length. A null result
    // means the filter accepts the text, and an empty string means it drops it.
    return f.filter(typed, 0, typed.length(), new SpannedString(before), before.length(), before.length());
  }

  @Test
  public void decimalInputFilter() {
    // The limits are two decimals and a maximum of 100. So 99.99 is accepted, while 1.234 and
    // 100.01 are dropped, as are a leading zero before a digit, a second point and a letter.
    DecimalInputFilter f = new DecimalInputFilter(2, 100);
    assertNull(type(f, "", "."));
    assertNull(type(f, "0", ".5"));
    assertNull(type(f, "12", "."));
    assertNull(type(f, "99.9", "9"));
    assertEquals("", type(f, "0", "5"));
    assertEquals("", type(f, "1.23", "4"));
    assertEquals("", type(f, "1.2", "."));
    assertEquals("", type(f, "100", ".01"));
    assertEquals("", type(f, "1", "a"));
    assertNull(type(new DecimalInputFilter(1), "123456789", "0"));
    // dstart 0 and dend 3 cover the whole field, so the filter has to judge "2.25" alone, not
    // "1.52.25".
    assertNull(f.filter("2.25", 0, 4, new SpannedString("1.5"), 0, 3)); // all of "1.5" replaced
  }
}
