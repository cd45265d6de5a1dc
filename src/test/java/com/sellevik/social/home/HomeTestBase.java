package com.sellevik.social.home;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.sellevik.social.BackendTest;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.PostMomentReq;
import com.sellevik.social.entity.req.UploadLocationReq;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.constant.SPKey;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.manager.SPManager;
import org.robolectric.RuntimeEnvironment;
import com.sellevik.social.net.OkHttpManager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the home-tab tests: users and moments made through the stand-in's endpoints, screens opened. */
public abstract class HomeTestBase extends BackendTest {
  protected static final String API = "https://api.example/homeboard/";

  /** Logs phone in (making the account) with a nickname and, when lat/lon given, an uploaded location. */
  protected MyUserInfo user(String phone, String nick, double... latLon) {
    login(phone);
    server.userByPhone(phone).nickName = nick;
    if (latLon.length == 2) {
      sync("user/manager/uploadUserLocation", new UploadLocationReq(latLon[0], latLon[1], "杭州市"));
    }
    return login(phone);
  }

  /** Posts a moment as the logged-in user; media is the jsonUrl list ("" for none). */
  protected void moment(String text, String media) {
    sync("myCircle/manager/circlePublish",
        new PostMomentReq(LoginManager.getUserInfo().userId, "", text, media, 30.27, 120.15, "杭州市", 0));
  }

  protected static String image(String url) {
    return "[{\"url\":\"" + url + "\",\"sort\":0,\"type\":1,\"width\":300,\"height\":400}]";
  }

  protected static Object sync(String path, Object req) {
    OkHttpManager.ApiResult<Object> r = OkHttpManager.getInstance().postJsonSync(API + path, req, Object.class);
    if (!r.isSuccess()) {
      throw new AssertionError(path + ": " + r.getError().getMessage());
    }
    return r.getData();
  }

  /** Opens MainActivity (home tab) with the stored location "lat,lon,city" (location permission refused before). */
  protected MainActivity openMain() {
    LoginManager.saveLocationInfo("30.27,120.15,杭州市");
    SPManager.getInstance(RuntimeEnvironment.getApplication()).putBoolean(SPKey.REFUSE_LOCATION_PERMISSION, true);
    return Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /** Selects home tab i (0 moments, 1 nearby, 2 recommended) and returns that page's view. */
  protected static View homeTab(MainActivity main, int i) {
    ((com.google.android.material.tabs.TabLayout) main.findViewById(R.id.home_top_tab)).getTabAt(i).select();
    return page(main.getSupportFragmentManager().findFragmentByTag("main_tab_0").getChildFragmentManager(), "f" + i);
  }

  /** The view of fragment tag in fm, once the pager has made it. */
  protected static View page(androidx.fragment.app.FragmentManager fm, String tag) {
    await(() -> fm.findFragmentByTag(tag) != null && fm.findFragmentByTag(tag).getView() != null);
    return fm.findFragmentByTag(tag).getView();
  }

  protected static <T extends Activity> T next(Activity from, Class<T> cls) {
    Intent intent = shadowOf(from).getNextStartedActivity();
    assertNotNull("nothing started", intent);
    org.junit.Assert.assertEquals(cls.getName(), intent.getComponent().getClassName());
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  protected static RecyclerView list(Activity a, int id, int count) {
    return list(a.getWindow().getDecorView(), id, count);
  }

  protected static RecyclerView list(View v, int id, int count) {
    RecyclerView rv = v.findViewById(id);
    await(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == count);
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    rv.layout(0, 0, 1080, 800);
    return rv;
  }

  protected static View row(RecyclerView rv, int pos, int id) {
    rv.scrollToPosition(pos);
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    rv.layout(0, 0, 1080, 800);
    View item = rv.findViewHolderForAdapterPosition(pos).itemView;
    return id == 0 ? item : item.findViewById(id);
  }

  /** What a finished pull-to-refresh does: spinner on, then the layout's refresh listener. */
  protected static void pull(androidx.swiperefreshlayout.widget.SwipeRefreshLayout srl) {
    srl.setRefreshing(true);
    try {
      java.lang.reflect.Field f = androidx.swiperefreshlayout.widget.SwipeRefreshLayout.class.getDeclaredField("mListener");
      f.setAccessible(true);
      ((androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener) f.get(srl)).onRefresh();
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** A private field's value (e.g. the view of a popup the test cannot reach otherwise). */
  protected static Object field(Object o, String name) {
    try {
      java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
      f.setAccessible(true);
      return f.get(o);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  protected static String toast() {
    shadowOf(android.os.Looper.getMainLooper()).idle();
    return ShadowToast.getTextOfLatestToast();
  }
}
