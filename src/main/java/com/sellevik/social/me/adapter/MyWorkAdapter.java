/*
 * Shows the user's moments as rows, each with a thumbnail and a like count. Each moment's jsonUrl
 * is parsed into media entries, and only the first one is shown. Tapping a thumbnail opens
 * DynamicListActivity with the whole list and the tapped index.
 */
package com.sellevik.social.me.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.sellevik.social.R;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.MomentMedia;
import com.sellevik.social.home.DynamicListActivity;
import com.sellevik.social.utils.GsonUtils;

import java.util.ArrayList;
import java.util.List;

public class MyWorkAdapter extends RecyclerView.Adapter<MyWorkAdapter.ViewHolder> {

    private List<Moment> data;
    private Context context;

    public MyWorkAdapter(Context context, List<Moment> data) {
        // A null list becomes an empty one, so getItemCount and binding never meet a null
        // reference.
        this.data = data == null ? new ArrayList<>() : data;
        this.context = context;
    }

    @NonNull
    @Override
    public MyWorkAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_detail_work, parent, false);

        return new MyWorkAdapter.ViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(@NonNull MyWorkAdapter.ViewHolder holder, int position) {
        Moment moment = data.get(position);

        holder.tvLikeNum.setText(String.valueOf(moment.likeNum));

        // jsonUrl holds a JSON array of media objects. It is parsed again on every bind, including
        // when a recycled row is rebound.
        List<MomentMedia> media = GsonUtils.fromJsonToList(moment.jsonUrl, MomentMedia.class);
        // Only the first media entry is loaded. With no media, the recycled row's old image is
        // cleared.
        if (!media.isEmpty()) {
            Glide.with(context).load(media.get(0).url).centerCrop().into(holder.imageView);
        } else {
            Glide.with(context).clear(holder.imageView);
        }
        // A new listener is set on each bind, so a recycled row opens the moment it now shows, not
        // the one it showed before.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the adapter's own list and the bound position, so the opened screen
                // starts at the tapped moment within the same sequence.
                DynamicListActivity.start(context, MyWorkAdapter.this.data, position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        TextView tvLikeNum;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.image_view);
            tvLikeNum = itemView.findViewById(R.id.tv_like_num);
        }
    }
}
