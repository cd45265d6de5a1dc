/*
 * Tests the follow, fan, friend and visitor lists against the backend server. list builds the
 * intent the list screens read: whose list to show and a page type, where 0 on the fans screen
 * lists fans and 1 lists mutual friends. user() leaves the session with the last login, so each
 * test orders its user, follow and login calls to make each follow from the intended account.
 * Checks cover button labels, server counts, navigation from rows, failing or late replies, and
 * the follow list's filter.
 */
package com.sellevik.social.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import backend.BackendServer;
import com.sellevik.social.BackendTest;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.GetUserInfoReq;
import com.sellevik.social.message.ChatActivity;
import com.sellevik.social.message.UserDetailActivity;
import com.sellevik.social.view.OperationDialog;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RelationsTest extends MeTest {

  private static Intent list(Class<?> cls, String target, int pageType) {
    return new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("target_id", target).putExtra("page_type", pageType);
  }

  /** Taps the OperationDialog's first button (取消关注). */
  private static void confirmUnfollow() {
    // The latest dialog must be the OperationDialog opened by the row's follow button, or the cast
    // fails.
    OperationDialog d = (OperationDialog) ShadowDialog.getLatestDialog();
    View b = ((android.view.ViewGroup) d.findViewById(R.id.ll_operation_buttons)).getChildAt(0);
    b.performClick();
  }

  @Test
  public void followListUnfollowFollowAgainAndOpenProfile() {
    // Bob is created first so that the session, left by the last user(), belongs to me when
    // following Bob.
    String b = user("13800000011", "Bob");
    String me = user("13800000010", "我");
    follow(b);
    FollowActivity a = Robolectric.buildActivity(FollowActivity.class, list(FollowActivity.class, me, 0)).setup().get();
    RecyclerView rv = a.findViewById(R.id.rv_follow_list);
    await(() -> rv.getAdapter().getItemCount() == 1);
    assertEquals("已关注", rowText(rv, 0, R.id.btn_follow));
    // Tapping a followed row asks for confirmation; confirming unfollows, sets the header and my
    // focus count to zero, and turns the button back to the follow label.
    row(rv, 0).findViewById(R.id.btn_follow).performClick();
    confirmUnfollow();
    await(() -> text(a, R.id.tv_my_follow).equals("我的关注（0人）"));
    assertEquals(0, server.userByPhone("13800000010").focus);
    assertEquals("关注", rowText(rv, 0, R.id.btn_follow));
    // Following again from the same row brings the header back to one and gives Bob a fan.
    row(rv, 0).findViewById(R.id.btn_follow).performClick();
    await(() -> text(a, R.id.tv_my_follow).equals("我的关注（1人）"));
    assertEquals(1, server.userByPhone("13800000011").fan);
    row(rv, 0).findViewById(R.id.iv_avatar).performClick();
    Intent profile = next(a);
    assertEquals(UserDetailActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals(b, profile.getStringExtra("targetId"));
  }

  @Test
  public void fansFollowBackThenFriendsChat() {
    String me = user("13800000020", "我");
    // The fan is created last, so the session is theirs when they follow me; login then switches
    // back to me.
    user("13800000021", "粉丝");
    follow(me);
    login("13800000020");
    FansActivity fans = Robolectric.buildActivity(FansActivity.class, list(FansActivity.class, me, 0)).setup().get();
    RecyclerView rv = fans.findViewById(R.id.rv_follow_list);
    await(() -> rv.getAdapter().getItemCount() == 1);
    assertEquals("回关", rowText(rv, 0, R.id.btn_follow));
    // Following back makes the relation mutual: the label changes and my friend count becomes 1.
    row(rv, 0).findViewById(R.id.btn_follow).performClick();
    await(() -> "互相关注".equals(rowText(rv, 0, R.id.btn_follow)));
    assertEquals(1, server.userByPhone("13800000020").friendsNum);

    // Page type 1 lists friends, where the row button opens chat instead of following.
    FansActivity friends = Robolectric.buildActivity(FansActivity.class, list(FansActivity.class, me, 1)).setup().get();
    RecyclerView frv = friends.findViewById(R.id.rv_follow_list);
    await(() -> frv.getAdapter().getItemCount() == 1);
    assertEquals("粉丝", rowText(frv, 0, R.id.tv_username));
    row(frv, 0).findViewById(R.id.btn_follow).performClick();
    assertEquals(ChatActivity.class.getName(), next(friends).getComponent().getClassName());
  }

  @Test
  public void fansPullThatFailsStopsTheSpinner() throws ReflectiveOperationException {
    String me = user("13800000025", "我");
    FansActivity fans = Robolectric.buildActivity(FansActivity.class, list(FansActivity.class, me, 0)).setup().get();
    await(() -> "我的粉丝（0人）".equals(text(fans, R.id.tv_my_follow)));
    // The route is changed only after the first load has shown an empty list, so only the refresh
    // fails.
    server.route("follow/relationships/getFanList", true, c -> {
      throw new BackendServer.Fail(BackendServer.FAIL, "网络异常");
    });
    SwipeRefreshLayout srl = fans.findViewById(R.id.srl_refresh);
    srl.setRefreshing(true);
    // The refresh listener is read from SwipeRefreshLayout's private mListener field and called
    // directly, as a pull would; the spinner was turned on first so the failure has to turn it
    // off.
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
    await(() -> !srl.isRefreshing());
    assertEquals("网络异常", toast());
  }

  @Test
  public void visitorsNeedVipThenListFollows() {
    String me = user("13800000030", "我");
    String v = user("13800000031", "访客");
    // Sent as the visitor, the last login, this profile request records one visit on my account.
    post("user/manager/getUserInfoByUserId", new GetUserInfoReq(me)); // the visitor opens my profile
    login("13800000030");
    assertEquals(1, server.userByPhone("13800000030").visitNum);
    VisitorActivity a = Robolectric.buildActivity(VisitorActivity.class).setup().get();
    RecyclerView rv = a.findViewById(R.id.rv_follow_list);
    await(() -> rv.getAdapter().getItemCount() == 1);
    assertEquals("访客", rowText(rv, 0, R.id.tv_username));
    row(rv, 0).findViewById(R.id.btn_follow).performClick();
    // Following from the visitor row changes its label and gives the visitor a fan.
    await(() -> "已关注".equals(rowText(rv, 0, R.id.btn_follow)));
    assertEquals(1, server.userByPhone("13800000031").fan);
    assertFalse(v.isEmpty());
  }

  @Test
  public void visitorsLeftBeforeTheirPageArrives() {
    user("13800000032", "我");
    CountDownLatch left = new CountDownLatch(1);
    // The route blocks on the latch, holding the reply back until the screen is destroyed.
    server.route("visit/records/getVisitListByPage", true, c -> {
      try {
        left.await();
      } catch (InterruptedException e) {
        throw new IllegalStateException(e);
      }
      throw new BackendServer.Fail(BackendServer.FAIL, "网络异常");
    });
    // The screen runs its whole lifecycle to destroyed while its first request is still waiting.
    Robolectric.buildActivity(VisitorActivity.class).setup().pause().stop().destroy();
    left.countDown(); // the reply comes after the user has left
    await(BackendTest::netIdle); // the late reply then runs on the main looper
  }

  @Test
  public void followFilterIsCaseInsensitiveAndCountIgnoresIt() {
    String d = user("13800000043", "Bob");
    String b = user("13800000041", "Anna");
    String c = user("13800000042", "Joanne");
    // This follow runs as Joanne, the last login, so her own list later has exactly one entry.
    follow(d);
    // Created after the others so that my session makes the next three follows.
    String me = user("13800000040", "我");
    follow(b);
    follow(c);
    follow(d);
    FollowActivity a = Robolectric.buildActivity(FollowActivity.class, list(FollowActivity.class, me, 0)).setup().get();
    RecyclerView rv = a.findViewById(R.id.rv_follow_list);
    await(() -> rv.getAdapter().getItemCount() == 3);
    ((EditText) a.findViewById(R.id.et_search)).setText("AN");
    assertEquals(2, rv.getAdapter().getItemCount());
    assertEquals("我的关注（3人）", text(a, R.id.tv_my_follow));
    ((EditText) a.findViewById(R.id.et_search)).setText("");
    assertEquals(3, rv.getAdapter().getItemCount());

    // someone else's list: its own wording, no follow button
    FollowActivity other = Robolectric.buildActivity(FollowActivity.class, list(FollowActivity.class, c, 0)).setup().get();
    RecyclerView orv = other.findViewById(R.id.rv_follow_list);
    await(() -> orv.getAdapter().getItemCount() == 1);
    assertEquals("TA的关注（1人）", text(other, R.id.tv_my_follow));
    assertEquals(View.GONE, row(orv, 0).findViewById(R.id.btn_follow).getVisibility());
  }
}
