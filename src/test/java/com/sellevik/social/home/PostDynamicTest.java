/*
 * Tests posting a moment through PostDynamicActivity. An account without real-name data is sent to
 * RealNameAuthActivity. An empty text is refused, a captured photo is posted and appears in the
 * home feed, and page type 0 posts its single file, or only the text when the list is empty. A
 * file that cannot be uploaded posts nothing. Helpers create a verified account, write small files
 * to the cache directory, and open the post screen with the paths as a JSON array.
 */
package com.sellevik.social.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.User;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.me.RealNameAuthActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PostDynamicTest extends HomeTestBase {

  /**
   * Sets a real name and ID number on the server's user record, then logs in. The token requested
   * by saveTencentToken only appears later, so the helper waits for it before returning.
   */
  private void verifiedUser(String phone) {
    user(phone, "发布者");
    User u = server.userByPhone(phone);
    u.realName = "张三";
    u.idCard = "110101199003071234";
    login(phone);
    LoginManager.saveTencentToken();
    await(() -> LoginManager.getTencentToken() != null);
  }

  /**
   * Writing three bytes makes the path name a real, non-empty file that an upload can read. The
   * extension in the name is what later checks look for, for example ".mp4".
   */
  private static String file(String name) throws IOException {
    File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      out.write(new byte[] {1, 2, 3});
    }
    return f.getAbsolutePath();
  }

  /** Opens the post screen on the given paths and page type, enters the text and taps post. */
  private static PostDynamicActivity post(String filePaths, int pageType, String text) {
    // FILE_PATH holds the paths as a JSON array string, for example ["…/VID_1.mp4"], or [] when
    // there are none.
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDynamicActivity.class)
        .putExtra(PostDynamicActivity.FILE_PATH, filePaths)
        .putExtra(PostDynamicActivity.PAGE_TYPE, pageType);
    PostDynamicActivity post = Robolectric.buildActivity(PostDynamicActivity.class, intent).setup().get();
    ((EditText) post.findViewById(R.id.et_content)).setText(text);
    post.findViewById(R.id.tv_post).performClick();
    return post;
  }

  @Test
  public void unverifiedUserIsSentToRealNameAuth() {
    // This account has no real name or ID number, so the edit button shows need_real_auth and
    // opens the auth screen instead of capture.
    user("13900000004", "未实名");
    MainActivity main = openMain();
    main.findViewById(R.id.iv_edit).performClick();
    assertEquals(main.getString(R.string.need_real_auth), toast());
    assertEquals(RealNameAuthActivity.class.getName(),
        shadowOf(main).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void capturedPhotoIsPostedAndTheFeedRefreshes() throws IOException {
    verifiedUser("13900000005");
    // Camera and microphone are granted before the edit tap so the capture screen can open.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
    MainActivity main = openMain();
    // The feed starts with 0 rows, so a count of 1 afterwards can only be the new post.
    RecyclerView rv = list(main, R.id.rv_moments, 0);
    main.findViewById(R.id.iv_edit).performClick();
    CaptureActivity capture = next(main, CaptureActivity.class);
    // Type 1 is what the edit button passes to capture. It is passed on unchanged as the post
    // screen's page type.
    assertEquals(1, capture.getIntent().getIntExtra("type", 0));
    // the emulated device has no camera picture: hand over a file as CaptureActivity.goPost does
    Intent intent = new Intent(capture, PostDynamicActivity.class)
        .putExtra(PostDynamicActivity.FILE_PATH, "[\"" + file("IMG_1.jpg") + "\"]")
        .putExtra(PostDynamicActivity.PAGE_TYPE, capture.getIntent().getIntExtra("type", 0));
    PostDynamicActivity post = Robolectric.buildActivity(PostDynamicActivity.class, intent).setup().get();
    // The first tap has empty text: it only shows please_enter_content.
    post.findViewById(R.id.tv_post).performClick();
    assertEquals(post.getString(R.string.please_enter_content), toast());
    ((EditText) post.findViewById(R.id.et_content)).setText("今天天气好");
    post.findViewById(R.id.tv_post).performClick();
    // The post screen finishes once the post is accepted. After that the feed reloads to one row
    // and the author's moment count becomes 1.
    await(post::isFinishing);
    await(() -> rv.getAdapter().getItemCount() == 1);
    assertEquals("今天天气好", ((TextView) row(rv, 0, R.id.tv_content)).getText().toString());
    assertEquals(1, server.userByPhone("13900000005").myCircleNum);
  }

  @Test
  public void typeZeroPublishesTheSingleFileThroughHomePublish() throws IOException {
    verifiedUser("13900000006");
    // Page type 0 with one video file.
    PostDynamicActivity post = post("[\"" + file("VID_1.mp4") + "\"]", 0, "一段视频");
    await(post::isFinishing);
    // Reads the author's own list, page 1 with 10 per page, directly from the server to see what
    // was stored. It must name the .mp4 and carry type 2, the same media type the video moment in
    // RecommendTest uses.
    Object page = sync("myCircle/manager/getMyCircleListByPage",
        new com.sellevik.social.entity.req.GetWorkReq(LoginManager.getUserInfo().userId, 1, 10));
    assertTrue(page.toString(), page.toString().contains(".mp4") && page.toString().contains("\"type\":2"));
  }

  @Test
  public void typeZeroWithoutAFilePostsTheText() {
    verifiedUser("13900000008");
    // An empty array with type 0: the text alone is posted.
    PostDynamicActivity post = post("[]", 0, "只有文字");
    await(post::isFinishing);
    assertEquals(1, server.userByPhone("13900000008").myCircleNum);
  }

  @Test
  public void aFailedUploadPostsNothing() {
    verifiedUser("13900000007");
    // The path does not exist, so its one image fails to upload. The toast reports the number of
    // failed images, and no moment is created.
    PostDynamicActivity post = post("[\"/no/such/IMG_2.jpg\"]", 1, "发不出去");
    await(() -> "1张图片上传失败，请重试".equals(toast()));
    assertEquals(0, server.userByPhone("13900000007").myCircleNum);
  }
}
