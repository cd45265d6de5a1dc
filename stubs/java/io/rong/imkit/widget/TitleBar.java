// Stands in for the IM kit's title bar (no registry serves it); its children are in rc_conversation_activity.xml.
package io.rong.imkit.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import io.rong.imkit.R;

public class TitleBar extends LinearLayout {

    public interface OnRightIconClickListener {
        void onRightIconClick(View v);
    }

    /**
     * Inflates nothing, unlike the kit's TitleBar, which builds its own children; here the
     * enclosing layout must supply them.
     */
    public TitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(String title) {
        ((TextView) findViewById(R.id.rc_title_text)).setText(title);
    }

    public void setRightVisible(boolean visible) {
        findViewById(R.id.rc_title_right).setVisibility(visible ? VISIBLE : GONE);
    }

    public void setRightIcon(int resId) {
        ((ImageView) findViewById(R.id.rc_title_right)).setImageResource(resId);
    }

    public void setOnRightIconClickListener(OnRightIconClickListener listener) {
        findViewById(R.id.rc_title_right).setOnClickListener(listener::onRightIconClick);
    }
}
