/*
 * Walks through a user's profile screen against the test server: name, hobby tags, a paged works
 * list, following and unfollowing, copying the user id, and the links to the follow and fan lists.
 * Bob gets 31 works, so the first page holds 30 and the last one needs a scroll. Pointing
 * server.url at port 1 makes that scroll fail once, and restoring it shows the page is requested
 * again. Follow state is checked on the button text, on bob.fan and on the FollowEvent in events.
 */
package com.sellevik.social.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import backend.User;
import com.google.gson.reflect.TypeToken;
import com.sellevik.social.R;
import com.sellevik.social.entity.HobbyEntity;
import com.sellevik.social.entity.event.FollowEvent;
import com.sellevik.social.entity.req.BaseReq;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.me.FansActivity;
import com.sellevik.social.me.FollowActivity;
import com.sellevik.social.net.OkHttpManager;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UserDetailActivityTest extends ImTest {

  @Test
  public void showsProfileWorksAndFollows() {
    User bob = user("13800050061", "Bob");
    // The profile shows hobbies by name, looked up in the cached hobby list, so the two names
    // checked below depend on these ids and on that cache.
    bob.hobby = "[10001,10003]";
    // 31 is one more than the first page of 30, so the count label says 31 while the list first
    // holds 30.
    for (int i = 0; i < 31; i++) {
      server.moments.add(bob, "work " + i, "[]");
    }
    User me = user("13800050062", "Me");
    login(me.phone);
    // The hobby names are cached at sign-up (SetUserTagActivity).
    LoginManager.saveHobby(OkHttpManager.getInstance().<List<HobbyEntity>>postJsonSync(
        "https://api.example/homeboard/hobbies/manager/getHobbyList", new BaseReq(me.userId),
        new TypeToken<List<HobbyEntity>>() {}.getType()).getData());

    UserDetailActivity profile = openProfile(bob.userId).get();
    RecyclerView works = profile.findViewById(R.id.recycler_view);
    // Waits for both the name and the first page, 30 of the 31 works.
    await(() -> "Bob".contentEquals(((TextView) profile.findViewById(R.id.tv_name)).getText()) && works.getAdapter().getItemCount() == 30);
    ViewGroup hobbies = profile.findViewById(R.id.flow_layout_hobby);
    assertEquals("唱歌", ((TextView) hobbies.getChildAt(0)).getText().toString());
    assertEquals("旅行", ((TextView) hobbies.getChildAt(1)).getText().toString());
    assertEquals("作品（31）", ((TextView) profile.findViewById(R.id.tv_work)).getText().toString());
    NestedScrollView scroll = profile.findViewById(R.id.scrollView);
    // A page that fails to load is asked for again on the next scroll.
    int toasts = ShadowToast.shownToastCount();
    // Requests now go to port 1 on the local host, where the page load is expected to fail.
    System.setProperty("server.url", "http://127.0.0.1:1");
    // Scrolling to the bottom of the content is what asks for the next page.
    scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
    await(() -> ShadowToast.shownToastCount() > toasts);
    System.setProperty("server.url", server.url());
    // Going back to the top first, so the next scrollTo is a real change in position; scrolling to
    // the spot it already holds moves nothing.
    scroll.scrollTo(0, 0);
    scroll.scrollTo(0, scroll.getChildAt(0).getHeight());
    // 31 items shows the failed page was requested again and its single work was appended.
    await(() -> works.getAdapter().getItemCount() == 31);

    TextView follow = profile.findViewById(R.id.tv_follow);
    // The first tap follows at once; the second, further down, goes through a confirm dialog.
    profile.findViewById(R.id.layout_follow).performClick();
    await(() -> "已关注".contentEquals(follow.getText()));
    assertEquals(1, bob.fan);
    // findFirst picks the event posted by the follow, which comes before any from the unfollow.
    FollowEvent event = (FollowEvent) events.stream().filter(e -> e instanceof FollowEvent).findFirst().get();
    assertTrue(event.isFollow && event.userId.equals(bob.userId));
    profile.findViewById(R.id.layout_follow).performClick();
    // Unfollowing needs confirmation: the dialog's 取消关注 button is found in its view tree and
    // clicked.
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消关注").performClick();
    await(() -> "关注".contentEquals(follow.getText()));
    assertEquals(0, bob.fan);

    // Tapping the id copies the target user's id to the system clipboard.
    profile.findViewById(R.id.tv_id).performClick();
    ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(bob.userId, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    profile.findViewById(R.id.layout_follow_num).performClick();
    assertEquals(FollowActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
    profile.findViewById(R.id.layout_fans).performClick();
    assertEquals(FansActivity.class.getName(), shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
  }
}
