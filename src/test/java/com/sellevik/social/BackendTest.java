package com.sellevik.social;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import backend.BackendServer;
import com.sellevik.social.entity.req.GetSmsCodeReq;
import com.sellevik.social.entity.req.SMSReq;
import com.sellevik.social.entity.resp.LoginResp;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.net.OkHttpManager;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import org.junit.After;
import org.junit.Before;

/** Base of the tests that run jobs against the backend stand-in: starts it and points the app at it. */
public abstract class BackendTest {
  protected BackendServer server;

  @Before
  public void startServer() {
    server = BackendServer.start();
    System.setProperty("server.url", server.url());
  }

  @After
  public void stopServer() throws Exception {
    // Calls still running finish in this test, so their callbacks do not land in the next one.
    Field client = OkHttpManager.class.getDeclaredField("client");
    client.setAccessible(true);
    Dispatcher dispatcher = ((OkHttpClient) client.get(OkHttpManager.getInstance())).dispatcher();
    await(() -> dispatcher.runningCallsCount() == 0);
    System.clearProperty("server.url");
    server.stop();
  }

  /** True once no OkHttpManager call is queued or running, so every callback has posted what it posts. */
  protected static boolean netIdle() {
    try {
      Field client = OkHttpManager.class.getDeclaredField("client");
      client.setAccessible(true);
      Dispatcher d = ((OkHttpClient) client.get(OkHttpManager.getInstance())).dispatcher();
      return d.runningCallsCount() == 0 && d.queuedCallsCount() == 0;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Logs a user in through the SMS-code endpoints and stores the session as LoginActivity.startNext does. */
  protected MyUserInfo login(String phone) {
    OkHttpManager http = OkHttpManager.getInstance();
    http.postJsonSync("https://api.example/homeboard/tencent/sms/sendSmsCode", new GetSmsCodeReq(phone), String.class);
    LoginResp resp = http.<LoginResp>postJsonSync("https://api.example/homeboard/tencent/sms/smsCodeLogin",
        new SMSReq(phone, server.lastSmsCode(phone)), LoginResp.class).getData();
    LoginManager.saveUserInfo(resp.user);
    LoginManager.saveUserToken(resp.token);
    LoginManager.saveUserLoginPhone(phone);
    return resp.user;
  }

  /** Runs the main looper until the condition holds: replies of the server arrive on OkHttp's threads. */
  protected static void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10_000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    shadowOf(Looper.getMainLooper()).idle();
  }
}
