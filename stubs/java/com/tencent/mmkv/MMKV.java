// Stand-in for MMKV, whose native library cannot load on the JVM: initialize only sets up the
// root directory and returns its path.
package com.tencent.mmkv;

import android.content.Context;

import java.io.File;

public class MMKV {

    private static String sRootDir;

    public static String initialize(Context context) {
        File dir = new File(context.getFilesDir(), "mmkv");
        dir.mkdirs();
        sRootDir = dir.getAbsolutePath();
        return sRootDir;
    }
}
