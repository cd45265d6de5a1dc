/*
 * Walks each login route through the real screens and the test server: SMS code, password,
 * forgotten password, first password, WeChat, one-tap with a SIM number, the agreement links and
 * an expired token. Each test checks the screen that opens next and the session LoginManager
 * holds. Some also call the login endpoint directly to prove which password the server now
 * accepts.
 */
package com.sellevik.social.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import com.sellevik.social.R;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.entity.req.LoginReq;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.manager.SPManager;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.StartActivity;
import com.sellevik.social.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import io.rong.imlib.IMServer;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The login jobs, each driven through the screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest extends AccountTest {

  @Test
  public void smsCodeLoginStoresSessionConnectsImAndAsksForPassword() {
    LoginActivity login = open(LoginActivity.class);
    type(login, R.id.et_user_account, "13800000001");
    click(login, R.id.tv_get_code);
    await(() -> server.lastSmsCode("13800000001") != null);
    // Once a code has been sent, the get-code button is disabled.
    await(() -> !((TextView) login.findViewById(R.id.tv_get_code)).isEnabled());
    type(login, R.id.et_code, server.lastSmsCode("13800000001"));
    click(login, R.id.tv_login);
    // The agreement was not ticked, so login waits on the agreement dialog; confirming it lets the
    // request go.
    confirmAgreement();

    Intent next = awaitNext(login);
    // A new SMS account has no password yet, so the next screen is SetPassActivity.
    assertEquals(SetPassActivity.class.getName(), next.getComponent().getClassName());
    MyUserInfo user = LoginManager.getUserInfo();
    assertEquals("13800000001", user.phone);
    assertEquals("13800000001", LoginManager.getUserLoginPhone());
    // The IM connection and token come after the login reply, so the test waits for them. The
    // connected IM user must equal the logged-in user id.
    await(() -> LoginManager.getTencentToken() != null && user.userId.equals(IMServer.connectedUser()));
  }

  @Test
  public void passwordLoginRefusesWrongPasswordThenLogsIn() {
    userWithPassword("13800000002", "abc123");
    // clearData drops the session that userWithPassword's login created, so the form starts logged
    // out.
    LoginManager.clearData();
    LoginActivity login = open(LoginActivity.class);
    click(login, R.id.tv_chang_login_type);
    // Ticking the agreement here means no dialog appears on login.
    click(login, R.id.tv_agree);
    type(login, R.id.et_user_account, "13800000002");
    // One wrong character in the password is enough for the server to refuse the login.
    type(login, R.id.et_password, "abc124");
    click(login, R.id.tv_login);
    await(() -> "账号或密码错误".equals(toast()));

    type(login, R.id.et_password, "abc123");
    click(login, R.id.tv_login);
    // The account has a password but no profile yet.
    assertEquals(SetUserInfoActivity.class.getName(), awaitNext(login).getComponent().getClassName());
    assertTrue(LoginManager.isLogin());
  }

  @Test
  public void forgotPasswordReplacesThePassword() {
    userWithPassword("13800000003", "abc123");
    LoginManager.clearData();
    LoginActivity login = open(LoginActivity.class);
    type(login, R.id.et_user_account, "13800000003");
    // Forgot-password opens ForgotPassActivity, which requests a code for the typed number on its
    // own.
    click(login, R.id.tv_forgot_pass);
    ForgotPassActivity forgot = open(ForgotPassActivity.class, awaitNext(login));
    await(() -> server.lastSmsCode("13800000003") != null);
    type(forgot, R.id.et_code, server.lastSmsCode("13800000003"));
    click(forgot, R.id.tv_next);
    // A correct code leads on to SetPassActivity.
    SetPassActivity setPass = open(SetPassActivity.class, awaitNext(forgot));
    type(setPass, R.id.et_password, "new456");
    click(setPass, R.id.tv_next);
    // Saving the new password closes both screens.
    await(() -> setPass.isFinishing() && forgot.isFinishing());
    assertEquals(text(R.string.set_success), toast());

    OkHttpManager http = OkHttpManager.getInstance();
    String url = "https://api.example/homeboard/user/manager/userLogin";
    // Direct calls to the login endpoint: the old password now fails and the new one succeeds.
    assertFalse(http.postJsonSync(url, new LoginReq("13800000003", "abc123"), Object.class).isSuccess());
    assertTrue(http.postJsonSync(url, new LoginReq("13800000003", "new456"), Object.class).isSuccess());
  }

  @Test
  public void setPasswordAfterFirstLoginLeadsToProfileSetup() {
    login("13800000004");
    // page_type 1 with the phone marks the first-login flow, so saving leads on to profile setup.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPassActivity.class)
        .putExtra("phone", "13800000004").putExtra("page_type", 1);
    SetPassActivity setPass = open(SetPassActivity.class, intent);
    type(setPass, R.id.et_password, "abc123");
    click(setPass, R.id.tv_next);
    assertEquals(SetUserInfoActivity.class.getName(), awaitNext(setPass).getComponent().getClassName());
    assertTrue(OkHttpManager.getInstance().postJsonSync("https://api.example/homeboard/user/manager/userLogin",
        new LoginReq("13800000004", "abc123"), Object.class).isSuccess());
  }

  @Test
  public void wechatLoginTakesTheCodeWeChatDelivers() {
    // initConfig sets up the WeChat API that the WeChat button uses.
    MyApplication.initConfig();
    LoginActivity login = open(LoginActivity.class);
    click(login, R.id.iv_wechat);
    confirmAgreement();

    // WeChat answers the SendAuth.Req by starting the app's WXEntryActivity with the response.
    SendAuth.Resp resp = new SendAuth.Resp();
    // A successful SendAuth response carrying the code wx-code-1.
    resp.errCode = BaseResp.ErrCode.ERR_OK;
    resp.code = "wx-code-1";
    Bundle bundle = new Bundle();
    resp.toBundle(bundle);
    // The token, target package, sendresp content and bundle are what MMessageActV2.send packs
    // into the intent that WXEntryActivity receives.
    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
    MMessageActV2.Args args = new MMessageActV2.Args();
    args.targetPkgName = login.getPackageName();
    args.content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID";
    args.token = "com.tencent.mm.openapi.token";
    args.bundle = bundle;
    MMessageActV2.send(login, args);
    // The started intent is only recorded here, so it is opened by hand as WXEntryActivity.
    Intent delivered = shadowOf(login).getNextStartedActivity();
    WXEntryActivity entry = open(WXEntryActivity.class, delivered);
    // WXEntryActivity finishes as soon as it has passed the code on.
    assertTrue(entry.isFinishing());

    // The login screen logs in with the code; with no profile yet, SetUserInfoActivity opens.
    assertEquals(SetUserInfoActivity.class.getName(), awaitNext(login).getComponent().getClassName());
    assertTrue(LoginManager.isLogin());
  }

  @Test
  public void oneTapLoginWithSimNumber() {
    // A system property read as the SIM's phone number. It is cleared in finally so later tests
    // see no SIM.
    System.setProperty("verify.sim.phone", "13800000005");
    try {
      // Marks the permission agreement as accepted so StartActivity continues to the login screen.
      SPManager.getInstance(RuntimeEnvironment.getApplication()).putBoolean("is_agree_open_permission", true);
      MyApplication.initConfig();
      await(() -> true);
      StartActivity start = open(StartActivity.class);
      // Advances the clock one second so StartActivity's delayed step starts LoginActivity.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
      LoginActivity login = open(LoginActivity.class, awaitNext(start));
      // One-tap logs in with no typing and continues to profile setup.
      assertEquals(SetUserInfoActivity.class.getName(), awaitNext(login).getComponent().getClassName());
      assertEquals("13800000005", LoginManager.getUserInfo().phone);
    } finally {
      System.clearProperty("verify.sim.phone");
    }
  }

  @Test
  public void agreementLinksOpenTheirPages() {
    LoginActivity login = open(LoginActivity.class);
    TextView agree = login.findViewById(R.id.tv_agree);
    // The agreement text holds ClickableSpans in a fixed order: service agreement first, then
    // privacy policy.
    ClickableSpan[] links = ((Spanned) agree.getText()).getSpans(0, agree.length(), ClickableSpan.class);
    String[] pages = {"ServiceAgreement.html", "PrivacyPolicy.html"};
    int[] titles = {R.string.user_service_agreement, R.string.privacy_policy};
    for (int i = 0; i < 2; i++) {
      links[i].onClick(agree);
      WebViewActivity web = open(WebViewActivity.class, awaitNext(login));
      assertEquals(text(titles[i]), ((TextView) web.findViewById(R.id.tv_title_text)).getText().toString());
      assertTrue(shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl()
          .endsWith("/service/guidline/" + pages[i]));
      // Each agreement page's WebView must refuse mixed content.
      assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW,
          ((WebView) web.findViewById(R.id.web_view)).getSettings().getMixedContentMode());
    }
  }

  @Test
  public void oneTapWithoutSimKeepsTheForm() {
    // Same start as the one-tap test but with no SIM property. After a further second the login
    // screen has started nothing and is still open.
    SPManager.getInstance(RuntimeEnvironment.getApplication()).putBoolean("is_agree_open_permission", true);
    MyApplication.initConfig();
    StartActivity start = open(StartActivity.class);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    LoginActivity login = open(LoginActivity.class, awaitNext(start));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertNull(shadowOf(login).getNextStartedActivity());
    assertFalse(login.isFinishing());
  }

  @Test
  public void expiredTokenLogsOutThroughTheGlobalHandler() {
    login("13800000006");
    // Every token issued so far becomes invalid, so setPass's request gets the expired-token
    // reply.
    server.expireTokens();
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetPassActivity.class)
        .putExtra("phone", "13800000006").putExtra("page_type", 1);
    SetPassActivity setPass = open(SetPassActivity.class, intent);
    type(setPass, R.id.et_password, "abc123");
    click(setPass, R.id.tv_next);
    Intent[] started = new Intent[1];
    // The global handler starts LoginActivity from the application context, so the test reads the
    // application's started activities rather than setPass's.
    await(() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
    assertEquals(text(R.string.token_invalid), toast());
    assertFalse(LoginManager.isLogin());
    Intent next = started[0];
    assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    // The screen's callback got nothing: no failure toast of its own, no next screen.
    assertEquals(1, ShadowToast.shownToastCount());
    assertNull(shadowOf(setPass).getNextStartedActivity());
  }
}
