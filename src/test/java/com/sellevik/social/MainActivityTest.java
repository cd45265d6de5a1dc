/*
 * Robolectric tests of MainActivity against the local backend. They cover the location lookup and
 * upload, a stored permission refusal being honoured, tab switching, and the unread badge fed by
 * IMServer. Accounts come from HomeTestBase.user. Each check waits with await, because replies
 * arrive on OkHttp threads.
 */
package com.sellevik.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;
import backend.User;
import com.google.android.material.tabs.TabLayout;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.constant.SPKey;
import com.sellevik.social.home.HomeTestBase;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.manager.SPManager;
import io.rong.imlib.IMServer;
import io.rong.message.TextMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HomeTestBase {

  private static Application app() {
    return RuntimeEnvironment.getApplication();
  }

  /**
   * Grants fine location and plants a GPS last-known fix, so MainActivity finds a position without
   * a real provider.
   */
  private static void at(double lat, double lon) {
    shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(lat);
    here.setLongitude(lon);
    shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
        .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
  }

  @Test
  public void locationIsLookedUpStoredAndUploaded() {
    at(31.23, 121.47);
    user("13900000001", "甲");
    Robolectric.buildActivity(MainActivity.class).setup();
    // Waits until the city ends the stored value; the next line checks the full "lat,lon,city"
    // form, 31.23,121.47,上海市.
    await(() -> LoginManager.getLocationInfo().endsWith("上海市"));
    assertEquals("31.23,121.47,上海市", LoginManager.getLocationInfo());
    User u = server.userByPhone("13900000001");
    // The upload is a separate request, so the server's user record is polled. A kmTo of 0 within
    // 1e-6 shows the exact coordinates reached the server.
    await(() -> "上海市".equals(u.city));
    assertEquals(0, u.kmTo(31.23, 121.47), 1e-6);
  }

  @Test
  public void aRefusedPermissionIsNotAskedAgain() {
    at(31.23, 121.47);
    user("13900000001", "甲");
    SPManager.getInstance(app()).putBoolean(SPKey.REFUSE_LOCATION_PERMISSION, true);
    Robolectric.buildActivity(MainActivity.class).setup();
    sync("user/manager/getUserInfo", null); // a round trip after the screen opened
    // An empty stored location and a null server city show that the refusal flag stopped both the
    // lookup and the upload.
    assertEquals("", LoginManager.getLocationInfo());
    assertEquals(null, server.userByPhone("13900000001").city);
  }

  @Test
  public void tabsSwitchAndTheHomeStateFollows() {
    user("13900000001", "甲");
    MainActivity main = openMain();
    assertTrue(main.isHome());
    ((TabLayout) main.findViewById(R.id.home_top_tab)).getTabAt(2).select();
    // Selecting the third top tab turns the home label white (0xFFFFFFFF), which shows the switch
    // has taken effect.
    await(() -> ((TextView) main.findViewById(R.id.tv_main_home)).getCurrentTextColor() == 0xFFFFFFFF);
    main.findViewById(R.id.tv_main_me).performClick();
    assertFalse(main.isHome());
    // The home fragment under tag main_tab_0 is hidden rather than removed while the me tab shows,
    // so returning to it keeps its state.
    assertTrue(main.getSupportFragmentManager().findFragmentByTag("main_tab_0").isHidden());
    main.findViewById(R.id.tv_main_home).performClick();
    assertTrue(main.isHome());
  }

  @Test
  public void unreadBadgeCountsReceivedMessages() {
    user("13900000001", "甲");
    server.userByPhone("13900000001").headImg = "http://127.0.0.1/upload/h.jpg"; // as after SetUserInfoActivity
    String me = login("13900000001").userId;
    MyApplication.initConfig(); // consent given: IM connects for the logged-in user
    // The IM connection is made asynchronously, so messages are only delivered once IMServer
    // reports this user as connected.
    await(() -> me.equals(IMServer.connectedUser()));
    MainActivity main = openMain();
    TextView badge = main.findViewById(R.id.tv_main_unread);
    assertEquals(View.GONE, badge.getVisibility());
    IMServer.deliver("100999", me, TextMessage.obtain("你好"));
    IMServer.deliver("100999", me, TextMessage.obtain("在吗"));
    // Two messages from one sender count as 2. The badge stayed GONE while the count was zero and
    // is now visible.
    await(() -> "2".equals(badge.getText().toString()));
    assertEquals(View.VISIBLE, badge.getVisibility());
    IMServer.disconnect(true); // the IM stand-in is static: leave no session to later tests
  }
}
