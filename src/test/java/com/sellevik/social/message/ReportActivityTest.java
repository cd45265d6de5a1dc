/*
 * Checks ReportActivity against the test server. Submitting an empty reason only shows a prompt
 * toast. Submitting with a reason closes the screen with a success toast and leaves a report on
 * the server naming the reporter, the reported user and the text.
 */
package com.sellevik.social.message;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.EditText;
import backend.ChatApi;
import backend.User;
import com.sellevik.social.R;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest extends ImTest {

  @Test
  public void needsAReasonThenTheServerKeepsTheReport() {
    User bob = user("13800050041", "Bob");
    User me = user("13800050042", "Me");
    login(me.phone);
    ReportActivity report = Robolectric.buildActivity(ReportActivity.class,
        new Intent(app, ReportActivity.class).putExtra("targetId", bob.userId)).setup().get();
    // Nothing has been typed yet, so the tap is refused with the prompt toast and nothing is sent.
    report.findViewById(R.id.tv_submit).performClick();
    await(() -> "请输入举报原因".equals(ShadowToast.getTextOfLatestToast()));

    ((EditText) report.findViewById(R.id.et_content)).setText("骚扰信息");
    report.findViewById(R.id.tv_submit).performClick();
    await(report::isFinishing);
    assertEquals("举报成功", ShadowToast.getTextOfLatestToast());
    // Index 0 is the first report the server's ChatApi holds, and this test sends just one.
    Map<String, String> kept = ChatApi.of(server).reports.get(0);
    assertEquals(me.userId, kept.get("reporter"));
    assertEquals(bob.userId, kept.get("reportedUserId"));
    assertEquals("骚扰信息", kept.get("reportContent"));
  }
}
