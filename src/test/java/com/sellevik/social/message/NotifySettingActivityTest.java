/*
 * Drives the notification settings screen end to end: it signs in, reaches NotifySettingActivity
 * by tapping the notify row in SettingActivity and reuses that intent, toggles the switch twice,
 * and checks the quiet hours held by IMServer after each toggle. A second activity is built after
 * the first toggle so it starts from the stored quiet hours, which decides whether its switch
 * shows on or off. It then checks that the banner row opens the system app details page for this
 * package.
 */
package com.sellevik.social.message;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import com.sellevik.social.R;
import com.sellevik.social.me.SettingActivity;
import io.rong.imlib.IMServer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotifySettingActivityTest extends ImTest {

  @Test
  public void quietHoursAreSetAndReadBack() {
    signIn(user("13800050051", "Me"), true);
    SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
    settings.findViewById(R.id.tv_notify).performClick();
    Intent intent = shadowOf(settings).getNextStartedActivity();

    NotifySettingActivity notify = Robolectric.buildActivity(NotifySettingActivity.class, intent).setup().get();
    await(() -> true);
    // No quiet hours: the switch shows on, and a tap mutes the whole day.
    notify.findViewById(R.id.switch_notify).performClick();
    await(() -> IMServer.getQuietHours() != null);
    // 1439 is one day in minutes less one (24 × 60 − 1), so a span starting at 00:00:00 covers the
    // whole day.
    assertArrayEquals(new Object[]{"00:00:00", 1439}, IMServer.getQuietHours());
    // Reopened, the switch shows off: a tap removes the quiet hours.
    NotifySettingActivity again = Robolectric.buildActivity(NotifySettingActivity.class, intent).setup().get();
    await(() -> true);
    again.findViewById(R.id.switch_notify).performClick();
    await(() -> IMServer.getQuietHours() == null);

    again.findViewById(R.id.tv_banner).performClick();
    Intent banner = shadowOf(again).getNextStartedActivity();
    assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", banner.getAction());
    // The data is a package: URI naming this app, so the settings page opens on this app's own
    // details.
    assertEquals("package:" + app.getPackageName(), banner.getDataString());
  }
}
