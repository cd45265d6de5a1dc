package com.sellevik.social.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.message.UserDetailActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MomentFeedTest extends HomeTestBase {

  @Test
  public void feedPagesUntilTotalAndRefreshes() {
    user("13900000002", "作者");
    for (int i = 1; i <= 12; i++) {
      moment("动态" + i, "");
    }
    user("13900000003", "读者");
    MainActivity main = openMain();
    RecyclerView rv = list(main, R.id.rv_moments, 10);
    assertEquals("动态12", ((TextView) row(rv, 0, R.id.tv_content)).getText().toString());
    rv.scrollBy(0, 100000);
    await(() -> rv.getAdapter().getItemCount() == 12);
    assertEquals("动态1", ((TextView) row(rv, 11, R.id.tv_content)).getText().toString());
    moment("新动态", "");
    SwipeRefreshLayout srl = main.findViewById(R.id.swipeRefreshLayout);
    pull(srl);
    await(() -> rv.getAdapter().getItemCount() == 10 && !srl.isRefreshing());
    assertEquals("新动态", ((TextView) row(rv, 0, R.id.tv_content)).getText().toString());
  }
}
