package com.sellevik.social.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import androidx.recyclerview.widget.RecyclerView;
import backend.User;
import com.sellevik.social.R;
import com.sellevik.social.entity.event.ReceiveMsgBatchEvent;
import com.sellevik.social.entity.event.SendOrReceiveMsgEvent;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.IMManager;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.manager.SPManager;
import com.sellevik.social.me.CoinRechargeActivity;
import io.rong.imkit.IMCenter;
import io.rong.imlib.IMServer;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.TextMessage;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** IMManager's send rules and daily allow-list, the receive path's routing, and a gift refused for want of coins. */
@RunWith(RobolectricTestRunner.class)
public class ImRulesTest extends ImTest {

  @Test
  public void sendRules() {
    User bob = user("13800050071", "Bob");
    User carol = user("13800050072", "Carol");
    User me = user("13800050073", "Me");
    signIn(me, true);
    SPManager sp = SPManager.getInstance(app);
    String today = new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date());

    // Not real-name verified: blocked before anything else.
    MyUserInfo stored = LoginManager.getUserInfo();
    // Clearing the stored id card makes the next send fail on the real-name check and show its
    // toast.
    stored.idCard = null;
    LoginManager.saveUserInfo(stored);
    assertFalse(send(bob.userId));
    assertEquals("请先完成实名认证", ShadowToast.getTextOfLatestToast());
    // The card is put back so the later steps reach the other rules.
    stored.idCard = me.idCard;
    LoginManager.saveUserInfo(stored);

    // Not VIP and no forever chat: the server refuses.
    assertFalse(send(bob.userId));
    assertEquals("开通会员后才能给TA发消息", ShadowToast.getTextOfLatestToast());
    // On today's allow-list the message goes without asking the server.
    sp.putString("last_clear_date", today);
    // Bob alone on a list dated today lets the send pass, even though the user is neither VIP nor
    // in a forever chat.
    sp.putString("user_id_list", bob.userId);
    assertTrue(send(bob.userId));
    // A new day empties the list first.
    sp.putString("last_clear_date", "20000101");
    assertFalse(send(bob.userId));
    assertEquals("", sp.getString("user_id_list", null));
    assertEquals(today, sp.getString("last_clear_date", null));
    // A VIP may message anyone; the id joins today's list.
    me.isVip = 1;
    assertTrue(send(carol.userId));
    // The list was emptied above, so it now holds Carol's id alone.
    assertEquals(carol.userId, sp.getString("user_id_list", null));
  }

  @Test
  public void receivedMessagesAreRoutedBySender() {
    User bob = user("13800050081", "Bob");
    User carol = user("13800050082", "Carol");
    User me = user("13800050083", "Me");
    signIn(me, true);
    IMServer.deliver(bob.userId, me.userId, TextMessage.obtain("online"));
    // Sender 10000 is the system user, and its notice must not create a conversation.
    IMServer.deliver("10000", me.userId, TextMessage.obtain("gift notice"));
    // Bob's message has to appear as a receive event for his id, with isSend false.
    await(() -> events.stream().anyMatch(e -> e instanceof SendOrReceiveMsgEvent
        && ((SendOrReceiveMsgEvent) e).targetId.equals(bob.userId) && !((SendOrReceiveMsgEvent) e).isSend));
    // Only Bob's message counts as unread; the system notice adds none.
    await(() -> IMServer.totalUnread() == 1);
    assertNull(conversation("10000"));

    // Offline: the system user's messages are dropped, the senders come as one batch when the user is back.
    IMManager.getInstance().disconnect();
    IMServer.deliver("10000", me.userId, TextMessage.obtain("gift notice"));
    IMServer.deliver(carol.userId, me.userId, TextMessage.obtain("1"));
    IMServer.deliver(bob.userId, me.userId, TextMessage.obtain("2"));
    IMServer.deliver(carol.userId, me.userId, TextMessage.obtain("3"));
    IMManager.getInstance().getTokenAndConnect(false);
    await(() -> events.stream().anyMatch(e -> e instanceof ReceiveMsgBatchEvent));
    ReceiveMsgBatchEvent batch = (ReceiveMsgBatchEvent) events.stream().filter(e -> e instanceof ReceiveMsgBatchEvent).findFirst().get();
    // Four offline deliveries, one of them from the system user, give a batch that names each
    // sender once, in first-arrival order: Carol, then Bob.
    assertEquals(Arrays.asList(carol.userId, bob.userId), batch.getSenderList());
    // Four unread: Bob's earlier message plus the three offline ones, with the system notice
    // dropped.
    assertEquals(4, IMServer.totalUnread());
    assertNull(conversation("10000"));

    // A cached token the IM service no longer accepts is replaced by a fresh one.
    IMManager.getInstance().disconnect();
    // The cached token is replaced with one the IM side rejects, yet the connect must still end
    // with this user connected.
    SPManager.getInstance(app).putString("im_token", "expired");
    IMManager.getInstance().getTokenAndConnect(false);
    await(() -> me.userId.equals(IMServer.connectedUser()));
  }

  @Test
  public void giftRefusedWhenCoinsAreShort() {
    User bob = user("13800050091", "Bob");
    User me = user("13800050092", "Me");
    // 30 coins cannot pay for the 52-coin gift picked below.
    me.chargeCoin = me.goldCoin = 30;
    signIn(me, true);
    GiftActivity gift = Robolectric.buildActivity(GiftActivity.class,
        new Intent(app, GiftActivity.class).putExtra("targetId", bob.userId)).setup().get();
    RecyclerView gifts = gift.findViewById(R.id.rv_gift);
    await(() -> gifts.getChildCount() == 4);
    gifts.getChildAt(1).performClick();   // 52 coins
    gift.findViewById(R.id.tv_send_gift).performClick();
    await(() -> "金币不足，请先充值".equals(ShadowToast.getTextOfLatestToast()));
    // The screen stays open, neither balance changes, and no message goes to Bob.
    assertFalse(gift.isFinishing());
    assertEquals(30, LoginManager.getUserInfo().chargeCoin, 0);
    assertEquals(30, me.chargeCoin, 0);
    assertTrue(IMServer.messages(bob.userId).isEmpty());

    gift.findViewById(R.id.tv_recharge).performClick();
    assertEquals(CoinRechargeActivity.class.getName(), shadowOf(gift).getNextStartedActivity().getComponent().getClassName());
  }

  /** Sends a text through the kit as its input bar does; true when it was sent. */
  private boolean send(String to) {
    // Success is judged by the message count on the IM side, since the callbacks below do nothing.
    int before = IMServer.messages(to).size();
    IMCenter.getInstance().sendMessage(Message.obtain(to, Conversation.ConversationType.PRIVATE, TextMessage.obtain("hi")),
        null, null, new IRongCallback.ISendMessageCallback() {
          @Override
          public void onAttached(Message message) {
          }

          @Override
          public void onSuccess(Message message) {
          }

          @Override
          public void onError(Message message, RongIMClient.ErrorCode errorCode) {
          }
        });
    await(() -> true);
    return IMServer.messages(to).size() > before;
  }
}
