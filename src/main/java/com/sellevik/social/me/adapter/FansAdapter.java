/*
 * Shows a list of users as follow rows, each with avatar, VIP crown, nickname, hobby tags, last
 * online time, an age and sex badge, and a signature. The action button appears only when targetId
 * equals the logged-in user's id, meaning the list belongs to the viewer. In friend mode the
 * button opens a chat. Otherwise it follows back, or unfollows after a confirmation dialog,
 * through followUser. followUser posts the request, broadcasts a FollowEvent on success, then
 * flips the entity's followEach flag on the UI thread and redraws that row.
 */
package com.sellevik.social.me.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sellevik.social.R;
import com.sellevik.social.application.MyApplication;
import com.sellevik.social.entity.FansEntity;
import com.sellevik.social.entity.event.FollowEvent;
import com.sellevik.social.entity.req.FansReq;
import com.sellevik.social.manager.IMManager;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.UserDetailActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.TextDrawableUtils;
import com.sellevik.social.utils.TimeUtils;
import com.sellevik.social.utils.ToastUtils;
import com.sellevik.social.view.FlowLayout;
import com.sellevik.social.view.OperationDialog;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class FansAdapter extends RecyclerView.Adapter<FansAdapter.ViewHolder> {

    private List<FansEntity> mUserList;
    /**
     * Sets the button mode for every row: true means chat, false means follow or unfollow.
     */
    private boolean isFriend;
    /**
     * Kept as an Activity because followUser needs runOnUiThread, and the dialog, chat and detail
     * screen are opened from it.
     */
    private Activity context;
    /**
     * Id of the user whose list is shown; it is compared with the logged-in id to decide whether
     * rows get an action button.
     */
    private String targetId;

    public FansAdapter(Activity context, List<FansEntity> mUserList, boolean isFriend, String targetId) {
        this.context = context;
        this.mUserList = mUserList;
        this.isFriend = isFriend;
        this.targetId = targetId;
    }

    @NonNull
    @Override
    public FansAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_follow, parent, false);
        return new FansAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull FansAdapter.ViewHolder holder, int position) {
        final FansEntity user = mUserList.get(position);

        Glide.with(context).load(user.headUImg).into(holder.ivAvatar);
        holder.ivAvatar.setOnClickListener((v) -> UserDetailActivity.start(context, user.userId));
        // INVISIBLE rather than GONE keeps the crown's space in the layout for non-VIP users.
        holder.ivKing.setVisibility(user.isVip == 1 ? View.VISIBLE : View.INVISIBLE);

        holder.tvUsername.setText(user.nickName);

        // A recycled row still holds its previous user's tags, so the container is emptied before
        // new ones are added.
        holder.layoutTag.removeAllViews();
        // userHobbies is a JSON array string, and blank entries are skipped so no empty chips
        // appear. For ["music","","hiking"], two tags are added.
        List<String> userHobbies = GsonUtils.fromJsonToList(user.userHobbies, String.class);
        for (String userHobby : userHobbies) {
            if (!TextUtils.isEmpty(userHobby)) {
                TextView tagTextView = (TextView) LayoutInflater.from(context).inflate(R.layout.item_hobby_tag, holder.layoutTag, false);
                tagTextView.setText(userHobby);
                holder.layoutTag.addView(tagTextView);
            }
        }

        holder.tvOnLineTime.setText(TimeUtils.formatRelativeTime(user.onlineTime));
        // The sex badge shows the age as its text. Sex 1 gets the male background and icon, and
        // any other value gets the female ones.
        holder.tvSex.setText(String.valueOf(user.age));
        if (user.sex == 1) {
            holder.tvSex.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_sex_male));
            TextDrawableUtils.setDrawableLeft(context, holder.tvSex, R.mipmap.ic_male_white, 0);
        } else {
            holder.tvSex.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_sex_female));
            TextDrawableUtils.setDrawableLeft(context, holder.tvSex, R.mipmap.ic_female_white, 0);
        }

        // A null or empty signature hides the line instead of leaving a blank gap.
        if (TextUtils.isEmpty(user.selfIntroduce)) {
            holder.tvSign.setVisibility(View.GONE);
        } else {
            holder.tvSign.setVisibility(View.VISIBLE);
            holder.tvSign.setText(user.selfIntroduce);
        }

        // Checked on every bind. On another user's list the button is hidden.
        if (TextUtils.equals(targetId, LoginManager.getUserInfo().userId)) {
            holder.btnFollow.setVisibility(View.VISIBLE);

            if (isFriend) {
                holder.btnFollow.setText(R.string.send_chat);
                holder.btnFollow.setBackgroundResource(R.drawable.bg_follow_normal);
                holder.btnFollow.setTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
            } else {
                // followEach 1 means the two users follow each other and shows the outlined mutual
                // label; otherwise the button offers to follow back.
                if (user.followEach == 1) {
                    holder.btnFollow.setText(R.string.follow_each);
                    holder.btnFollow.setBackgroundResource(R.drawable.bg_followed);
                    holder.btnFollow.setTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.color_161823));
                } else {
                    holder.btnFollow.setText(R.string.return_follow);
                    holder.btnFollow.setBackgroundResource(R.drawable.bg_follow_normal);
                    holder.btnFollow.setTextColor(ContextCompat.getColor(MyApplication.getContext(), R.color.white));
                }
            }

            // The lambda reads user.followEach at click time, so after followUser flips the flag a
            // second tap takes the other branch.
            holder.btnFollow.setOnClickListener((v) -> {
                if (isFriend) {
                    IMManager.getInstance().startChat(context, user.userId);
                } else {
                    if (user.followEach == 1) {
                        // Unfollowing goes through a confirmation dialog. Only its first button
                        // sends the request; the cancel button passes null as its action.
                        OperationDialog dialog = new OperationDialog(context, context.getString(R.string.cancel_follow_prompt));
                        dialog.show();
                        dialog.addOperationButton(context.getString(R.string.cancel_follow), ContextCompat.getColor(context, R.color.color_EB4D3D),
                                false, v1 -> followUser("https://api.service.example/homeboard/follow/relationships/unFollow", user, position));
                        dialog.addOperationButton(context.getString(R.string.cancel), ContextCompat.getColor(context, R.color.color_121212),
                                true, null);
                    } else {
                        followUser("https://api.service.example/homeboard/follow/relationships/doFollow", user, position);
                    }
                }
            });
        } else {
            holder.btnFollow.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the logged-in user's id and the row user's id to the given endpoint. The same method
     * serves both follow and unfollow, with the caller's url deciding which. The success path
     * toggles followEach whichever url was used.
     */
    private void followUser(String url, FansEntity user, int position) {
        OkHttpManager.getInstance().postJson(url,
                new FansReq(LoginManager.getUserInfo().userId, user.userId),
                String.class, new OkHttpManager.ApiCallback<List<String>>() {
                    @Override
                    public void onSuccess(List<String> data) {
                        // 发送关注事件
                        EventBus.getDefault().post(new FollowEvent(user.userId, user.followEach != 1));
                        // runOnUiThread makes the entity update and the redraw happen on the main
                        // thread, where RecyclerView notifications must be made.
                        context.runOnUiThread(() -> {
                            if (user.followEach == 1) {
                                user.followEach = 0;
                            } else {
                                user.followEach = 1;
                            }
                            // Uses the position captured when the row was bound, so the row
                            // redrawn is the one at that index.
                            notifyItemChanged(position);
                        });
                    }

                    @Override
                    public void onFailure(ApiError error) {
                        // On failure the flag and the row stay unchanged; only the error message
                        // is shown.
                        ToastUtils.showShort(context, error.getMessage());
                    }
                });
    }

    @Override
    public int getItemCount() {
        return mUserList.size();
    }

    /**
     * Swaps the list reference and redraws all rows without computing a diff.
     */
    public void updateData(List<FansEntity> data) {
        mUserList = data;
        notifyDataSetChanged();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivAvatar;
        ImageView ivKing;
        TextView tvUsername, tvOnLineTime, tvSex, tvSign;
        TextView btnFollow;
        FlowLayout layoutTag;

        ViewHolder(View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            ivKing = itemView.findViewById(R.id.iv_king);
            tvUsername = itemView.findViewById(R.id.tv_username);
            layoutTag = itemView.findViewById(R.id.layout_tag);
            btnFollow = itemView.findViewById(R.id.btn_follow);
            tvSex = itemView.findViewById(R.id.tv_sex);
            tvOnLineTime = itemView.findViewById(R.id.tv_online_time);
            tvSign = itemView.findViewById(R.id.tv_signature);
        }
    }
}
