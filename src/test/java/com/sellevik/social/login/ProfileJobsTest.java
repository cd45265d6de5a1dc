/*
 * Drives first-login profile setup through the real screens against the backend server. A fresh
 * login is routed by the start screen to profile setup. An avatar picked from a file is uploaded
 * and shown back, the info form is validated and filled, and hobbies are chosen. The saved profile
 * then sends the start screen to the main screen, and a failing hobby-list request must surface
 * the server's message as a toast.
 */
package com.sellevik.social.login;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;
import androidx.recyclerview.widget.RecyclerView;
import backend.BackendServer;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.manager.SPManager;
import com.sellevik.social.start.StartActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/** Profile setup after the first login, and the start screen's routing of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileJobsTest extends AccountTest {

  /**
   * Marks permission consent as given so the start screen does not stop there, opens it, and lets
   * one second of main-looper time pass so its delayed work runs. It returns the intent the screen
   * starts next, which depends on the current login and any saved profile.
   */
  private Intent start() {
    Application app = RuntimeEnvironment.getApplication();
    SPManager.getInstance(app).putBoolean("is_agree_open_permission", true);
    StartActivity start = open(StartActivity.class);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    return awaitNext(start);
  }

  @Test
  public void startSendsUserWithoutProfileToSetup() {
    login("13800000020");
    // A fresh login has no saved profile, so routing lands on profile setup.
    assertEquals(SetUserInfoActivity.class.getName(), start().getComponent().getClassName());
  }

  @Test
  public void profileSetupUploadsAvatarAndSavesInfoAndHobbies() throws Exception {
    login("13800000021");
    LoginManager.saveTencentToken();
    // The token is filled in the background, so the test waits for it before opening setup.
    await(() -> LoginManager.getTencentToken() != null);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetUserInfoActivity.class).putExtra("edit", false);
    SetUserInfoActivity info = open(SetUserInfoActivity.class, intent);

    // A solid red 64x64 PNG in the cache dir serves as the picked photo, so the round trip can be
    // checked by pixel colour.
    File png = new File(info.getCacheDir(), "avatar.png");
    Bitmap red = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(png)) {
      red.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    click(info, R.id.layout_header);
    Intent pick = shadowOf(info).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    // Returning the file URI as the gallery result starts the upload; the header turns red only
    // once the uploaded image has been loaded back.
    shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
    ImageView header = info.findViewById(R.id.iv_header);
    // Glide loads the avatar back from the upload URL.
    await(() -> header.getDrawable() instanceof BitmapDrawable && centre(header) == Color.RED);

    // Checks run in order: with no nickname the toast asks for one, then with a nickname but no
    // birthday it asks for the birthday.
    click(info, R.id.tv_next);
    assertEquals(text(R.string.please_enter_nickname), toast());
    type(info, R.id.et_nickname, "小雨");
    click(info, R.id.tv_next);
    assertEquals(text(R.string.please_select_birth), toast());
    click(info, R.id.iv_calendar);
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // DatePicker months are zero-based, so month 4 is saved as month 05 in the birthday asserted
    // below.
    picker.updateDate(1990, 4, 7);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    click(info, R.id.tv_female);
    type(info, R.id.et_signature, "爱旅行");
    click(info, R.id.tv_next);

    SetUserTagActivity tags = open(SetUserTagActivity.class, awaitNext(info));
    RecyclerView list = tags.findViewById(R.id.recyclerview);
    await(() -> list.getAdapter() != null && list.getChildCount() > 2);
    // Rows 0 and 2 are the first and third hobbies, saved as ids 10001 and 10003.
    list.getChildAt(0).performClick();
    list.getChildAt(2).performClick();
    click(tags, R.id.tv_next);
    assertEquals(MainActivity.class.getName(), awaitNext(tags).getComponent().getClassName());

    MyUserInfo me = LoginManager.getUserInfo();
    assertEquals("小雨", me.nickName);
    assertEquals("1990-05-07", me.birthday);
    assertEquals(0, me.sex);
    assertEquals("[10001,10003]", me.hobby);
    assertEquals("爱旅行", me.selfIntroduce);
    assertEquals(12, LoginManager.getHobbyList().size());
    // The avatar URL saved in the app must be the one the server stored for this user.
    assertEquals(me.headImg, server.userByPhone("13800000021").headImg);
    // Saved locally, so the start screen now goes straight to the main screen.
    assertEquals(MainActivity.class.getName(), start().getComponent().getClassName());
  }

  @Test
  public void hobbyListThatFailsToLoadIsReported() {
    login("13800000022");
    // The hobby-list request now throws Fail, so the screen gets the failure message instead of a
    // list.
    server.route("hobbies/manager/getHobbyList", true, c -> {
      throw new BackendServer.Fail(BackendServer.FAIL, "网络异常");
    });
    open(SetUserTagActivity.class);
    await(() -> "网络异常".equals(toast()));
  }

  /**
   * Colour of the middle pixel of the view's bitmap; the caller must first make sure the drawable
   * is a BitmapDrawable, or the cast fails.
   */
  private static int centre(ImageView view) {
    Bitmap b = ((BitmapDrawable) view.getDrawable()).getBitmap();
    return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
  }
}
