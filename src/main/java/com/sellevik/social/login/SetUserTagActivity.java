/*
 * Collects the user's hobby tags as a step of filling in the profile, then submits the whole
 * profile. The profile values come in as intent extras written by `start` and are read back in
 * `initView`. `initData` shows the hobby catalog from the `LoginManager` cache, or fetches it once
 * and caches it, in a three-column grid. Tags already stored in the user's `hobby` JSON start out
 * selected. Taps in the adapter toggle ids in the shared `selectId` list, and the next button
 * sends every field plus those ids; on success the returned user info is saved, a
 * `SetUserInfoEvent` is posted, and the screen either closes or opens `MainActivity`.
 */
package com.sellevik.social.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.MainActivity;
import com.sellevik.social.R;
import com.sellevik.social.entity.HobbyEntity;
import com.sellevik.social.entity.event.SetUserInfoEvent;
import com.sellevik.social.entity.req.BaseReq;
import com.sellevik.social.entity.req.SetUserInfoReq;
import com.sellevik.social.entity.resp.MyUserInfo;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.ToastUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class SetUserTagActivity extends BaseActivity {

    private static final String PARAMS_HEAD = "head";
    private static final String PARAMS_NAME = "nickName";
    private static final String PARAMS_BIRTH = "birth";
    private static final String PARAMS_INVITE = "invite";
    private static final String PARAMS_SIGN = "sign";
    private static final String PARAMS_SEX = "sex";
    private static final String PARAMS_EDIT = "edit";
    private final String TAG = SetUserTagActivity.class.getName();
    private RecyclerView recyclerView;
    private String headUrl;
    private String nickName;
    private String birth;
    private String selfSign;
    private String inviteCode;
    private int sex;
    /**
     * Selected hobby ids, shared by the adapter's click handlers and `setUserInfo`, which
     * serializes them as JSON for the request.
     */
    private List<Integer> selectId = new ArrayList<>();
    private boolean isEdit;

    /**
     * Each value is stored under the same key `initView` reads back, and `isEdit` later decides
     * where the screen goes after a successful save.
     */
    public static void start(Activity activity, boolean isEdit, String head,
                             String nickName, String birth, int sex, String sign, String invite) {

        Intent intent = new Intent(activity, SetUserTagActivity.class);
        intent.putExtra(PARAMS_EDIT, isEdit);
        intent.putExtra(PARAMS_HEAD, head);
        intent.putExtra(PARAMS_NAME, nickName);
        intent.putExtra(PARAMS_BIRTH, birth);
        intent.putExtra(PARAMS_INVITE, invite);
        intent.putExtra(PARAMS_SIGN, sign);
        intent.putExtra(PARAMS_SEX, sex);
        ActionUtils.startActivity(activity, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImmersionBar.with(this)
                .transparentStatusBar()  //透明状态栏，不写默认透明色
                .fitsSystemWindows(false)
                .statusBarDarkFont(true)   //状态栏字体是深色，不写默认为亮色
                .init();
    }

    @Override
    protected void initView() {
        Intent intent = getIntent();
        headUrl = intent.getStringExtra(PARAMS_HEAD);
        nickName = intent.getStringExtra(PARAMS_NAME);
        birth = intent.getStringExtra(PARAMS_BIRTH);
        selfSign = intent.getStringExtra(PARAMS_SIGN);
        inviteCode = intent.getStringExtra(PARAMS_INVITE);
        // Missing extras fall back to sex 0 and `isEdit` false, so a launch without them follows
        // the first-time flow that ends in `MainActivity`.
        sex = intent.getIntExtra(PARAMS_SEX, 0);
        isEdit = intent.getBooleanExtra(PARAMS_EDIT, false);

        // The button is live before the hobby list arrives, so a tap at that point submits with
        // whatever `selectId` holds, possibly nothing.
        findViewById(R.id.tv_next).setOnClickListener(v -> setUserInfo());

        recyclerView = this.findViewById(R.id.recyclerview);
    }

    @Override
    protected void initData() {
        // Expects a non-null list; an empty cache is the only case that triggers the network
        // fetch.
        List<HobbyEntity> allHobbyList = LoginManager.getHobbyList();
        if (allHobbyList.isEmpty()) {
            OkHttpManager.getInstance().postJson("https://api.social.example/homeboard/hobbies/manager/getHobbyList", new BaseReq(""), new TypeToken<List<HobbyEntity>>() {
            }.getType(), new OkHttpManager.ApiCallback<List<HobbyEntity>>() {
                @Override
                public void onSuccess(List<HobbyEntity> response) {
                    // The catalog is cached before it is shown, so later visits take the `else`
                    // branch and skip the request; `setData` touches the `RecyclerView`, so it is
                    // posted to the UI thread.
                    LoginManager.saveHobby(response);
                    runOnUiThread(() -> setData(response));
                }

                @Override
                public void onFailure(ApiError error) {
                    ToastUtils.showShort(SetUserTagActivity.this, error.getMessage());
                }
            });
        } else {
            setData(allHobbyList);
        }
    }

    private void setData(List<HobbyEntity> allHobbyList) {
        // Stored selections are parsed and appended, for example a `hobby` value of "[2,5]" puts 2
        // and 5 into `selectId`, so those tags render highlighted on first bind.
        String hobby = LoginManager.getUserInfo().hobby;
        if (!TextUtils.isEmpty(hobby)) {
            List<Integer> selectTag = GsonUtils.fromJsonToList(hobby, Integer.class);
            selectId.addAll(selectTag);
        }
        MyAdapter myAdapter = new MyAdapter(this, allHobbyList);
        // Three tags per row.
        GridLayoutManager manager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(myAdapter);
    }

    private void setUserInfo() {
        // The phone number comes from `LoginManager` rather than the intent, and the selection is
        // sent as JSON text, for example ids 2 and 5 become "[2,5]".
        SetUserInfoReq setUserInfoReq = new SetUserInfoReq(birth, headUrl, LoginManager.getUserLoginPhone(),
                nickName, sex, GsonUtils.toJson(selectId), selfSign, inviteCode);

        OkHttpManager.getInstance().postJson("https://api.social.example/homeboard/user/manager/setUserInfo", setUserInfoReq, MyUserInfo.class, new OkHttpManager.ApiCallback<MyUserInfo>() {
            @Override
            public void onSuccess(MyUserInfo response) {
                LoginManager.saveUserInfo(response);
                EventBus.getDefault().post(new SetUserInfoEvent());
                // In edit mode the screen just closes back to its caller; otherwise `MainActivity`
                // is opened and this screen finished so back does not return to registration.
                if (isEdit) {
                    ActionUtils.finish(SetUserTagActivity.this);
                } else {
                    ActionUtils.startActivity(SetUserTagActivity.this, MainActivity.class);
                    finish();
                }
            }

            @Override
            public void onFailure(ApiError error) {
                ToastUtils.showShort(SetUserTagActivity.this, error.getMessage());
            }
        });
    }

    /**
     * Inner, non-static class: it reads and mutates the activity's `selectId`, so selection state
     * lives in the activity, not in the adapter.
     */
    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyHolder> {
        private List<HobbyEntity> mData;
        private LayoutInflater inflater;

        private MyAdapter(Context context, List<HobbyEntity> mData) {
            this.mData = mData;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View root = inflater.inflate(R.layout.item_select_tag, parent, false);
            return new MyHolder(root);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, final int position) {
            HobbyEntity hobby = mData.get(position);

            holder.tvTag.setText(hobby.hobbyName);
            // Highlight state is recomputed from `selectId` on every bind, which is what lets
            // `notifyItemChanged` redraw a toggled cell correctly.
            if (selectId.contains(hobby.hobbyId)) {
                holder.tvTag.setBackground(ContextCompat.getDrawable(SetUserTagActivity.this, R.drawable.bg_gender_selected));
                holder.tvTag.setTextColor(ContextCompat.getColor(SetUserTagActivity.this, R.color.color_6045FF));
            } else {
                holder.tvTag.setBackground(ContextCompat.getDrawable(SetUserTagActivity.this, R.drawable.bg_set_info));
                holder.tvTag.setTextColor(ContextCompat.getColor(SetUserTagActivity.this, R.color.color_95989F));
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectId.contains(hobby.hobbyId)) {
                        // Wrapping in `Integer` selects `List.remove(Object)`, which removes by
                        // value; with the `int` overload, id 5 in the list [2,5] would be taken as
                        // index 5 and throw.
                        selectId.remove(Integer.valueOf(hobby.hobbyId));
                    } else {
                        selectId.add(hobby.hobbyId);
                    }
                    // Redraws only this cell, using the position captured at bind time.
                    notifyItemChanged(position);
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }

        public class MyHolder extends RecyclerView.ViewHolder {
            TextView tvTag;

            MyHolder(View view) {
                super(view);
                tvTag = view.findViewById(R.id.tv_tag);
            }
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_set_tag;
    }
}
