/*
 * Binds nearby users (FansEntity) to item_nearby rows showing avatar, VIP badge, name, distance,
 * relative online time, an age badge styled by sex and a joined hobby line. Tapping a row opens
 * that user's detail screen. updateData swaps in a whole new list and redraws every row.
 */
package com.sellevik.social.home.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sellevik.social.R;
import com.sellevik.social.entity.FansEntity;
import com.sellevik.social.message.UserDetailActivity;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.TextDrawableUtils;
import com.sellevik.social.utils.TimeUtils;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;
import java.util.Locale;

public class NearbyAdapter extends RecyclerView.Adapter<NearbyAdapter.ViewHolder> {

    private List<FansEntity> mUserList;
    /**
     * Kept as an Activity because UserDetailActivity.start is called with it from the click
     * handler.
     */
    private Activity context;

    public NearbyAdapter(Activity context,List<FansEntity> userList) {
        this.context = context;
        mUserList = userList;
    }

    @Override
    public ViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        // Inflates with the parent's context and attachToRoot false; RecyclerView attaches the row
        // itself.
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nearby, parent, false);
        return new ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder( ViewHolder holder, int position) {
        FansEntity fansEntity = mUserList.get(position);
        Glide.with(context).load(fansEntity.headUImg).into(holder.ivAvatar);
        // INVISIBLE keeps the badge's space, so the layout matches between VIP and non-VIP users.
        holder.ivKing.setVisibility(fansEntity.isVip==1?View.VISIBLE:View.INVISIBLE);
        holder.itemView.setOnClickListener(v -> UserDetailActivity.start(context,fansEntity.userId));
        holder.tvUsername.setText(fansEntity.nickName);
        // The text is always formatted, for example 2.5 becomes "2.50km", and the next line hides
        // it when the value is exactly -1.0, which means unknown.
        holder.tvDistance.setText(String.format(Locale.CHINA, "%.2fkm", fansEntity.distance));
        holder.tvDistance.setVisibility(fansEntity.distance!=-1.0?View.VISIBLE:View.GONE);
        holder.tvTime.setText(TimeUtils.formatRelativeTime(fansEntity.onlineTime));
        // This badge shows the age as its text; sex == 1 gets the male style, and any other value
        // gets the female style.
        holder.tvSex.setText(String.valueOf(fansEntity.age));
        if (fansEntity.sex == 1) {
            holder.tvSex.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_sex_male));
            TextDrawableUtils.setDrawableLeft(context, holder.tvSex, R.mipmap.ic_male_white, 0);
        } else {
            holder.tvSex.setBackground(ContextCompat.getDrawable(context, R.drawable.bg_sex_female));
            TextDrawableUtils.setDrawableLeft(context, holder.tvSex, R.mipmap.ic_female_white, 0);
        }

        // The hobbies field holds a JSON array of strings that is decoded here. Empty entries are
        // skipped and the rest are joined with "、", so ["a", "", "b"] becomes "a、b".
        List<String> userHobbyList = GsonUtils.fromJsonToList(fansEntity.userHobbies, String.class);
        // 使用StringBuilder来构建字符串
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < userHobbyList.size(); i++) {
            String hobby = userHobbyList.get(i);
            if (!TextUtils.isEmpty(hobby)) {
                // 如果不是第一个元素，则添加顿号
                if (!TextUtils.isEmpty(builder)) {
                    builder.append("、");
                }
                builder.append(hobby);
            }
        }
        // With no non-empty hobbies, the fixed label is shown on its own.
        holder.tvTag.setText("兴趣爱好："+builder);

    }

    @Override
    public int getItemCount() {
        // mUserList must be non-null here, both from the constructor and from updateData.
        return mUserList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        CircleImageView ivAvatar;
        ImageView ivKing;

        TextView tvUsername;
        TextView tvSex;

        TextView tvTag;

        TextView tvDistance;
        TextView tvTime;

        ViewHolder( View itemView) {
            super(itemView);
            ivAvatar = itemView.findViewById(R.id.iv_avatar);
            ivKing = itemView.findViewById(R.id.iv_king);
            tvUsername = itemView.findViewById(R.id.tv_username);
            tvSex = itemView.findViewById(R.id.tv_sex);
            tvTag = itemView.findViewById(R.id.tv_tag);
            tvDistance = itemView.findViewById(R.id.tv_distance);
            tvTime = itemView.findViewById(R.id.tv_online_time);
        }
    }

    /**
     * Replaces the reference instead of copying, and notifyDataSetChanged makes every visible row
     * bind again from the new list.
     */
    public void updateData(List<FansEntity> list) {
        mUserList = list;
        notifyDataSetChanged();
    }




}
