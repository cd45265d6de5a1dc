// Stand-in for the Alipay SDK's app registration entry; registering does nothing here.
package com.alipay.sdk.app;

import android.content.Context;

public class AlipayApi {

    public static void registerApp(Context context, String appId) {
    }
}
