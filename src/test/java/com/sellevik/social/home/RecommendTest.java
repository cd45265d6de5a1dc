/*
 * Tests the card pager on home tab 2, a ViewPager2 that loads moments 10 per page and fetches
 * later pages as the current card moves. A card can be liked by its button or by a double tap, and
 * supports follow, comments with replies, share and image preview. Further tests check three
 * things: the final loaded card asks for nothing; a view rebuilt while page 2 is pending shows
 * page 1 again; and a video that becomes ready while another tab shows plays once home returns.
 */
package com.sellevik.social.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import backend.User;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.application.MyApplication;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RecommendTest extends HomeTestBase {

  /**
   * Set by openCards or by the video test. card() and pagerFragment() read it, so it must be set
   * before either is called.
   */
  private ViewPager2 pager;

  /**
   * Creates an owner with count one-image moments, then the viewing user, and waits for the first
   * page. The first page holds at most 10 cards: openCards(12) waits for 10, openCards(1) for 1.
   */
  private MainActivity openCards(int count) {
    user("13900000040", "卡主");
    for (int i = 1; i <= count; i++) {
      moment("卡片" + i, image("http://127.0.0.1/" + i + ".jpg"));
    }
    user("13900000041", "我");
    MainActivity main = openMain();
    pager = homeTab(main, 2).findViewById(R.id.viewPager);
    await(() -> pager.getAdapter().getItemCount() == Math.min(count, 10));
    return main;
  }

  private Object pagerFragment() {
    // FragmentManager.findFragment walks up from the pager's view to the fragment hosting it,
    // whose private fields the tests then read.
    return androidx.fragment.app.FragmentManager.findFragment(pager);
  }

  /**
   * Selecting without animation and idling the main looper lets the pager bind the item. The
   * explicit 1080×1920 measure and layout are needed because nothing lays the views out in this
   * test; without a layout there is no holder to find. Passing id 0 returns the whole card.
   */
  private View card(int pos, int id) {
    pager.setCurrentItem(pos, false);
    shadowOf(Looper.getMainLooper()).idle();
    pager.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
    pager.layout(0, 0, 1080, 1920);
    // The first child of a ViewPager2 is its internal RecyclerView.
    View item = ((RecyclerView) pager.getChildAt(0)).findViewHolderForAdapterPosition(pos).itemView;
    return id == 0 ? item : item.findViewById(id);
  }

  private static String text(View v) {
    return ((TextView) v).getText().toString();
  }

  @Test
  public void cardsPageLikeAndFollow() {
    MainActivity main = openCards(12);
    // Cards are newest first: the last moment created, 卡片12, is card 0.
    assertTrue(text(card(0, R.id.tv_desc)).startsWith("卡片12"));
    // Moving to card 7 of 10 makes the fragment fetch page 2, which raises the count to 12.
    card(7, 0);
    await(() -> pager.getAdapter().getItemCount() == 12);
    card(0, R.id.tv_like).performClick();
    await(() -> text(card(0, R.id.tv_like)).equals("1"));
    // Two clicks in a row on the card body count as a double tap, which likes the moment.
    card(1, 0).performClick();
    card(1, 0).performClick(); // double tap likes
    await(() -> text(card(1, R.id.tv_like)).equals("1"));
    card(1, 0).performClick();
    card(1, 0).performClick(); // already liked: no second like
    assertEquals("1", text(card(1, R.id.tv_like)));
    User owner = server.userByPhone("13900000040");
    // Following the owner hides the button as INVISIBLE and adds one to the owner's fan count on
    // the server.
    card(0, R.id.iv_add_follow).performClick();
    await(() -> card(0, R.id.iv_add_follow).getVisibility() == View.INVISIBLE);
    assertEquals(1, owner.fan);
    assertTrue(main.isHome());
  }

  @Test
  public void noPagingFromTheLastCard() {
    openCards(12);
    // Landing on card 9, the last one loaded, starts no request, so isLoading stays false.
    card(9, 0);
    assertFalse((boolean) field(pagerFragment(), "isLoading"));
    // Card 8 does trigger the next page, bringing the count to 12.
    card(8, 0);
    await(() -> pager.getAdapter().getItemCount() == 12);
  }

  @Test
  public void aRebuiltCardsViewStartsAtTheFirstPage() {
    openCards(12);
    androidx.fragment.app.Fragment cards = (androidx.fragment.app.Fragment) pagerFragment();
    androidx.fragment.app.FragmentManager fm = cards.getParentFragmentManager();
    pager.setCurrentItem(7, false); // asks for page 2
    // The page counter is already 2 before the reply arrives.
    assertEquals(2, field(cards, "page"));
    fm.beginTransaction().detach(cards).commitNow(); // the view goes while page 2 is in flight
    await(HomeTestBase::netIdle);
    fm.beginTransaction().attach(cards).commitNow();
    ViewPager2 again = cards.getView().findViewById(R.id.viewPager);
    await(HomeTestBase::netIdle); // the new view's own first load has come back
    // Ten cards, with 卡片12 first: the rebuilt list holds only page 1, and the page 2 reply that
    // came back during the detach was not added.
    assertEquals(10, again.getAdapter().getItemCount());
    assertTrue(((java.util.List<com.sellevik.social.entity.Moment>) field(cards, "mCardList")).get(0).description.startsWith("卡片12"));
  }

  @Test
  public void aVideoReadiedAwayFromHomePlaysOnReturn() throws java.io.IOException {
    user("13900000040", "卡主");
    String url = "http://127.0.0.1/v.mp4";
    // One moment whose only media is a video of type 2, so the card uses its VideoView.
    moment("视频", "[{\"url\":\"" + url + "\",\"sort\":0,\"type\":2,\"width\":0,\"height\":0}]");
    user("13900000041", "我");
    MainActivity main = openMain();
    pager = homeTab(main, 2).findViewById(R.id.viewPager);
    await(() -> pager.getAdapter().getItemCount() == 1);
    android.widget.VideoView video = (android.widget.VideoView) card(0, R.id.vv_video);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the card's delayed play
    // Switches to the Me tab before the player reports ready.
    main.findViewById(R.id.tv_main_me).performClick();
    // ShadowMediaPlayer needs media info registered for the URL, here 10 000 ms long with no
    // preparation delay, before prepare() can succeed.
    org.robolectric.shadows.ShadowMediaPlayer.addMediaInfo(org.robolectric.shadows.util.DataSource.toDataSource(url),
        new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(10_000, 0));
    android.media.MediaPlayer mp = new android.media.MediaPlayer();
    mp.setDataSource(url);
    mp.prepare();
    shadowOf(video).getOnPreparedListener().onPrepared(mp); // ready while the Me tab shows
    assertFalse(video.isPlaying());
    // Returning to home and then passing the card's 100 ms delay starts the video that was
    // prepared while away.
    main.findViewById(R.id.tv_main_home).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    assertTrue(video.isPlaying());
  }

  @Test
  public void commentAndReplyFromTheCard() {
    MainActivity main = openCards(1);
    // The comment button opens CommentActivity for this card's moment.
    card(0, R.id.tv_comment).performClick();
    CommentActivity comments = next(main, CommentActivity.class);
    RecyclerView rv = list(comments, R.id.rv_comments, 0);
    await(HomeTestBase::netIdle); // the screen's first list reply has come back
    // Sending with an empty field only shows please_enter_comment.
    comments.findViewById(R.id.btn_send).performClick();
    assertEquals(main.getString(R.string.please_enter_comment), toast());
    ((EditText) comments.findViewById(R.id.tv_comment)).setText("好看");
    comments.findViewById(R.id.btn_send).performClick();
    await(() -> rv.getAdapter().getItemCount() == 1);
    // The card's own comment counter follows the new comment.
    await(() -> text(card(0, R.id.tv_comment)).equals("1"));
    // Tapping the viewer's own comment makes it the reply target. The next send therefore becomes
    // a reply, labelled "我回复我：谢谢", and the card's count goes to 2.
    row(rv, 0, 0).performClick();
    ((EditText) comments.findViewById(R.id.tv_comment)).setText("谢谢");
    comments.findViewById(R.id.btn_send).performClick();
    await(() -> rv.getAdapter().getItemCount() == 2);
    assertEquals("我回复我：谢谢", text(row(rv, 1, R.id.tv_comment_name)));
    assertEquals("2", text(card(0, R.id.tv_comment)));
  }

  @Test
  public void shareAndImagePreview() {
    MyApplication.initConfig(); // as StartActivity does once the user agreed: sets up the WeChat API
    MainActivity main = openCards(1);
    // Share opens a dialog. Tapping its second item must close the dialog.
    card(0, R.id.tv_share).performClick();
    Dialog share = ShadowDialog.getLatestDialog();
    RecyclerView items = share.findViewById(R.id.dialog_select_file_recycler);
    row(items, 1, 0).performClick();
    assertFalse(share.isShowing());
    // A single tap opens the preview only after the main looper has moved on 300 ms.
    card(0, 0).performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    ImagePreviewActivity preview = next(main, ImagePreviewActivity.class);
    // "1/1" because the card holds one image.
    assertEquals("1/1", text(preview.findViewById(R.id.tv_page_indicator)));
  }
}
