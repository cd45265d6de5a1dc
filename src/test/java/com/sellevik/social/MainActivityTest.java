package com.sellevik.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import backend.User;
import com.sellevik.social.home.HomeTestBase;
import com.sellevik.social.manager.LoginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends HomeTestBase {

  @Test
  public void locationIsLookedUpStoredAndUploaded() {
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(31.23);
    here.setLongitude(121.47);
    shadowOf((LocationManager) app.getSystemService(LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
    user("13900000001", "甲");
    Robolectric.buildActivity(MainActivity.class).setup();
    await(() -> LoginManager.getLocationInfo().endsWith("上海市"));
    assertEquals("31.23,121.47,上海市", LoginManager.getLocationInfo());
    User u = server.userByPhone("13900000001");
    await(() -> "上海市".equals(u.city));
  }

  private static final String LOCATION_SERVICE = android.content.Context.LOCATION_SERVICE;
}
