/*
 * Gift picker that slides up over the chat and sends the chosen gift as an image message. initData
 * fetches the gift list into giftList, which the four-column grid adapter shares by reference. A
 * tap in the grid stores the gift in selectGift and redraws the old and new cells. The send button
 * then runs sendGift on a worker thread. sendGift looks for <giftId>.gif under the external
 * cache's cache_gift folder and, if it is missing, downloads giftUrl there first. It then sends
 * the file as a Rong ImageMessage to the target's private conversation, with the GiftEntity as
 * JSON in the message extra, and closes the screen on success.
 */
package com.sellevik.social.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.gson.reflect.TypeToken;
import com.gyf.immersionbar.ImmersionBar;
import com.sellevik.social.R;
import com.sellevik.social.entity.GiftEntity;
import com.sellevik.social.entity.req.BaseReq;
import com.sellevik.social.manager.LoginManager;
import com.sellevik.social.me.CoinRechargeActivity;
import com.sellevik.social.net.ApiError;
import com.sellevik.social.net.OkHttpManager;
import com.sellevik.social.start.BaseActivity;
import com.sellevik.social.utils.ActionUtils;
import com.sellevik.social.utils.GsonUtils;
import com.sellevik.social.utils.LogUtils;
import com.sellevik.social.utils.ToastUtils;

import io.rong.imkit.IMCenter;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.message.ImageMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 送礼物
 */
public class GiftActivity extends BaseActivity {

    private final String TAG = GiftActivity.class.getName();
    public static final String PARAM_ID = "targetId";

    /**
     * The same list object is handed to the adapter, so items appended by getGiftList appear after
     * notifyDataSetChanged without re-creating the adapter.
     */
    private List<GiftEntity> giftList = new ArrayList<>();
    private MyAdapter mAdapter;
    private RecyclerView recyclerView;
    /**
     * Null until a grid cell is tapped. The send button returns early while it is null, so nothing
     * is sent without a selection.
     */
    private GiftEntity selectGift;

    public static void start(Activity activity, String targetId) {
        Intent intent = new Intent(activity, GiftActivity.class);
        intent.putExtra(PARAM_ID, targetId);
        activity.startActivity(intent);
        // Plays a slide-in-from-bottom enter animation and no exit animation for the calling
        // screen.
        activity.overridePendingTransition(R.anim.slide_in_from_bottom, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.alpha = 1.0f; // 完全不透明
        layoutParams.dimAmount = 0.0f; // 黑暗值为0
        window.setAttributes(layoutParams);
        ImmersionBar.with(this)
                .transparentStatusBar()
                .fitsSystemWindows(false)
                .statusBarDarkFont(true)
                .init();
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.activity_gift;
    }

    @Override
    protected void initView() {
        TextView tvCoin = findViewById(R.id.tv_coin);
        // Shows the balance with two decimals, for example 12.5 becomes "12.50". String.format
        // uses the default locale, so the decimal separator follows the device setting.
        tvCoin.setText(String.format("%.2f", LoginManager.getUserInfo().chargeCoin));
        // Held as a local that the send button's lambda captures, rather than as a field.
        String targetId = getIntent().getStringExtra(PARAM_ID);
        recyclerView = findViewById(R.id.rv_gift);
        mAdapter = new MyAdapter(this, giftList);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(mAdapter);

        // A tap on the root layout closes the picker without sending.
        findViewById(R.id.layout_root).setOnClickListener((v) -> {
            finish();
        });
        findViewById(R.id.tv_send_gift).setOnClickListener((v) -> {
            if (selectGift == null) {
                return;
            }
            sendGift(targetId);
        });
        findViewById(R.id.tv_recharge).setOnClickListener((v) -> {
            // The picker closes as recharge opens, so leaving the recharge screen returns to
            // whichever screen opened the picker.
            ActionUtils.startActivity(this, CoinRechargeActivity.class);
            finish();
        });
    }

    public class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyHolder> {
        private List<GiftEntity> mData;
        private LayoutInflater inflater;
        /**
         * Starts at 0, so the first selection also redraws cell 0, which only rebinds it with no
         * highlight unless it is the selected one.
         */
        private int lastSelectPosition;

        private MyAdapter(Context context, List<GiftEntity> list) {
            this.mData = list;
            inflater = LayoutInflater.from(context);
        }

        @Override
        public MyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = inflater.inflate(R.layout.item_gift, parent, false);

            return new MyHolder(itemView);
        }

        @Override
        public void onBindViewHolder(MyHolder holder, int position) {
            final GiftEntity gift = mData.get(position);
            holder.tvPrice.setText(String.valueOf(gift.giftCoin));
            holder.tvName.setText(gift.giftName);
            Glide.with(GiftActivity.this)
                    .load(gift.giftUrl)
                    .into(holder.ivCover);
            // The highlight is chosen by comparing giftId with the selection rather than by
            // position, and every other cell has its background cleared. This matters because
            // recycled holders keep their old background.
            if (selectGift != null && TextUtils.equals(selectGift.giftId, gift.giftId)) {
                holder.viewGift.setBackground(ContextCompat.getDrawable(GiftActivity.this, R.drawable.bg_gift_selected));
            } else {
                holder.viewGift.setBackground(null);
            }
            // The position is captured when the cell is bound. For example, selecting cell 2 and
            // then cell 5 redraws 5 with the highlight and 2 without it, then stores 5 as
            // lastSelectPosition.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectGift = gift;
                    notifyItemChanged(position);
                    notifyItemChanged(lastSelectPosition);
                    lastSelectPosition = position;
                }
            });
        }

        @Override
        public int getItemCount() {
            return mData.size();
        }


        /**
         * Looks up the cell's views once per holder, so onBindViewHolder only sets values on them.
         */
        public class MyHolder extends RecyclerView.ViewHolder {
            TextView tvName;
            TextView tvPrice;
            ImageView ivCover;
            View viewGift;

            MyHolder(View view) {
                super(view);
                tvName = view.findViewById(R.id.tv_gift_name);
                tvPrice = view.findViewById(R.id.tv_gift_price);
                ivCover = view.findViewById(R.id.iv_cover);
                viewGift = view.findViewById(R.id.layout_gift);
            }
        }
    }

    /**
     * Runs on its own thread because the download below does blocking network and file I/O.
     * selectGift is taken once, when the send starts, so a gift picked meanwhile is not mixed in.
     */
    private void sendGift(String targetId) {
        GiftEntity gift = selectGift;
        new Thread(() -> {
            // The cache lookup comes first, so each gift image is downloaded at most once while
            // its file stays in the cache folder.
            File mediaFile = findImageInCache(gift.giftId);
            if (mediaFile == null) {
                mediaFile = downloadImageToLocal(gift.giftUrl, gift.giftId);
                // A null result or a missing file stops the send after a toast, and no message is
                // built.
                if (mediaFile == null || !mediaFile.exists()) {
                    ToastUtils.showShort(GiftActivity.this, "图片下载失败, 请重新发送");
                    return;
                }
            }
            ImageMessage rcMessage = ImageMessage.obtain(Uri.parse("file://" + mediaFile.getAbsoluteFile()), true);
            io.rong.imlib.model.Message imMessage = io.rong.imlib.model.Message.obtain(targetId, Conversation.ConversationType.PRIVATE, rcMessage);
            // The whole GiftEntity travels as JSON in the message extra alongside the image.
            imMessage.setExtra(GsonUtils.toJson(gift));
            // On success the picker closes. On error the code is only logged and the picker stays
            // open, so the user can press send again.
            IMCenter.getInstance().sendMediaMessage(imMessage, "", "", new IRongCallback.ISendMediaMessageCallback() {
                @Override
                public void onAttached(io.rong.imlib.model.Message message) {

                }

                @Override
                public void onSuccess(io.rong.imlib.model.Message message) {
                    LogUtils.d(TAG, "send gift message onSuccess");
                    finish();
                }

                @Override
                public void onError(io.rong.imlib.model.Message message, RongIMClient.ErrorCode errorCode) {
                    LogUtils.d(TAG, "send gift message onError code == " + errorCode);
                }

                @Override
                public void onCanceled(io.rong.imlib.model.Message message) {

                }

                @Override
                public void onProgress(io.rong.imlib.model.Message message, int i) {

                }
            });
        }).start();
    }

    @Override
    protected void initData() {
        getGiftList();
    }


    /**
     * The request carries the logged-in user's id in a BaseReq. The TypeToken supplies the generic
     * List<GiftEntity> type for parsing. Results are appended on the UI thread, so calling this a
     * second time would add the gifts again rather than replace them.
     */
    private void getGiftList() {
        OkHttpManager.getInstance().postJson("https://api.example/homeboard/gift/sort/getGiftList", new BaseReq(LoginManager.getUserInfo().userId), new TypeToken<List<GiftEntity>>() {
        }.getType(), new OkHttpManager.ApiCallback<List<GiftEntity>>() {
            @Override
            public void onSuccess(List<GiftEntity> giftEntities) {
                runOnUiThread(() -> {
                    giftList.addAll(giftEntities);
                    mAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void onFailure(ApiError apiError) {
                ToastUtils.showShort(GiftActivity.this, apiError.getMessage());
            }
        });
    }

    /**
     * 根据名称看图片在缓存文件中是否存在
     *
     * @param name
     * @return File
     */
    public File findImageInCache(String name) {
        // Builds <external cache>/cache_gift/<name>.gif, for example giftId g7 gives
        // cache_gift/g7.gif. It returns null when that path does not exist or is a directory.
        File giftDir = new File(getExternalCacheDir(), "cache_gift");
        File file = new File(giftDir, name + ".gif");
        if (!file.exists() || !file.isFile()) {
            return null;
        }
        return file;
    }

    /*
     * 将图片下载到本地，并以名字命名
     */
    private File downloadImageToLocal(String imgUrl, String name) {
        InputStream in = null;
        FileOutputStream out = null;
        File file = null;
        try {
            // Same cache_gift directory that findImageInCache reads, so a downloaded file is
            // found on the next send.
            File giftDir = new File(getExternalCacheDir(), "cache_gift");
            // Creates the cache folder and any missing parents on the first download.
            if (!giftDir.exists()) {
                giftDir.mkdirs();
            }
            String filename = name + ".gif";
            file = new File(giftDir, filename);
            URL url = new URL(imgUrl);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            // Connecting and reading each give up after 10 seconds and throw, which lands in the
            // catch below.
            con.setConnectTimeout(10000);
            con.setReadTimeout(10000);
            con.setRequestMethod("GET");
            // Only HTTP 200 opens the output file. Any other status returns null before a file is
            // created, though the finally block still runs.
            if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
                in = con.getInputStream();
                out = new FileOutputStream(file);
                // Copies in 8 KB chunks until read returns -1 at the end of the stream. Each write
                // uses len so a short final chunk writes only the bytes read.
                byte[] bytes = new byte[1024 * 8];
                int len = 0;
                while ((len = in.read(bytes)) != -1) {
                    out.write(bytes, 0, len);
                }

            } else {
                return null;
            }
            return file;
        } catch (Exception ex) {
            // Any exception is printed and the method falls through to return null. A partly
            // written file is deleted, so the cache check never finds a truncated image.
            ex.printStackTrace();
            if (file != null) {
                file.delete();
            }
        } finally {
            // Both streams are closed on every exit path, including the early null return. Each is
            // skipped if it was never opened, and a failure while closing is only printed.
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
