/*
 * Shows one user's moments as a timeline. The user id arrives as an intent extra, and initView
 * wires the header and list and then calls getHomeList. The response is appended to the moments
 * list, which the inner adapter reads directly. The first returned moment supplies the header's
 * name and avatar, so the header stays unset when nothing comes back. Each row parses its own
 * media JSON, uses the previous row to decide whether to print a date heading, and opens the
 * moment's detail screen on tap.
 */
package com.sellevik.social.moment;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.Moment;
import com.sellevik.social.entity.MomentMedia;
import com.sellevik.social.entity.req.MomentListReq;
import com.sellevik.social.entity.resp.MomentResp;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.message.UserDetailActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.AppUtils;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.TimeUtils;
import com.sellevik.social.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

public class UserMomentActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key under which callers pass the id of the user whose moments are listed; it is
     * read once in initView.
     */
    public static final String TARGET_USER_ID = "targetID";

    private final String TAG = UserMomentActivity.class.getName();

    private String userId;

    private RecyclerView mRvMoments;
    private ContentAdapter mAdapter;
    private TextView tvName;
    private ImageView ivHeader;
    /**
     * Backing list shared with mAdapter by reference, so new rows appear by appending here and
     * then notifying the adapter.
     */
    private List<Moment> moments = new ArrayList<>();
    private int page = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets content draw under a transparent status bar with dark icons; the status_bar view
        // sized in initView fills that space so the header is not covered.
        ImmersionBar.with(this)
                .transparentBar()
                .fitsSystemWindows(false)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_user_moment;
    }

    @Override
    protected void initView() {
        // Null when the extra is missing; the value is then passed on unchanged to the request and
        // to UserDetailActivity.
        userId = getIntent().getStringExtra(TARGET_USER_ID);
        int statusBarHeight = AppUtils.getStatusBarHeight(this);
        View status = findViewById(R.id.status_bar);
        AppUtils.setViewHeightPx(status, statusBarHeight);

        tvName = findViewById(R.id.tv_username);
        ivHeader = findViewById(R.id.iv_user_header);
        ivHeader.setOnClickListener(v -> {
            UserDetailActivity.start(this, userId);
        });
        findViewById(R.id.iv_back).setOnClickListener(this);
        mRvMoments = findViewById(R.id.recycler_view);
        mRvMoments.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new ContentAdapter(moments);
        mRvMoments.setAdapter(mAdapter);

        getHomeList();
    }

    /**
     * Requests the target user's moments and appends them. The stored location is used only when
     * it has three comma-separated fields; otherwise 0, 0 and an empty city are sent.
     */
    private void getHomeList() {
        // Captured before the request so the insert notification covers exactly the appended
        // range; e.g. with 10 rows shown and 5 returned, rows 10 to 14 are reported as inserted.
        int oldSize = moments.size();
        // location info is stored as "lat,lon,city"
        String[] info = LoginManager.getLocationInfo().split(",");
        double lat = 0.0;
        double lon = 0.0;
        String city = "";
        // Any other field count, including a string with no comma at all (which splits into one
        // part), keeps the defaults.
        if (info.length == 3) {
            lat = Double.parseDouble(info[0]);
            lon = Double.parseDouble(info[1]);
            city = info[2];
        }
        // Sends the target userId and, as a separate argument, the logged-in user's id.
        MomentListReq req = new MomentListReq(1, lat, lon, city, 10, userId, LoginManager.getUserInfo().userId);
        OkHttpManager.getInstance().postJson("https://api.social.example/homeboard/myCircle/manager/getCircleListByPage", req, MomentResp.class, new OkHttpManager.ApiCallback<MomentResp>() {
            @Override
            public void onSuccess(MomentResp data) {
                // List and view changes are posted to the UI thread because the adapter and views
                // must only be touched there.
                UserMomentActivity.this.runOnUiThread(() -> {
                    moments.addAll(data.records);
                    // Notifying before the empty check is harmless for zero records, since an
                    // insert of count 0 changes nothing.
                    mAdapter.notifyItemRangeInserted(oldSize, data.records.size());

                    if (data.records.isEmpty()) {
                        return;
                    }
                    // the header shows the author of the listed moments
                    Moment moment = data.records.get(0);
                    tvName.setText(moment.nickName);
                    Glide.with(UserMomentActivity.this).load(moment.headImag).into(ivHeader);
                });
            }

            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(UserMomentActivity.this, error.getMessage());
            }
        });
    }

    @Override
    protected void initData() {

    }

    /**
     * Only the back arrow is registered with this listener; the avatar uses its own lambda.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                ActionUtils.finish(this);
                break;
        }
    }

    class ContentAdapter extends RecyclerView.Adapter<ContentAdapter.ViewHolder> {

        private List<Moment> data;

        public ContentAdapter(List<Moment> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Uses the activity's inflater, which this inner class reaches through the enclosing
            // instance.
            View view = getLayoutInflater().inflate(R.layout.item_user_moment, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Moment moment = data.get(position);
            // jsonUrl holds a JSON list of media entries; only the first one becomes the cover
            // image.
            List<MomentMedia> media = GsonUtils.fromJsonToList(moment.jsonUrl, MomentMedia.class);
            boolean showDate = false;
            // the date header is only shown on the first moment of each day
            if (position > 0) {
                Moment preMoment = data.get(position - 1);
                // Depends on the list keeping the order the server returned; later rows of the
                // same day hide both date views.
                showDate = !TimeUtils.isSameDay(moment.createTime, preMoment.createTime);
            } else {
                showDate = true;
            }
            if (showDate) {
                String date = TimeUtils.formatDate(moment.createTime);
                // One part is shown whole with the month line hidden; two parts show the second
                // large and the first plus 月 below; three or more parts show the third large and
                // "second/first" below.
                String[] dates = date.split("-");
                if (dates.length == 1) {
                    holder.tvDate.setText(date);
                    holder.tvMonth.setVisibility(View.GONE);
                } else if (dates.length == 2) {
                    holder.tvMonth.setVisibility(View.VISIBLE);
                    holder.tvDate.setText(dates[1]);
                    holder.tvMonth.setText(dates[0] + "月");
                } else {
                    holder.tvMonth.setVisibility(View.VISIBLE);
                    holder.tvDate.setText(dates[2]);
                    holder.tvMonth.setText(dates[1] + "/" + dates[0]);
                }
                // Set visible on every bind because a recycled holder may have hidden it for a
                // same-day row.
                holder.tvDate.setVisibility(View.VISIBLE);
            } else {
                holder.tvDate.setVisibility(View.GONE);
                holder.tvMonth.setVisibility(View.GONE);
            }
            holder.tvContent.setText(moment.description);
            // Cover visibility is reset on every bind for the same recycling reason.
            if (media.isEmpty()) {
                holder.imgCover.setVisibility(View.GONE);
            } else {
                holder.imgCover.setVisibility(View.VISIBLE);
                Glide.with(UserMomentActivity.this).load(media.get(0).url).into(holder.imgCover);
            }
            // The listener captures this row's moment, so each rebind replaces it with the current
            // item.
            holder.itemView.setOnClickListener(v -> {
                Intent intent = new Intent(UserMomentActivity.this, MomentDetailActivity.class);
                intent.putExtra(MomentDetailActivity.MOMENT_ID, moment.id);
                ActionUtils.startActivity(UserMomentActivity.this, intent);
            });
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {

            TextView tvDate;
            TextView tvMonth;
            TextView tvContent;
            ImageView imgCover;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvDate = itemView.findViewById(R.id.tv_date);
                tvMonth = itemView.findViewById(R.id.tv_date_s);
                tvContent = itemView.findViewById(R.id.tv_content);
                imgCover = itemView.findViewById(R.id.iv_cover);
            }
        }
    }
}
