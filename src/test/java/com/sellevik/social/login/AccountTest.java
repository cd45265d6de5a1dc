package com.sellevik.social.login;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;
import com.sellevik.social.BackendTest;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.SetPasswordReq;
import com.sellevik.social.net.OkHttpManager;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Helpers for driving the account screens: type, click, follow the next screen, read the latest toast. */
abstract class AccountTest extends BackendTest {

  static <T extends Activity> T open(Class<T> cls, Intent intent) {
    return Robolectric.buildActivity(cls, intent).setup().get();
  }

  static <T extends Activity> T open(Class<T> cls) {
    return open(cls, new Intent(RuntimeEnvironment.getApplication(), cls));
  }

  static void type(Activity a, int id, String text) {
    ((TextView) a.findViewById(id)).setText(text);
  }

  static void click(Activity a, int id) {
    a.findViewById(id).performClick();
    await(() -> true);
  }

  /** Confirms the agreement dialog the login screen shows while the agreement is not yet accepted. */
  static void confirmAgreement() {
    Dialog dialog = ShadowDialog.getLatestDialog();
    dialog.findViewById(R.id.confirm).performClick();
  }

  /** Waits until the activity starts another one and returns its intent. */
  static Intent awaitNext(Activity a) {
    Intent[] next = new Intent[1];
    await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
    return next[0];
  }

  static String toast() {
    return ShadowToast.getTextOfLatestToast();
  }

  static String text(int resId) {
    return RuntimeEnvironment.getApplication().getString(resId);
  }

  /** A logged-in account with this password, set through the setPassword endpoint. */
  void userWithPassword(String phone, String pass) {
    login(phone);
    OkHttpManager.getInstance().postJsonSync("https://api.example/homeboard/user/manager/setPassword",
        new SetPasswordReq(phone, pass), String.class);
  }
}
