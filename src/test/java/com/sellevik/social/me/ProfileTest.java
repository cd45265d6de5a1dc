package com.sellevik.social.me;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import backend.User;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.entity.event.DeleteMomentEvent;
import com.sellevik.social.entity.event.PayResultEvent;
import com.sellevik.social.entity.event.PostDynamicEvent;
import com.sellevik.social.constant.SPKey;
import com.sellevik.social.login.SetUserInfoActivity;
import com.sellevik.social.manager.SPManager;
import com.sellevik.social.view.ShareAppDialog;
import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends MeTest {

  private MainActivity meTab(String phone) {
    // The user once declined location, so the main screen asks for no permission.
    SPManager.getInstance(RuntimeEnvironment.getApplication()).putBoolean(SPKey.REFUSE_LOCATION_PERMISSION, true);
    MyApplication.initConfig(); // what StartActivity runs once the user has consented
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    click(main, R.id.tv_main_me);
    await(() -> text(main, R.id.tv_nickname).equals(server.userByPhone(phone).nickName));
    return main;
  }

  @Test
  public void profileAndWorksGrid() {
    String id = user("13800000001", "小明");
    User u = server.userByPhone("13800000001");
    u.isVip = 1;
    u.goldCoin = 12.5;
    for (int i = 0; i < 31; i++) {
      server.moments.add(u, "作品" + i, "[]");
    }
    MainActivity main = meTab("13800000001");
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

    int newest = server.moments.add(u, "新作品", "[]");
    EventBus.getDefault().post(new PostDynamicEvent());
    await(() -> grid.getAdapter().getItemCount() == 30);
    EventBus.getDefault().post(new DeleteMomentEvent(newest));
    assertEquals(29, grid.getAdapter().getItemCount());

    u.isVip = 0;
    EventBus.getDefault().post(new PayResultEvent(true));
    await(() -> me.findViewById(R.id.iv_king).getVisibility() == View.GONE);
  }

  @Test
  public void copyIdEditContactServiceAndShare() {
    String id = user("13800000002", "小红");
    MainActivity main = meTab("13800000002");
    click(main, R.id.tv_id);
    ClipboardManager cm = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
    assertEquals(id, cm.getPrimaryClip().getItemAt(0).getText().toString());

    click(main, R.id.tv_visitor); // not VIP
    assertEquals(VipRechargeActivity.class.getName(), next(main).getComponent().getClassName());
    click(main, R.id.layout_info);
    Intent edit = next(main);
    assertEquals(SetUserInfoActivity.class.getName(), edit.getComponent().getClassName());
    assertTrue(edit.getBooleanExtra(SetUserInfoActivity.IS_EDIT, false));

    click(main, R.id.layout_contact_service);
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
}
