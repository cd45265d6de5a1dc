// Stand-in for the Aliyun short-video SDK core: register and log level, the only members called.
package com.aliyun.svideosdk;

import android.content.Context;

public class AlivcSdkCore {

    public enum AlivcLogLevel {
        AlivcLogInfo
    }

    private static AlivcLogLevel sLogLevel;

    /** Returns 0: registered. */
    public static int register(Context context) {
        return 0;
    }

    public static void setLogLevel(AlivcLogLevel level) {
        sLogLevel = level;
    }
}
