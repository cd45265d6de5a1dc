/*
 * Follows a path from another user's profile into their moments and one moment's detail: the works
 * count opens UserMomentActivity, its first row opens MomentDetailActivity, a comment there is
 * answered through the reply dialog, and the image opens the preview. The like and the comment are
 * sent as whoever LoginManager holds after the second user call, and the expected reply name 我回复他人
 * shows the third user answering that commenter. The second user's own moment must not appear
 * among the author's works.
 */
package com.sellevik.social.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.sellevik.social.R;
import com.sellevik.social.entity.req.MomentCommentReq;
import com.sellevik.social.entity.req.PublicDoLikeReq;
import com.sellevik.social.home.HomeTestBase;
import com.sellevik.social.home.ImagePreviewActivity;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.UserDetailActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UserMomentTest extends HomeTestBase {

  @Test
  public void profileWorksOpenUserMomentsThenDetailWithLikesCommentsReplyAndPreview() {
    String author = user("13900000060", "作者").userId;
    moment("别人的", image("http://127.0.0.1/1.jpg"));
    user("13900000061", "他人");
    // A moment by the second user, with no image; the works count of 1 below shows it is not
    // counted for the author.
    moment("不列出", "");
    sync("myCircle/likes/doLike", new PublicDoLikeReq(LoginManager.getUserInfo().userId, 1, author));
    sync("myCircle/comments/doComment",
        new MomentCommentReq(LoginManager.getUserInfo().userId, "真好", 0L, 1, author, ""));
    user("13900000062", "我"); // location refused: none stored
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailActivity.class)
        .putExtra(UserDetailActivity.TARGET_ID, author);
    UserDetailActivity profile = Robolectric.buildActivity(UserDetailActivity.class, intent).setup().get();
    TextView works = profile.findViewById(R.id.tv_work);
    // The label waits for the author's single moment to be counted.
    await(() -> "作品（1）".contentEquals(works.getText()));
    works.performClick();
    UserMomentActivity moments = next(profile, UserMomentActivity.class);
    // One row: the other user's moment is left out of the author's list.
    RecyclerView rv = list(moments, R.id.recycler_view, 1);
    assertEquals("作者", ((TextView) moments.findViewById(R.id.tv_username)).getText().toString());
    // The first row of the list opens that moment's detail screen.
    row(rv, 0, 0).performClick();
    MomentDetailActivity detail = next(moments, MomentDetailActivity.class);
    // One comment and one like, both from the setup requests sent before the profile opened.
    RecyclerView comments = list(detail, R.id.rv_comments, 1);
    list(detail, R.id.rv_likes, 1);
    // Tapping the existing comment opens the reply dialog, so the text sent becomes a reply to its
    // writer.
    row(comments, 0, 0).performClick();
    Dialog dialog = ShadowDialog.getLatestDialog();
    ((EditText) dialog.findViewById(R.id.et_comment_input)).setText("同意");
    dialog.findViewById(R.id.tv_comment_send).performClick();
    // The reply is added as a second comment row, named as the current user replying to the
    // commenter.
    await(() -> comments.getAdapter().getItemCount() == 2);
    assertEquals("我回复他人", ((TextView) row(comments, 1, R.id.tv_comment_name)).getText().toString());
    detail.findViewById(R.id.iv_image).performClick();
    ImagePreviewActivity preview = next(detail, ImagePreviewActivity.class);
    assertFalse(preview.isFinishing());
    // The indicator counts over the moment's images; its one image gives 1/1.
    assertEquals("1/1", ((TextView) preview.findViewById(R.id.tv_page_indicator)).getText().toString());
  }
}
