/*
 * Tests the conversation list tab. With two conversations it checks order, unread counts, the
 * badge, peer distance, a failed refresh, reordering on a new message, deletion from the
 * long-press popup and opening a chat. A second test detaches the fragment while its asynchronous
 * loads are still pending, then waits for the network to go idle, so the late answers arrive when
 * there is no view.
 */
package com.sellevik.social.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import backend.User;
import com.sellevik.social.BackendTest;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.constant.SPKey;
import com.sellevik.social.entity.req.UploadLocationReq;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.manager.SPManager;
import com.sellevik.social.net.OkHttpManager;
import io.rong.imlib.IMServer;
import io.rong.imlib.model.MessageContent;
import io.rong.message.TextMessage;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest extends ImTest {

  @Test
  public void listsConversationsNewestFirstAndDeletesOnLongPress() throws Exception {
    User bob = user("13800050001", "Bob");
    // user() has just logged Bob in, so this request stores his location on the server.
    OkHttpManager.getInstance().postJsonSync("https://api.example/homeboard/user/manager/uploadUserLocation",
        new UploadLocationReq(30.28, 120.16, "杭州市"), Object.class);
    User carol = user("13800050002", "Carol");
    User me = user("13800050003", "Me");
    signIn(me, true);
    // Own location is saved as latitude, longitude and city. Against Bob's it is 0.01 degrees off
    // each way, about 1.11 km north and 0.96 km east, which gives the 1.47km asserted below.
    LoginManager.saveLocationInfo("30.27,120.15,杭州市");
    IMServer.deliver(bob.userId, me.userId, TextMessage.obtain("hi from bob"));
    IMServer.deliver(carol.userId, me.userId, TextMessage.obtain("hi from carol"));
    await(() -> IMServer.totalUnread() == 2);

    // The location permission was refused earlier, so MainActivity asks no more.
    SPManager.getInstance(app).putBoolean(SPKey.REFUSE_LOCATION_PERMISSION, true);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    TextView badge = main.findViewById(R.id.tv_main_unread);
    // The badge sums both unread messages.
    await(() -> "2".contentEquals(badge.getText()));
    main.findViewById(R.id.tv_main_message).performClick();
    RecyclerView list = main.getSupportFragmentManager().findFragmentByTag("main_tab_2").requireView().findViewById(R.id.recycler_view);
    await(() -> list.getAdapter().getItemCount() == 2 && list.getChildCount() == 2);
    // Carol's message came last, so her row is on top.
    assertEquals("Carol", title(list, 0));
    assertEquals("hi from carol", ((TextView) list.getChildAt(0).findViewById(R.id.rc_conversation_content)).getText().toString());
    assertEquals("1", ((TextView) list.getChildAt(0).findViewById(R.id.rc_conversation_unread_count)).getText().toString());
    // Bob's uploaded location gives his distance; Carol has none
    await(() -> "1.47km".contentEquals(((TextView) list.getChildAt(1).findViewById(R.id.tv_distance)).getText()));
    // Carol never uploaded a location, so her row hides the distance view.
    assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.tv_distance).getVisibility());

    // A pull-to-refresh whose user info cannot be fetched keeps the rows and says so.
    int toasts = ShadowToast.shownToastCount();
    // Nothing listens on port 1, so the refresh's user-info fetch fails. The real address is
    // restored right after.
    System.setProperty("server.url", "http://127.0.0.1:1");
    // The refresh listener is a private field of SwipeRefreshLayout, read by reflection so the
    // refresh can be fired without a swipe.
    Field refresh = SwipeRefreshLayout.class.getDeclaredField("mListener");
    refresh.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) refresh.get(list.getParent())).onRefresh();
    await(() -> ShadowToast.shownToastCount() > toasts);
    System.setProperty("server.url", server.url());
    assertEquals(2, list.getAdapter().getItemCount());

    // A new message from Bob moves his conversation to the top and raises the badge.
    IMServer.deliver(bob.userId, me.userId, TextMessage.obtain("again"));
    // The badge goes from 2 to 3, and Bob's row, now the newest, moves to the top.
    await(() -> list.getChildCount() == 2 && "Bob".equals(title(list, 0)) && "3".contentEquals(badge.getText()));
    // A long press from a keyboard, with no touch before it, opens the menu too.
    list.getChildAt(0).performLongClick();
    shadowOf(app).getLatestPopupWindow().dismiss();

    // Long-press Carol's row: its popup deletes the conversation.
    View row = list.getChildAt(1);
    // A touch-down at 10,10 comes before the long press, as it would from a finger.
    row.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 10, 10, 0));
    row.performLongClick();
    // item_1 in the popup is the delete entry.
    shadowOf(app).getLatestPopupWindow().getContentView().findViewById(R.id.item_1).performClick();
    // Deleting Carol's conversation removes her one unread message, so the badge falls from 3 to
    // 2.
    await(() -> list.getChildCount() == 1 && "2".contentEquals(badge.getText()));
    assertNull(conversation(carol.userId));
    // A message of a type with no preview shows none, not the row's earlier text.
    IMServer.deliver(bob.userId, me.userId, new MessageContent() {});
    // The row stays, and its preview becomes empty.
    await(() -> list.getChildCount() == 1 && "".contentEquals(((TextView) list.getChildAt(0).findViewById(R.id.rc_conversation_content)).getText()));

    // A tap opens the chat with Bob.
    list.getChildAt(0).performClick();
    Intent chat = shadowOf(main).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    // The chat intent carries the peer under targetId.
    assertEquals(bob.userId, chat.getStringExtra("targetId"));
  }

  @Test
  public void leavingBeforeTheListArrives() throws Exception {
    User bob = user("13800050005", "Bob");
    User me = user("13800050004", "Me");
    signIn(me, true);
    IMServer.deliver(bob.userId, me.userId, TextMessage.obtain("hi"));
    await(() -> IMServer.totalUnread() == 1);
    // NotifySettingActivity serves only as a container for the fragment.
    FragmentManager fm = Robolectric.buildActivity(NotifySettingActivity.class).setup().get().getSupportFragmentManager();
    MessageFragment fragment = new MessageFragment();
    fm.beginTransaction().add(android.R.id.content, fragment).commitNow();
    // The conversation list comes after the view is gone.
    fm.beginTransaction().detach(fragment).commitNow();
    await(() -> true);
    // So does the user info of the listed conversations.
    fm.beginTransaction().attach(fragment).commitNow();
    // Idling the main looper lets the list arrive and its user-info requests start before the
    // second detach.
    shadowOf(Looper.getMainLooper()).idle();
    fm.beginTransaction().detach(fragment).commitNow();
    // The test passes if the late responses land without a crash once the network is idle.
    await(BackendTest::netIdle);
  }

  private static String title(RecyclerView list, int i) {
    return ((TextView) list.getChildAt(i).findViewById(R.id.rc_conversation_title)).getText().toString();
  }
}
