package com.sellevik.social.message;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.User;
import com.sellevik.social.R;
import io.rong.imlib.IMServer;
import io.rong.message.TextMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest extends ImTest {

  @Test
  public void vipSendsTextAndSeesTheReply() {
    User bob = user("13800050011", "Bob");
    User me = user("13800050012", "Me");
    // VIP status lets this send pass. A user who is not VIP, with no allow-list entry and no
    // forever chat, is refused.
    me.isVip = 1;
    signIn(me, true);
    ChatActivity chat = openChat(bob.userId).get();
    RecyclerView messages = chat.findViewById(R.id.rc_message_list);
    EditText input = chat.findViewById(R.id.rc_edit_text);
    input.setText("hello bob");
    chat.findViewById(R.id.rc_send).performClick();
    // The send counts as done once the list holds the one message and the input box has been
    // cleared.
    await(() -> messages.getAdapter().getItemCount() == 1 && input.getText().length() == 0);
    // The IM side holds the text as sent, read back from Bob's message list.
    assertEquals("hello bob", ((TextMessage) IMServer.messages(bob.userId).get(0).getContent()).getContent());

    IMServer.deliver(bob.userId, me.userId, TextMessage.obtain("hello me"));
    await(() -> find(messages, "hello me") != null);
    assertEquals("Bob", ((TextView) chat.findViewById(R.id.rc_title_text)).getText().toString());
    // What the open chat shows counts as read.
    assertEquals(0, IMServer.totalUnread());

    chat.findViewById(R.id.rc_title_right).performClick();
    assertEquals(ChatSettingActivity.class.getName(), shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
  }
}
