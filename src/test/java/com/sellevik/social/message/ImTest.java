package com.sellevik.social.message;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import backend.User;
import com.sellevik.social.BackendTest;
import com.sellevik.social.GiftMarqueeManager;
import com.sellevik.social.R;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.IMManager;
import io.rong.imlib.IMServer;
import io.rong.imlib.model.Conversation;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Base of the message tab's tests: users on the server, a signed-in user connected to the IM stand-in. */
public abstract class ImTest extends BackendTest {
  protected final Application app = RuntimeEnvironment.getApplication();
  /** Events the app posted on EventBus while the test ran. */
  protected final List<Object> events = new CopyOnWriteArrayList<>();

  /** A user on the server with a name and an avatar. */
  protected User user(String phone, String nick) {
    login(phone);
    User u = server.userByPhone(phone);
    u.nickName = nick;
    u.headImg = server.url() + "/upload/" + phone + ".png";
    return u;
  }

  /** Logs the user in (real-name verified when auth) and connects the IM as the app does after login. */
  protected MyUserInfo signIn(User u, boolean auth) {
    if (auth) {
      u.realName = "张三";
      u.idCard = "110101199001011234";
    }
    MyUserInfo me = login(u.phone);
    IMManager.getInstance().init((MyApplication) app);
    GiftMarqueeManager.getInstance(app).release();
    GiftMarqueeManager.getInstance(app);
    IMManager.getInstance().getTokenAndConnect(true);
    await(() -> me.userId.equals(IMServer.connectedUser()));
    return me;
  }

  @Subscribe
  public void onEvent(Object event) {
    events.add(event);
  }

  @Before
  public void register() {
    EventBus.getDefault().register(this);
  }

  @After
  public void unregister() {
    EventBus.getDefault().unregister(this);
  }

  /** Opens the user's profile as UserDetailActivity.start does. */
  protected ActivityController<UserDetailActivity> openProfile(String userId) {
    return Robolectric.buildActivity(UserDetailActivity.class,
        new Intent(app, UserDetailActivity.class).putExtra("targetId", userId)).setup();
  }

  /** Opens the chat from the user's profile (its send-message button, IMManager.startChat). */
  protected ActivityController<ChatActivity> openChat(String userId) {
    UserDetailActivity profile = openProfile(userId).get();
    profile.findViewById(R.id.layout_send_chat).performClick();
    return Robolectric.buildActivity(ChatActivity.class, shadowOf(profile).getNextStartedActivity()).setup();
  }

  protected static Conversation conversation(String targetId) {
    return IMServer.conversation(targetId);
  }

  /** The first visible TextView under root showing text, or null. */
  protected static TextView find(View root, String text) {
    if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
      return (TextView) root;
    }
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        TextView found = find(((ViewGroup) root).getChildAt(i), text);
        if (found != null) return found;
      }
    }
    return null;
  }
}
