package com.sellevik.social.me;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.sellevik.social.BackendTest;
import com.sellevik.social.entity.req.FansReq;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.net.OkHttpManager;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Helpers of the Me tab's tests: posts as the stored session, views, rows, toasts, next screens. */
abstract class MeTest extends BackendTest {
  static final String API = "https://api.example/homeboard/";

  /** A user that has logged in once and set a nickname and avatar; the session stays with whoever logs in last. */
  String user(String phone, String name) {
    String id = login(phone).userId;
    server.userByPhone(phone).nickName = name;
    server.userByPhone(phone).headImg = server.url() + "/upload/" + id + ".png";
    return id;
  }

  static OkHttpManager.ApiResult<Object> post(String path, Object body) {
    return OkHttpManager.getInstance().postJsonSync(API + path, body, Object.class);
  }

  static void follow(String targetId) {
    post("follow/relationships/doFollow", new FansReq(LoginManager.getUserInfo().userId, targetId));
  }

  static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  static void click(Activity a, int id) {
    a.findViewById(id).performClick();
  }

  /** Row i of the list, after it has been laid out. */
  static View row(RecyclerView rv, int i) {
    rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.AT_MOST));
    rv.layout(0, 0, 1080, rv.getMeasuredHeight());
    return rv.findViewHolderForAdapterPosition(i).itemView;
  }

  static String rowText(RecyclerView rv, int i, int id) {
    return ((TextView) row(rv, i).findViewById(id)).getText().toString();
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  static Intent next(Activity a) {
    return shadowOf(a).getNextStartedActivity();
  }

  /** Starts the screen the activity opened next, checking its class. */
  static <T extends Activity> T open(Activity from, Class<T> cls) {
    Intent i = next(from);
    org.junit.Assert.assertEquals(cls.getName(), i.getComponent().getClassName());
    return Robolectric.buildActivity(cls, i).setup().get();
  }
}
