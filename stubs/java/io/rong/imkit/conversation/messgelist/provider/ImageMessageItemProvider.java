// Stands in for the IM kit's image message provider (no registry serves it).
package io.rong.imkit.conversation.messgelist.provider;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.message.ImageMessage;

public class ImageMessageItemProvider implements IMessageProvider {

    @Override
    public boolean isItemViewType(MessageContent content) {
        return content instanceof ImageMessage;
    }

    @Override
    public View createView(ViewGroup parent) {
        ImageView imageView = new ImageView(parent.getContext());
        int size = (int) (120 * parent.getResources().getDisplayMetrics().density);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(size, size));
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        return imageView;
    }

    @Override
    public void bindView(View view, Message message) {
        // Loads only the local URI, so an image that has only a remote one shows nothing here,
        // unlike the kit's provider, which draws the thumbnail.
        Glide.with(view).load(((ImageMessage) message.getContent()).getLocalUri()).into((ImageView) view);
    }
}
