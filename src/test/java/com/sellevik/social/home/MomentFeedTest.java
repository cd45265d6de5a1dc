/*
 * Robolectric tests of the home moments feed in MainActivity. They cover paging and
 * pull-to-refresh; likes, comments, replies and deletes; opening media and profiles; refusals from
 * the server; a feed view rebuilt while a page loads; and the video preview's time label. Data is
 * posted as one user and read as another through HomeTestBase. Each UI step is followed by await
 * on the expected text or count.
 */
package com.sellevik.social.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.DeleteCommentReq;
import com.sellevik.social.entity.req.MomentCommentReq;
import com.sellevik.social.entity.req.PublicDoLikeReq;
import com.sellevik.social.message.UserDetailActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MomentFeedTest extends HomeTestBase {

  /** The author posts 动态1 to 动态12, then a reader opens the main screen. */
  private MainActivity twelveMomentsOpened() {
    user("13900000002", "作者");
    for (int i = 1; i <= 12; i++) {
      moment("动态" + i, "");
    }
    user("13900000003", "读者");
    return openMain();
  }

  @Test
  public void feedPagesUntilTotalAndRefreshes() {
    MainActivity main = twelveMomentsOpened();
    // The first page holds 10 of the 12 moments, newest first, so row 0 is 动态12.
    RecyclerView rv = list(main, R.id.rv_moments, 10);
    assertEquals("动态12", ((TextView) row(rv, 0, R.id.tv_content)).getText().toString());
    // Scrolling far past the end asks for the next page. With 12 in all, it adds the last 2, and
    // row 11 is the oldest, 动态1.
    rv.scrollBy(0, 100000);
    await(() -> rv.getAdapter().getItemCount() == 12);
    assertEquals("动态1", ((TextView) row(rv, 11, R.id.tv_content)).getText().toString());
    moment("新动态", "");
    SwipeRefreshLayout srl = main.findViewById(R.id.swipeRefreshLayout);
    // A refresh drops the loaded pages, so the list falls back to one page of 10 with the new
    // moment on top.
    pull(srl);
    await(() -> rv.getAdapter().getItemCount() == 10 && !srl.isRefreshing());
    assertEquals("新动态", ((TextView) row(rv, 0, R.id.tv_content)).getText().toString());
  }

  @Test
  public void likeCommentReplyAndDelete() {
    user("13900000002", "作者");
    moment("一条动态", "");
    user("13900000003", "读者");
    MainActivity main = openMain();
    RecyclerView rv = list(main, R.id.rv_moments, 1);
    // Two taps toggle the like count from 0 to 1 and back to 0. Each step is awaited before the
    // next tap.
    row(rv, 0, R.id.tv_like).performClick();
    await(() -> "1".equals(((TextView) row(rv, 0, R.id.tv_like)).getText().toString()));
    row(rv, 0, R.id.tv_like).performClick();
    await(() -> "0".equals(((TextView) row(rv, 0, R.id.tv_like)).getText().toString()));

    row(rv, 0, R.id.tv_comment).performClick();
    send("你好");
    await(() -> "1".equals(((TextView) row(rv, 0, R.id.tv_comment)).getText().toString()));
    RecyclerView comments = (RecyclerView) row(rv, 0, R.id.rv_comments);
    // A comment row shows the commenter's name and the text joined by a full-width colon.
    assertEquals("读者：你好", ((TextView) row(comments, 0, R.id.tv_comment_name)).getText().toString());

    // Passing id 0 to row returns the whole item view; tapping it opens the reply input. The
    // reader replies to their own comment, hence 读者回复读者.
    row(comments, 0, 0).performClick();
    send("回复一下");
    await(() -> comments.getAdapter().getItemCount() == 2);
    assertEquals("读者回复读者：回复一下", ((TextView) row(comments, 1, R.id.tv_comment_name)).getText().toString());

    View first = row(comments, 0, 0);
    long t = SystemClock.uptimeMillis();
    // The DOWN event before the long click gives the adapter a touch point, as a real press would.
    // The delete entry, item_1, is in a popup reached only by reflection.
    first.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
    first.performLongClick();
    ((View) field(comments.getAdapter(), "mPopContentView")).findViewById(R.id.item_1).performClick();
    await(() -> comments.getAdapter().getItemCount() == 1);
  }

  @Test
  public void mediaAndAvatarOpenTheirScreens() {
    user("13900000002", "作者");
    // Posted in this order, the feed shows them newest first: one image at row 0, two images at
    // row 1 and the video at row 2.
    moment("视频", "[{\"url\":\"http://127.0.0.1/v.mp4\",\"sort\":0,\"type\":2,\"width\":0,\"height\":0}]");
    moment("两张", "[{\"url\":\"http://127.0.0.1/a.jpg\",\"type\":1},{\"url\":\"http://127.0.0.1/b.jpg\",\"type\":1}]");
    moment("一张", image("http://127.0.0.1/c.jpg"));
    user("13900000003", "读者");
    MainActivity main = openMain();
    RecyclerView rv = list(main, R.id.rv_moments, 3);
    row(rv, 0, R.id.iv_image).performClick();
    ImagePreviewActivity one = next(main, ImagePreviewActivity.class);
    // A single image opens the preview at 1/1. Tapping the second grid cell below opens the
    // two-image preview at 2/2.
    assertEquals("1/1", ((TextView) one.findViewById(R.id.tv_page_indicator)).getText().toString());
    ((ViewGroup) row(rv, 1, R.id.angv_media)).getChildAt(1).performClick();
    ImagePreviewActivity grid = next(main, ImagePreviewActivity.class);
    assertEquals("2/2", ((TextView) grid.findViewById(R.id.tv_page_indicator)).getText().toString());
    row(rv, 2, R.id.rl_video_cover).performClick();
    // The video cover starts a player with the moment's URL in the extra_video_url extra.
    assertEquals("http://127.0.0.1/v.mp4",
        shadowOf(main).getNextStartedActivity().getStringExtra("extra_video_url"));
    row(rv, 2, R.id.iv_avatar).performClick();
    // The avatar opens the author's detail screen with the author's id as TARGET_ID.
    assertEquals(server.userByPhone("13900000002").userId,
        shadowOf(main).getNextStartedActivity().getStringExtra(UserDetailActivity.TARGET_ID));
  }

  @Test
  public void aPageThatVanishedEndsLoadingWithTheToast() {
    user("13900000002", "作者");
    // Eleven moments fill a first page of 10 and leave one for page 2.
    for (int i = 1; i <= 11; i++) {
      moment("动态" + i, "");
    }
    login("13900000003");
    MainActivity main = openMain();
    RecyclerView rv = list(main, R.id.rv_moments, 10);
    login("13900000002");
    // Deleting a moment in the author's session before the reader scrolls leaves the second page
    // empty. Loading then ends with the all-loaded toast, and the count stays at 10.
    sync("myCircle/manager/deleteById", new DeleteCommentReq(0L, 1));
    login("13900000003");
    rv.scrollBy(0, 100000);
    await(() -> "已加载全部内容".equals(toast()));
    assertEquals(10, rv.getAdapter().getItemCount());
  }

  @Test
  public void refusedLikeAndDeleteKeepTheRow() {
    String author = user("13900000002", "作者").userId;
    moment("一条动态", "");
    sync("myCircle/comments/doComment", new MomentCommentReq(author, "沙发", 0L, 1, author, ""));
    String reader = user("13900000003", "读者").userId;
    MainActivity main = openMain();
    RecyclerView rv = list(main, R.id.rv_moments, 1);
    sync("myCircle/likes/doLike", new PublicDoLikeReq(reader, 1, author)); // liked on another device
    row(rv, 0, R.id.tv_like).performClick();
    // The server refuses a second like from the same user. Its message shows as a toast, and the
    // count shown stays at 0.
    await(() -> "已经点过赞了".equals(toast()));
    assertEquals("0", ((TextView) row(rv, 0, R.id.tv_like)).getText().toString());
    RecyclerView comments = (RecyclerView) row(rv, 0, R.id.rv_comments);
    row(comments, 0, 0).performLongClick(); // as from the keyboard: no touch before it
    ((View) field(comments.getAdapter(), "mPopContentView")).findViewById(R.id.item_1).performClick();
    // The reader may not delete the author's comment, so the refusal toast appears and the row
    // stays.
    await(() -> "只能删除自己的评论".equals(toast()));
    assertEquals(1, comments.getAdapter().getItemCount());
  }

  @Test
  public void aRebuiltFeedStartsAtTheTopAndDropsTheLateReply() {
    MainActivity main = twelveMomentsOpened();
    RecyclerView rv = list(main, R.id.rv_moments, 10);
    androidx.fragment.app.FragmentManager fm =
        main.getSupportFragmentManager().findFragmentByTag("main_tab_0").getChildFragmentManager();
    androidx.fragment.app.Fragment feed = fm.findFragmentByTag("f0");
    rv.scrollBy(0, 100000); // asks for page 2
    fm.beginTransaction().detach(feed).commitNow(); // the view goes while page 2 is in flight
    // Waiting until the network is idle lets the page-2 reply arrive while the view is detached,
    // before it is reattached.
    await(HomeTestBase::netIdle);
    fm.beginTransaction().attach(feed).commitNow();
    RecyclerView again = list(feed.getView(), R.id.rv_moments, 10);
    // The rebuilt view must start again from the first page, with 动态12 on top, and show no rows
    // from the late reply.
    assertEquals("动态12", ((TextView) row(again, 0, R.id.tv_content)).getText().toString());
  }

  @Test
  public void anEmptyRefreshClearsTheRows() {
    user("13900000002", "作者");
    moment("一条动态", "");
    user("13900000003", "读者");
    MainActivity main = openMain();
    RecyclerView rv = list(main, R.id.rv_moments, 1);
    assertEquals(1, rv.getChildCount());
    login("13900000002");
    sync("myCircle/manager/deleteById", new DeleteCommentReq(0L, 1));
    login("13900000003");
    SwipeRefreshLayout srl = main.findViewById(R.id.swipeRefreshLayout);
    pull(srl);
    await(() -> !srl.isRefreshing());
    // Zero child views, rather than only an empty adapter, show that the old row was actually
    // removed from the screen.
    assertEquals(0, rv.getChildCount());
  }

  @Test
  public void twoDeletesInARowRemoveBothComments() {
    String author = user("13900000002", "作者").userId;
    moment("一条动态", "");
    String reader = user("13900000003", "读者").userId;
    sync("myCircle/comments/doComment", new MomentCommentReq(reader, "一", 0L, 1, author, ""));
    sync("myCircle/comments/doComment", new MomentCommentReq(reader, "二", 0L, 1, author, ""));
    MainActivity main = openMain();
    RecyclerView rv = list(main, R.id.rv_moments, 1);
    RecyclerView comments = (RecyclerView) row(rv, 0, R.id.rv_comments);
    list(comments, R.id.rv_comments, 2);
    for (int pos = 0; pos < 2; pos++) { // the second delete is sent before the first one's reply is shown
      row(comments, pos, 0).performLongClick();
      ((View) field(comments.getAdapter(), "mPopContentView")).findViewById(R.id.item_1).performClick();
      long end = System.currentTimeMillis() + 10_000;
      // This loop never idles the main looper. The first delete's reply is therefore still queued
      // on the main thread when the second long click runs.
      while (!netIdle() && System.currentTimeMillis() < end) {
        SystemClock.sleep(20);
      }
    }
    await(() -> comments.getAdapter().getItemCount() == 0);
  }

  @Test
  public void videoPreviewTimesAreMinutesAndSecondsInAnyZone() throws java.io.IOException {
    String url = "http://127.0.0.1/v.mp4";
    org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
        new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(3_725_000, 0)); // 1 h 2 min 5 s
    android.media.MediaPlayer mp = new android.media.MediaPlayer();
    mp.setDataSource(url);
    mp.prepare();
    java.util.TimeZone zone = java.util.TimeZone.getDefault();
    java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("Asia/Kolkata")); // UTC+05:30
    try {
      VideoPreviewActivity preview = org.robolectric.Robolectric.buildActivity(VideoPreviewActivity.class,
          new android.content.Intent().putExtra(VideoPreviewActivity.EXTRA_VIDEO_URL, url)).setup().get();
      shadowOf((android.widget.VideoView) preview.findViewById(R.id.vv_video)).getOnPreparedListener().onPrepared(mp);
      // 3,725,000 ms is 3,725 s, or 62 min 5 s, so hours fold into the minutes. Formatting the
      // duration as a time of day would shift it by the zone's half-hour offset.
      assertEquals("62:05", ((TextView) preview.findViewById(R.id.tv_total_time)).getText().toString());
    } finally {
      // Restores the JVM-wide default zone, so later tests are not affected.
      java.util.TimeZone.setDefault(zone);
    }
  }

  private static void send(String text) {
    // The comment input is the latest dialog, opened by the click just before send is called.
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.et_comment_input)).setText(text);
    dialog.findViewById(R.id.tv_comment_send).performClick();
  }
}
