// Stands in for the IM kit's screen routing (no registry serves it). The app starts its chat screen itself and
// this stand-in has no screen that routes to a conversation, so registering changes nothing.
package io.rong.imkit.utils;

import android.app.Activity;

public class RouteUtils {

    public enum RongActivityType {
        ConversationActivity
    }

    public static void registerActivity(RongActivityType type, Class<? extends Activity> activityClass) {
    }
}
