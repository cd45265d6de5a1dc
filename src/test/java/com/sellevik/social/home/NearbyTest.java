/*
 * Drives the Nearby page, home tab 1, against the test server. Users with an uploaded location are
 * listed nearest first, 20 per page. Scrolling to the end loads the next page, a pull goes back to
 * the first page, and a tap opens the user detail screen. With no saved location, no distance is
 * shown. Detaching the view while a page is pending, and a refresh that finds nobody, must both
 * leave the list consistent.
 */
package com.sellevik.social.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.sellevik.social.BackendTest;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.UploadLocationReq;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.UserDetailActivity;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NearbyTest extends HomeTestBase {

  @Test
  public void nearbyUsersComeNearestFirstAndPage() {
    // This user is far from every other point, so once the 20 Shanghai users are loaded it is the
    // last row, index 21 of 22.
    user("13900000010", "最远", 39.90, 116.40);
    // Twenty accounts upload the same Shanghai point. With the two named users listed, that makes
    // 22 rows, so the first page of 20 is full and a second page is needed.
    for (int i = 11; i <= 30; i++) {
      login("139000000" + i);
      sync("user/manager/uploadUserLocation", new UploadLocationReq(31.23, 121.47, "上海市"));
    }
    login("13900000032"); // no location uploaded: not listed
    user("13900000033", "最近", 30.28, 120.16);
    // Distances are measured from this point. 最近 at 30.28,120.16 is 0.01° north and 0.01° east,
    // about 1.11 km and 0.96 km, giving √(1.24+0.92) ≈ 1.47 km. This user is not among the 22
    // listed.
    user("13900000034", "我", 30.27, 120.15);
    MainActivity main = openMain();
    View page = homeTab(main, 1);
    RecyclerView rv = list(page, R.id.recycler_view, 20);
    assertEquals("最近", ((TextView) row(rv, 0, R.id.tv_username)).getText().toString());
    assertEquals("1.47km", ((TextView) row(rv, 0, R.id.tv_distance)).getText().toString());
    // Scrolling far past the end asks for page 2, which adds the remaining 2 rows.
    rv.scrollBy(0, 100000);
    await(() -> rv.getAdapter().getItemCount() == 22);
    assertEquals("最远", ((TextView) row(rv, 21, R.id.tv_username)).getText().toString());
    // A pull refresh reloads from page 1, so the count drops from 22 back to 20.
    pull(page.findViewById(R.id.swipeRefreshLayout));
    await(() -> rv.getAdapter().getItemCount() == 20);
    // Passing 0 as the id returns the whole row. Tapping the nearest user must start the detail
    // screen with that user's server id.
    row(rv, 0, 0).performClick();
    assertEquals(server.userByPhone("13900000033").userId,
        shadowOf(main).getNextStartedActivity().getStringExtra(UserDetailActivity.TARGET_ID));
    LoginManager.saveLocationInfo(""); // location refused: 0,0 is sent, no distance shown
    pull(page.findViewById(R.id.swipeRefreshLayout));
    await(() -> rv.getAdapter().getItemCount() == 20 && row(rv, 0, R.id.tv_distance).getVisibility() == View.GONE);

    // The view goes while page 2 loads: the late reply is dropped, and the next view starts from page 1.
    rv.scrollBy(0, 100000);
    // "main_tab_0" is the home tab fragment, and "f1" is the tag of its child at pager position 1,
    // the Nearby page.
    Fragment near = main.getSupportFragmentManager().findFragmentByTag("main_tab_0").getChildFragmentManager().findFragmentByTag("f1");
    near.getParentFragmentManager().beginTransaction().detach(near).commitNow();
    // Waits until the page 2 request has answered while the fragment has no view.
    await(BackendTest::netIdle);
    near.getParentFragmentManager().beginTransaction().attach(near).commitNow();
    RecyclerView again = list(near.requireView(), R.id.recycler_view, 20);

    // A refresh that finds nobody empties the list; scrolling it binds no row it no longer has.
    server.route("user/manager/getNearbyUsersByPage", true, c -> Map.of("total", 0, "records", List.of()));
    SwipeRefreshLayout srl = near.requireView().findViewById(R.id.swipeRefreshLayout);
    pull(srl);
    // Waits for the refresh to end rather than for a count, since the expected count here is zero.
    await(() -> !srl.isRefreshing());
    again.scrollBy(0, 2000);
    // No child views after the scroll means nothing was bound for positions that the emptied list
    // no longer holds.
    assertEquals(0, again.getChildCount());
  }
}
