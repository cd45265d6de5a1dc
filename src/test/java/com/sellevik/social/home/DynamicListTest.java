package com.sellevik.social.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.GetWorkReq;
import com.sellevik.social.manager.LoginManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DynamicListTest extends HomeTestBase {

  @Test
  public void ownWorkIsDeletedFromTheCardsAndTheMeTab() {
    user("13900000050", "作者");
    moment("作品1", image("http://127.0.0.1/1.jpg"));
    moment("作品2", image("http://127.0.0.1/2.jpg"));
    MainActivity main = openMain();
    main.findViewById(R.id.tv_main_me).performClick();
    View me = main.getSupportFragmentManager().findFragmentByTag("main_tab_3").getView();
    RecyclerView works = list(me, R.id.recycler_view, 2);
    row(works, 1, R.id.image_view).performClick();
    DynamicListActivity cards = next(main, DynamicListActivity.class);
    ViewPager2 pager = cards.findViewById(R.id.viewPager);
    assertEquals(1, pager.getCurrentItem());
    pager.setCurrentItem(0, false);
    cards.findViewById(R.id.tv_delete).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals(main.getString(R.string.delete_work),
        ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
    dialog.findViewById(R.id.tv_dialog_confirm).performClick();
    await(cards::isFinishing);
    await(() -> works.getAdapter().getItemCount() == 1);
    Object left = sync("myCircle/manager/getMyCircleListByPage", new GetWorkReq(LoginManager.getUserInfo().userId, 1, 10));
    assertTrue(left.toString().contains("作品1") && !left.toString().contains("作品2"));
  }
}
