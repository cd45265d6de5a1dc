/*
 * Covers the launch screen's consent flow. Without stored consent StartActivity shows a dialog
 * whose protocol text carries clickable links and whose tv_iKnow button stores
 * IS_AGREE_OPEN_PERMISSION through SPManager. With the flag set, by that button or beforehand,
 * LoginActivity is started within a second of main looper time, and the first test also checks
 * that StartActivity finishes. The second test shows stored consent skips the dialog.
 */
package com.sellevik.social.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;
import com.sellevik.social.R;
import com.sellevik.social.constant.SPKey;
import com.sellevik.social.login.LoginActivity;
import com.sellevik.social.login.WebViewActivity;
import com.sellevik.social.manager.SPManager;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

  @Test
  public void agreeingStoresConsentAndOpensTheLoginForm() {
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());

    TextView protocol = dialog.findViewById(R.id.tv_protocol);
    Spanned text = (Spanned) protocol.getText();
    // Index 1 picks the second link in the protocol text, the one that opens WebViewActivity on
    // the privacy policy page.
    text.getSpans(0, text.length(), ClickableSpan.class)[1].onClick(protocol);
    Intent web = shadowOf(start).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
    assertEquals("https://docs.example/service/guidline/PrivacyPolicy.html", web.getStringExtra(WebViewActivity.KEY_HTML_URL));

    dialog.findViewById(R.id.tv_iKnow).performClick();
    // The flag is written when the button is tapped, before the delayed move to the login screen.
    assertTrue(SPManager.getInstance(start).getBoolean(SPKey.IS_AGREE_OPEN_PERMISSION, false));
    // The login screen is started after a delay, so the main looper's clock is moved on a second
    // before looking for it.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    Intent next = shadowOf(start).getNextStartedActivity();
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(start.isFinishing());

    // Built from the intent StartActivity sent, so the form appears as it would after launch.
    LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    assertEquals(View.VISIBLE, login.findViewById(R.id.tv_login).getVisibility());
  }

  @Test
  public void storedConsentSkipsTheDialog() {
    // The same key the dialog button writes in the other test, stored before the activity is
    // created.
    SPManager.getInstance(RuntimeEnvironment.getApplication()).putBoolean(SPKey.IS_AGREE_OPEN_PERMISSION, true);
    StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
    assertNull(ShadowDialog.getLatestDialog());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(LoginActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
  }
}
