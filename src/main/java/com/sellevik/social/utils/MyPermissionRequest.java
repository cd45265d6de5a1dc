package com.sellevik.social.utils;

import android.content.Context;

import com.yanzhenjie.permission.AndPermission;

import java.util.List;

/**
 * 运行时权限申请（基于 AndPermission）
 */
public class MyPermissionRequest {

    private final Context mContext;

    public interface OnPermissionListener {
        void onSuccess(List<String> grantPermissions);

        void onFail(List<String> deniedPermissions);
    }

    public MyPermissionRequest(Context context) {
        mContext = context;
    }

    /**
     * 申请权限，全部授予回调 onSuccess，否则回调 onFail
     */
    public void requestPermission(final OnPermissionListener listener, String... permissions) {
        AndPermission.with(mContext)
                .runtime()
                .permission(permissions)
                .onGranted(granted -> listener.onSuccess(granted))
                .onDenied(denied -> listener.onFail(denied))
                .start();
    }
}
