/*
 * Covers the Me tab of the main screen and the profile edit flow against the backend server. meTab
 * sets a preference so the main screen asks for no location permission and runs the app's
 * post-consent config. It then opens the Me tab, waits for the server's nickname to appear, and
 * returns the controller so tests can drive the lifecycle. The tests check header fields, the
 * paged works grid and its event-driven reloads, a reload whose view is gone, copy, contact and
 * share actions, and that an edit is saved and shown again.
 */
package com.sellevik.social.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import backend.User;
import com.sellevik.social.MainActivity;
import com.sellevik.social.BackendTest;
import com.sellevik.social.R;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.entity.event.DeleteMomentEvent;
import com.sellevik.social.entity.event.PayResultEvent;
import com.sellevik.social.entity.event.PostDynamicEvent;
import com.sellevik.social.constant.SPKey;
import com.sellevik.social.login.SetUserInfoActivity;
import com.sellevik.social.login.SetUserTagActivity;
import com.sellevik.social.manager.SPManager;
import com.sellevik.social.view.ShareAppDialog;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends MeTest {

  private ActivityController<MainActivity> meTab(String phone) {
    // The user once declined location, so the main screen asks for no permission.
    SPManager.getInstance(RuntimeEnvironment.getApplication()).putBoolean(SPKey.REFUSE_LOCATION_PERMISSION, true);
    MyApplication.initConfig(); // what StartActivity runs once the user has consented
    ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity main = c.get();
    click(main, R.id.tv_main_me);
    // Waiting for the nickname makes sure the profile request has completed before other fields
    // are read.
    await(() -> text(main, R.id.tv_nickname).equals(server.userByPhone(phone).nickName));
    return c;
  }

  @Test
  public void profileAndWorksGrid() {
    String id = user("13800000001", "小明");
    User u = server.userByPhone("13800000001");
    // Server-side VIP and 12.5 gold coin must show as the king badge and 12.50.
    u.isVip = 1;
    u.goldCoin = 12.5;
    // With 31 works the first page shows 30, and scrolling to the bottom loads the last one.
    for (int i = 0; i < 31; i++) {
      server.moments.add(u, "作品" + i, "[]");
    }
    MainActivity main = meTab("13800000001").get();
    // The home tab's moment cards have an iv_king too: look inside the Me tab only.
    View me = main.getSupportFragmentManager().findFragmentByTag("main_tab_3").getView();
    assertEquals("ID:" + id, text(main, R.id.tv_id));
    assertEquals(View.VISIBLE, me.findViewById(R.id.iv_king).getVisibility());
    assertEquals("12.50", text(main, R.id.tv_coin_num));
    assertEquals("31", text(main, R.id.tv_dynamic_num));
    click(main, R.id.tv_visitor);
    assertEquals(VisitorActivity.class.getName(), next(main).getComponent().getClassName());
    RecyclerView grid = me.findViewById(R.id.recycler_view);
    await(() -> grid.getAdapter().getItemCount() == 30);
    ((NestedScrollView) me.findViewById(R.id.scrollView)).scrollTo(0, 100000);
    await(() -> grid.getAdapter().getItemCount() == 31);

    // PostDynamicEvent reloads from the first page, so the grid drops back to 30 items although
    // the server now holds 32.
    int newest = server.moments.add(u, "新作品", "[]");
    EventBus.getDefault().post(new PostDynamicEvent());
    await(() -> grid.getAdapter().getItemCount() == 30);
    // The deleted item leaves the grid at once, as the assertion without waiting shows, while the
    // server keeps it.
    EventBus.getDefault().post(new DeleteMomentEvent(newest));
    assertEquals(29, grid.getAdapter().getItemCount());

    // VIP is cleared on the server; the pay-result event makes the tab reload and hide the badge.
    u.isVip = 0;
    EventBus.getDefault().post(new PayResultEvent(true));
    await(() -> me.findViewById(R.id.iv_king).getVisibility() == View.GONE);
  }

  @Test
  public void aWorksReplyAfterTheViewIsGoneIsDropped() {
    user("13800000001", "小明");
    server.moments.add(server.userByPhone("13800000001"), "作品", "[]");
    MainActivity main = meTab("13800000001").get();
    androidx.fragment.app.Fragment me = main.getSupportFragmentManager().findFragmentByTag("main_tab_3");
    RecyclerView grid = me.getView().findViewById(R.id.recycler_view);
    await(() -> grid.getAdapter().getItemCount() == 1);
    EventBus.getDefault().post(new PostDynamicEvent());
    // The tab is detached while the reload from the event is still pending, so its reply comes
    // with no view, and the test passes if that reply is handled without an exception once network
    // work is idle.
    main.getSupportFragmentManager().beginTransaction().detach(me).commitNow(); // while the reload is in flight
    await(BackendTest::netIdle);
  }

  @Test
  public void copyIdContactServiceAndShare() {
    String id = user("13800000002", "小红");
    MainActivity main = meTab("13800000002").get();
    click(main, R.id.tv_id);
    ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
    // Tapping the ID puts the plain user id on the clipboard.
    assertEquals(id, cm.getPrimaryClip().getItemAt(0).getText().toString());

    // This user is not VIP, so the visitor entry opens VIP recharge instead of the visitor list.
    click(main, R.id.tv_visitor); // not VIP
    assertEquals(VipRechargeActivity.class.getName(), next(main).getComponent().getClassName());

    click(main, R.id.layout_contact_service);
    // Contact service asks for confirmation first, then opens the dialler with the service number.
    ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
    Intent dial = next(main);
    assertEquals(Intent.ACTION_DIAL, dial.getAction());
    assertEquals("tel:" + main.getString(R.string.service_phone_number), dial.getDataString());

    click(main, R.id.layout_share);
    ShareAppDialog share = (ShareAppDialog) ShadowDialog.getLatestDialog();
    assertTrue(share.isShowing());
    RecyclerView items = share.findViewById(R.id.dialog_select_file_recycler);
    row(items, 0).performClick(); // WXPayUtils.share through the WeChat SDK (no WeChat here: nothing opens)
  }

  @Test
  public void editProfileSavesAndShowsAgain() {
    user("13800000003", "小蓝");
    server.userByPhone("13800000003").birthday = "1990-05-07";
    server.userByPhone("13800000003").selfIntroduce = "爱旅行";
    ActivityController<MainActivity> c = meTab("13800000003");
    MainActivity main = c.get();
    click(main, R.id.layout_info);
    SetUserInfoActivity info = open(main, SetUserInfoActivity.class);
    // Pausing and stopping the main screen puts it in the background behind the edit screen, so
    // the later restart and resume trigger the reload.
    c.pause().stop();
    // The edit_info title marks edit mode, with fields prefilled from the server.
    assertEquals(main.getString(R.string.edit_info), text(info, R.id.tv_title));
    assertEquals("小蓝", text(info, R.id.et_nickname));
    assertEquals("1990-05-07", text(info, R.id.tv_birthday));
    assertEquals("爱旅行", text(info, R.id.et_signature));
    ((EditText) info.findViewById(R.id.et_nickname)).setText("小青");
    ((EditText) info.findViewById(R.id.et_signature)).setText("爱爬山");
    click(info, R.id.tv_next);

    SetUserTagActivity tags = open(info, SetUserTagActivity.class);
    RecyclerView list = tags.findViewById(R.id.recyclerview);
    await(() -> list.getAdapter() != null);
    // With the hobbies left as they are, next saves and finishes both edit screens.
    click(tags, R.id.tv_next);
    await(() -> tags.isFinishing());
    assertTrue(info.isFinishing());
    User u = server.userByPhone("13800000003");
    assertEquals("小青", u.nickName);
    assertEquals("爱爬山", u.selfIntroduce);
    // The birthday was not touched and keeps its server value.
    assertEquals("1990-05-07", u.birthday);

    c.restart().resume(); // back on the Me tab: it reloads the profile
    await(() -> text(main, R.id.tv_nickname).equals("小青"));
    assertEquals("爱爬山", text(main, R.id.tv_signature));
  }
}
