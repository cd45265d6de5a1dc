/*
 * Tests the per-chat settings screen opened with a user id. It shows the peer's nickname, flips
 * the do-not-disturb level on the IM side, clears the history after a dialog confirmation, and
 * opens the report and profile screens. A second instance of the screen checks that the stored
 * level is read back when the screen reopens.
 */
package com.sellevik.social.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;
import backend.User;
import com.sellevik.social.R;
import io.rong.imlib.IMServer;
import io.rong.imlib.IRongCoreEnum.PushNotificationLevel;
import io.rong.message.TextMessage;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ChatSettingActivityTest extends ImTest {

  @Test
  public void showsTheUserKeepsDoNotDisturbAndClearsHistory() {
    User bob = user("13800050031", "Bob");
    User me = user("13800050032", "Me");
    signIn(me, true);
    // One delivered message gives the clear-history step something to remove.
    IMServer.deliver(bob.userId, me.userId, TextMessage.obtain("hi"));
    await(() -> IMServer.messages(bob.userId).size() == 1);

    ChatSettingActivity settings = open(bob.userId);
    await(() -> "Bob".contentEquals(((TextView) settings.findViewById(R.id.tv_nickname)).getText()));
    settings.findViewById(R.id.switch_view).performClick();
    // The tap counts as done once the IM side holds the blocked level for Bob.
    await(() -> IMServer.getLevel(bob.userId) == PushNotificationLevel.PUSH_NOTIFICATION_LEVEL_BLOCKED);
    // Reopened, the switch shows on: a tap turns it off.
    ChatSettingActivity again = open(bob.userId);
    // An await whose condition holds at once, placed so queued work from opening runs before the
    // tap.
    await(() -> true);
    again.findViewById(R.id.switch_view).performClick();
    assertEquals(PushNotificationLevel.PUSH_NOTIFICATION_LEVEL_ALL_MESSAGE, IMServer.getLevel(bob.userId));

    again.findViewById(R.id.tv_clear).performClick();
    // The confirm button is found in the dialog's view tree by its text and then clicked.
    find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "清空聊天记录").performClick();
    await(() -> "聊天记录已清空".equals(ShadowToast.getTextOfLatestToast()));
    assertTrue(IMServer.messages(bob.userId).isEmpty());

    again.findViewById(R.id.tv_reprot).performClick();
    Intent report = shadowOf(again).getNextStartedActivity();
    assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
    // The report screen gets the peer under the targetId extra, while this screen itself takes it
    // as id.
    assertEquals(bob.userId, report.getStringExtra("targetId"));
    again.findViewById(R.id.layout_info).performClick();
    assertEquals(UserDetailActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
  }

  private ChatSettingActivity open(String userId) {
    // setup runs the activity through create, start and resume.
    return Robolectric.buildActivity(ChatSettingActivity.class,
        new Intent(app, ChatSettingActivity.class).putExtra("id", userId)).setup().get();
  }
}
