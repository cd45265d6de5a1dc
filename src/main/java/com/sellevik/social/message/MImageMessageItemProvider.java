package com.sellevik.social.message;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sellevik.social.entity.GiftEntity;
import com.sellevik.social.utils.GsonUtils;

import io.rong.imkit.conversation.messgelist.provider.ImageMessageItemProvider;
import io.rong.imlib.model.Message;

/**
 * Draws image messages in the chat. A gift is an image message of the gift's .gif (loaded by Glide, so it
 * animates) whose extra is the GiftEntity JSON; its gift name is shown under the image.
 */
public class MImageMessageItemProvider extends ImageMessageItemProvider {

    @Override
    public View createView(ViewGroup parent) {
        LinearLayout layout = new LinearLayout(parent.getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(super.createView(layout));
        layout.addView(new TextView(parent.getContext()));
        return layout;
    }

    @Override
    public void bindView(View view, Message message) {
        LinearLayout layout = (LinearLayout) view;
        super.bindView(layout.getChildAt(0), message);
        TextView tvGiftName = (TextView) layout.getChildAt(1);
        if (TextUtils.isEmpty(message.getExtra())) {
            tvGiftName.setVisibility(View.GONE);
        } else {
            GiftEntity gift = GsonUtils.fromJson(message.getExtra(), GiftEntity.class);
            tvGiftName.setVisibility(View.VISIBLE);
            tvGiftName.setText(gift.giftName);
        }
    }
}
