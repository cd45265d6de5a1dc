package com.sellevik.social.utils;

import android.os.Build;

public class RomUtils {

    /**
     * name：品牌和机型；version：Android 版本号
     */
    public static RomInfo getRomInfo() {
        return new RomInfo(Build.BRAND + " " + Build.MODEL, Build.VERSION.RELEASE);
    }

    public static class RomInfo {
        private final String name;
        private final String version;

        RomInfo(String name, String version) {
            this.name = name;
            this.version = version;
        }

        public String getName() {
            return name;
        }

        public String getVersion() {
            return version;
        }
    }
}
