/*
 * Tests of DynamicListActivity, the card pager opened from a work in the me tab. Deleting one's
 * own work removes it from the pager, from the me-tab list and from the server. A work by another
 * user shows no delete button. Works are posted and read back through HomeTestBase.sync against
 * the local backend.
 */
package com.sellevik.social.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import com.google.gson.Gson;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.req.GetWorkReq;
import com.sellevik.social.entity.req.MomentDetailReq;
import com.sellevik.social.manager.LoginManager;
import java.util.ArrayList;
import java.util.Collections;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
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
    // Waits until both posted works are listed; row then lays out the list so the second item's
    // view holder exists.
    RecyclerView works = list(me, R.id.recycler_view, 2);
    row(works, 1, R.id.image_view).performClick();
    DynamicListActivity cards = next(main, DynamicListActivity.class);
    ViewPager2 pager = cards.findViewById(R.id.viewPager);
    // The pager opens at the tapped position, 1, and then jumps to 0 without animation. Card 0 is
    // 作品2, as the final server check shows.
    assertEquals(1, pager.getCurrentItem());
    pager.setCurrentItem(0, false);
    cards.findViewById(R.id.tv_delete).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertEquals(main.getString(R.string.delete_work),
        ((TextView) dialog.findViewById(R.id.tv_dialog_content)).getText().toString());
    // Confirming the dialog sends the delete. The activity then finishes and the me-tab list drops
    // from two rows to one.
    dialog.findViewById(R.id.tv_dialog_confirm).performClick();
    await(cards::isFinishing);
    await(() -> works.getAdapter().getItemCount() == 1);
    // The server's own list of the author's works confirms the deletion, independently of what the
    // screen shows.
    Object left = sync("myCircle/manager/getMyCircleListByPage", new GetWorkReq(LoginManager.getUserInfo().userId, 1, 10));
    assertTrue(left.toString().contains("作品1") && !left.toString().contains("作品2"));
  }

  @Test
  public void othersWorksHaveNoDelete() {
    user("13900000051", "别人");
    moment("作品", image("http://127.0.0.1/1.jpg"));
    // A Gson round trip turns the untyped response into a Moment, so it can be passed as the list
    // extra.
    Moment work = new Gson().fromJson(new Gson().toJson(sync("myCircle/manager/getCircleDetailById",
        new MomentDetailReq(LoginManager.getUserInfo().userId, 1))), Moment.class);
    // Logging in a second user makes the work belong to someone else, so the delete button must be
    // GONE.
    user("13900000052", "我");
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), DynamicListActivity.class)
        .putExtra(DynamicListActivity.EXTRA_LIST, new ArrayList<>(Collections.singletonList(work)))
        .putExtra(DynamicListActivity.EXTRA_POSITION, 0);
    DynamicListActivity cards = Robolectric.buildActivity(DynamicListActivity.class, intent).setup().get();
    assertEquals(View.GONE, cards.findViewById(R.id.tv_delete).getVisibility());
  }
}
