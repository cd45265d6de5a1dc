/*
 * Builds follow relations through the follow endpoints, then checks the follow tab's two pages.
 * The first page lists everyone the current user follows, here two people with 单向 first. The
 * second lists only mutual follows, here 互关 alone.
 */
package com.sellevik.social.home;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.FansReq;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeFollowTest extends HomeTestBase {

  @Test
  public void followTabShowsFollowsAndFriends() {
    String a = user("13900000070", "单向").userId;
    String b = user("13900000071", "互关").userId;
    String me = user("13900000072", "我").userId;
    sync("follow/relationships/doFollow", new FansReq(me, a));
    sync("follow/relationships/doFollow", new FansReq(me, b));
    // b's session is used for the follow back, and the test then returns to the third user's
    // session, which the screen opened below runs under.
    login("13900000071");
    sync("follow/relationships/doFollow", new FansReq(b, me));
    login("13900000072");
    MainActivity main = openMain();
    main.findViewById(R.id.tv_main_follow).performClick();
    FragmentManager fm = main.getSupportFragmentManager();
    // f0 and f1 are the pager's page fragments, looked up in the activity's fragment manager once
    // they exist.
    RecyclerView follows = list(page(fm, "f0"), R.id.rv_follow_list, 2);
    assertEquals("单向", ((TextView) row(follows, 0, R.id.tv_username)).getText().toString());
    View page = fm.findFragmentByTag("main_tab_1").getView();
    ((TabLayout) page.findViewById(R.id.tab_layout)).getTabAt(1).select();
    // Only b follows back, so the friends page holds a single row.
    RecyclerView friends = list(page(fm, "f1"), R.id.rv_follow_list, 1);
    assertEquals("互关", ((TextView) row(friends, 0, R.id.tv_username)).getText().toString());
  }
}
