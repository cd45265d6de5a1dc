/*
 * Covers account screens against the backend server: real-name verification with its face check,
 * failure and validation rules, the settings links and logout, and account deletion. Each test
 * first creates a user with its own phone. Verification goes through auth, which grants camera and
 * audio before building the screen, and then submit, which fills name and ID and taps confirm.
 * Results are read from toasts, finishing state, the server's user record and LoginManager.
 */
package com.sellevik.social.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.widget.EditText;
import backend.BackendServer;
import com.sellevik.social.R;
import com.sellevik.social.login.LoginActivity;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.NotifySettingActivity;
import java.util.Calendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountTest extends MeTest {

  private RealNameAuthActivity auth() {
    Application app = RuntimeEnvironment.getApplication();
    // Both permissions are granted before the activity is built and set up, so the screen starts
    // with them already held.
    shadowOf(app).grantPermissions("android.permission.CAMERA", "android.permission.RECORD_AUDIO");
    return Robolectric.buildActivity(RealNameAuthActivity.class).setup().get();
  }

  /**
   * Replaces both fields on every call, so repeated submissions on one screen start from exactly
   * the given values.
   */
  private static void submit(RealNameAuthActivity a, String name, String id) {
    ((EditText) a.findViewById(R.id.et_name)).setText(name);
    ((EditText) a.findViewById(R.id.et_id_card)).setText(id);
    click(a, R.id.tv_sure);
  }

  @Test
  public void realNameVerifiedByFaceIsStoredOnServerAndApp() {
    user("13800000090", "我");
    RealNameAuthActivity a = auth();
    submit(a, "张三", "110101199003071234");
    // Success shows only after the server round trip; the screen then finishes and both the server
    // and LoginManager hold the verification.
    await(() -> a.getString(R.string.auth_success).equals(toast()));
    assertTrue(a.isFinishing());
    assertEquals("110101199003071234", server.userByPhone("13800000090").idCard);
    assertEquals("张三", server.userByPhone("13800000090").realName);
    assertTrue(LoginManager.isAuth());
  }

  @Test
  public void realNameWhoseResultUploadFailsIsNotStored() {
    user("13800000092", "我");
    // With the result upload failing, the app must stay unverified and the screen stay open.
    server.route("tencent/sdk/getFaceVerifyResult", true, c -> {
      throw new BackendServer.Fail(BackendServer.FAIL, "网络异常");
    });
    RealNameAuthActivity a = auth();
    submit(a, "张三", "110101199003071234");
    await(() -> "网络异常".equals(toast()));
    assertFalse(LoginManager.isAuth());
    assertFalse(a.isFinishing());
  }

  @Test
  public void realNameRules() {
    user("13800000091", "我");
    RealNameAuthActivity a = auth();
    // An ID whose birth year is ten years before the current year belongs to a minor and must hit
    // the under-18 toast.
    int minorYear = Calendar.getInstance().get(Calendar.YEAR) - 10;
    // Each row is name, ID, expected toast; in turn they cover a one-character name, an empty ID,
    // a 13-digit ID and a minor's ID.
    String[][] cases = {
        {"张", "110101199003071234", a.getString(R.string.please_enter_real_name)},
        {"张三", "", a.getString(R.string.please_enter_id_card)},
        {"张三", "1101011990030", a.getString(R.string.please_enter_real_id_card)},
        {"张三", "110101" + minorYear + "0101123X", a.getString(R.string.age_no_18)},
    };
    for (String[] c : cases) {
      submit(a, c[0], c[1]);
      // Each case waits for its own toast before the next submission overwrites the fields.
      await(() -> c[2].equals(toast()));
    }
    submit(a, "李四", "110101900307123"); // a valid 15-digit number of an adult goes on to the face check
    await(() -> a.getString(R.string.auth_success).equals(toast()));
    // A second screen opens with the verified ID filled in, and submitting it unchanged is
    // rejected as the same information.
    RealNameAuthActivity again = auth();
    assertEquals("110101900307123", ((EditText) again.findViewById(R.id.et_id_card)).getText().toString());
    click(again, R.id.tv_sure);
    await(() -> a.getString(R.string.auth_info_same).equals(toast()));
  }

  @Test
  public void settingsScreensAndLogout() {
    user("13800000100", "我");
    SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
    click(a, R.id.tv_notify);
    assertEquals(NotifySettingActivity.class.getName(), next(a).getComponent().getClassName());
    click(a, R.id.tv_about_us);
    AboutUsActivity about = open(a, AboutUsActivity.class);
    assertEquals(about.getString(R.string.app_name), text(about, R.id.tv_about_app_name));
    assertTrue(text(about, R.id.tv_about_version).startsWith("V"));
    click(a, R.id.tv_logout);
    // Logout goes through a confirm dialog; confirming finishes settings, starts the login screen
    // and clears the session.
    ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
    await(() -> a.isFinishing());
    assertEquals(LoginActivity.class.getName(), next(a).getComponent().getClassName());
    assertFalse(LoginManager.isLogin());
  }

  @Test
  public void deleteAccountThenSamePhoneStartsNewAccount() {
    // The other user is created first because user() leaves the session with the last login, so
    // the follow is made by the account that gets deleted.
    String followed = user("13800000111", "他");
    String id = user("13800000110", "我");
    follow(followed);
    SettingActivity a = Robolectric.buildActivity(SettingActivity.class).setup().get();
    click(a, R.id.tv_delete_account);
    ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
    await(() -> a.isFinishing());
    assertNull(server.userByPhone("13800000110"));
    // Deleting the account also drops its follow, so the followed user's fan count returns to
    // zero.
    assertEquals(0, server.userByPhone("13800000111").fan);
    assertFalse(LoginManager.isLogin());
    // Logging in again with the deleted phone gives a different user id, a new account.
    assertNotEquals(id, login("13800000110").userId);
  }
}
