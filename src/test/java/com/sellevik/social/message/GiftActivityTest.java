/*
 * Covers sending a gift from the chat screen. The gift list loads, the gift's price leaves the
 * sender's coins and reaches the receiver, an image message carrying the gift goes out, and a
 * notice plays in the marquee. A second test has a local socket serve a cut-off image so the
 * download fails, then checks that nothing is left in the cache.
 */
package com.sellevik.social.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.ChatApi;
import backend.User;
import com.sellevik.social.GiftMarqueeManager;
import com.sellevik.social.R;
import com.sellevik.social.entity.GiftEntity;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.manager.SPManager;
import com.sellevik.social.utils.GsonUtils;
import io.rong.imlib.IMServer;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GiftActivityTest extends ImTest {

  @Test
  public void sendsAGiftPaidWithCoinsAndAnnouncedInTheMarquee() {
    User bob = user("13800050021", "Bob");
    User me = user("13800050022", "Me");
    // Both balances start at 100, and the gift picked below costs 10.
    me.chargeCoin = me.goldCoin = 100;
    signIn(me, true);
    ChatActivity chat = openChat(bob.userId).get();
    chat.findViewById(R.id.iv_gift).performClick();
    GiftActivity gift = Robolectric.buildActivity(GiftActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
    RecyclerView gifts = gift.findViewById(R.id.rv_gift);
    // Waiting for four child rows means every gift of the list is bound.
    await(() -> gifts.getChildCount() == 4);
    assertEquals("100.00", ((TextView) gift.findViewById(R.id.tv_coin)).getText().toString());
    List<String> marquee = new ArrayList<>();
    ((ViewGroup) gift.getWindow().getDecorView()).setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      @Override
      public void onChildViewAdded(View parent, View child) {
        marquee.add(((TextView) child.findViewById(R.id.tv_gift_desc)).getText().toString());
      }

      @Override
      public void onChildViewRemoved(View parent, View child) {
      }
    });
    // Carol may be messaged today already: the gift adds Bob to that list.
    SPManager.getInstance(app).putString("last_clear_date", new SimpleDateFormat("yyyyMMdd", Locale.getDefault()).format(new Date()));
    SPManager.getInstance(app).putString("user_id_list", "carol");
    gifts.getChildAt(0).performClick();
    gift.findViewById(R.id.tv_send_gift).performClick();
    await(gift::isFinishing);
    assertEquals("carol," + bob.userId, SPManager.getInstance(app).getString("user_id_list", ""));

    // Paying 10 of 100 leaves 90, both in the stored login info and on the server's user. Bob
    // gains the 10 as gift coins and as gold coins.
    assertEquals(90, LoginManager.getUserInfo().chargeCoin, 0);
    assertEquals(90, me.chargeCoin, 0);
    assertEquals(10, bob.giftCoin, 0);
    assertEquals(10, bob.goldCoin, 0);
    List<Message> sent = IMServer.messages(bob.userId);
    assertTrue(sent.get(sent.size() - 1).getContent() instanceof ImageMessage);
    // The message's extra is the gift entity as JSON, and its name matches the first gift in the
    // list.
    assertEquals("玫瑰", GsonUtils.fromJson(sent.get(sent.size() - 1).getExtra(), GiftEntity.class).giftName);
    await(() -> bob.userId.equals(SPManager.getInstance(app).getString("send_gift_user_list", "")));
    // After the gift the server reports the pair's chat as forever, which is what lets later
    // messages pass the send rules.
    assertTrue(ChatApi.of(server).forever(me.userId, bob.userId));
    // The system user's notice plays on the resumed screen and is not kept as a conversation.
    assertEquals(Arrays.asList("Me 送给 Bob 10 金币的礼物"), marquee);
    assertNull(conversation("10000"));
    // A screen that resumes while a notice plays (the old one not yet stopped) takes it over.
    GiftMarqueeManager.getInstance(app).addGiftToQueue("Me 送给 Bob 52 金币的礼物");
    // create, start and resume bring the next screen to resumed while the gift screen still
    // exists.
    NotifySettingActivity next = Robolectric.buildActivity(NotifySettingActivity.class).create().start().resume().get();
    assertNotNull(next.getWindow().getDecorView().findViewById(R.id.tv_gift_desc));
    assertNull(gift.getWindow().getDecorView().findViewById(R.id.tv_gift_desc));
  }

  @Test
  public void aDroppedImageDownloadLeavesNothingInTheCache() throws Exception {
    User bob = user("13800050023", "Bob");
    User me = user("13800050024", "Me");
    signIn(me, true);
    // The image host sends the headers and the start of the image, then the connection drops.
    ServerSocket host = new ServerSocket(0);
    new Thread(() -> {
      // The loop ends after close: accept then throws, the catch swallows it, and the condition is
      // checked again.
      while (!host.isClosed()) {
        try (Socket s = host.accept()) {
          s.getInputStream().read(new byte[4096]);
          // The headers promise 1000 bytes but only six follow, so the client is left mid-body.
          s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nGIF89a".getBytes());
          s.getOutputStream().flush();
          Thread.sleep(500);
          // A zero linger makes the close at the end of the try send a reset, so the client sees a
          // broken connection rather than a normal end.
          s.setSoLinger(true, 0);
        } catch (Exception ignored) {
        }
      }
    }).start();
    // The gift list route is replaced by one gift whose image URL points at the local host.
    server.route("gift/sort/getGiftList", true, c -> List.of(Map.of("giftId", "9", "giftName", "玫瑰", "giftCoin", 10,
        "giftUrl", "http://127.0.0.1:" + host.getLocalPort() + "/9.gif")));
    GiftActivity gift = Robolectric.buildActivity(GiftActivity.class,
        new Intent(app, GiftActivity.class).putExtra("targetId", bob.userId)).setup().get();
    RecyclerView gifts = gift.findViewById(R.id.rv_gift);
    await(() -> gifts.getChildCount() == 1);
    gifts.getChildAt(0).performClick();
    gift.findViewById(R.id.tv_send_gift).performClick();
    await(() -> "图片下载失败, 请重新发送".equals(ShadowToast.getTextOfLatestToast()));
    host.close();
    assertNull(gift.findImageInCache("9"));
  }
}
