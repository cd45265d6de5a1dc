/*
 * Exercises OkHttpManager's asynchronous postJson against the test backend, through a helper that
 * turns the callback into a return value. One test shows a good reply giving typed data and a
 * refused login giving the server's own code and message. The other shows that an unknown path and
 * a body that cannot become the asked type give the local codes HTTP_ERROR_BASE plus the status,
 * and PARSE_ERROR_CODE.
 */
package com.sellevik.social.net;

import static org.junit.Assert.assertEquals;

import com.google.gson.reflect.TypeToken;
import com.sellevik.social.BackendTest;
import com.sellevik.social.entity.req.BaseReq;
import com.sellevik.social.entity.req.LoginReq;
import com.sellevik.social.entity.resp.MyUserInfo;
import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** OkHttpManager's reading of the backend's replies: the envelope, its error codes and HTTP failures. */
@RunWith(RobolectricTestRunner.class)
public class OkHttpManagerTest extends BackendTest {

  /** Posts asynchronously and returns what reached the callback: the data, or the ApiError. */
  private static Object post(String path, Object body, Type type) {
    // Both callbacks write into this one reference, and the wait ends once it is set; a success
    // with null data leaves it unset, so the wait would go on.
    AtomicReference<Object> got = new AtomicReference<>();
    OkHttpManager.getInstance().postJson("https://api.example/homeboard/" + path, body, type,
        new OkHttpManager.ApiCallback<Object>() {
          @Override
          public void onSuccess(Object data) {
            got.set(data);
          }

          @Override
          public void onFailure(ApiError error) {
            got.set(error);
          }
        });
    await(() -> got.get() != null);
    return got.get();
  }

  @Test
  public void successGivesDataAndRefusalGivesServerMessage() {
    String id = login("13800000030").userId;
    MyUserInfo me = (MyUserInfo) post("user/manager/getUserInfo", new BaseReq(id), MyUserInfo.class);
    assertEquals("13800000030", me.phone);

    // Wrong password for a registered phone: the backend's code 400 and its message reach
    // onFailure as sent.
    ApiError refused = (ApiError) post("user/manager/userLogin", new LoginReq("13800000030", "nope12"), String.class);
    assertEquals(400, refused.getCode());
    assertEquals("账号或密码错误", refused.getMessage());
  }

  @Test
  public void httpErrorAndUnreadableBodyGiveLocalCodes() {
    String id = login("13800000031").userId;
    ApiError http = (ApiError) post("no/such/endpoint", null, String.class);
    // The HTTP status is added to HTTP_ERROR_BASE, so a 404 gives HTTP_ERROR_BASE + 404.
    assertEquals(OkHttpManager.HTTP_ERROR_BASE + 404, http.getCode());

    // The hobby list cannot be read as the object the caller asks for.
    ApiError parse = (ApiError) post("hobbies/manager/getHobbyList", new BaseReq(id), MyUserInfo.class);
    assertEquals(OkHttpManager.PARSE_ERROR_CODE, parse.getCode());
    // The same request read as a list succeeds, so the parse error above comes from the asked type
    // alone; the backend's list has 12 hobbies.
    List<?> hobbies = (List<?>) post("hobbies/manager/getHobbyList", new BaseReq(id),
        new TypeToken<List<Object>>() {}.getType());
    assertEquals(12, hobbies.size());
  }
}
