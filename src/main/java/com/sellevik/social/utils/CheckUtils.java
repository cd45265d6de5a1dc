package com.sellevik.social.utils;

import java.util.regex.Pattern;

public class CheckUtils {

    private static final Pattern PHONE = Pattern.compile("^1\\d{10}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    private static final Pattern LETTER = Pattern.compile("[A-Za-z]");
    private static final Pattern DIGIT = Pattern.compile("\\d");

    /**
     * 大陆手机号：1 开头的 11 位数字
     */
    public static boolean isPhone(String phone) {
        return PHONE.matcher(phone).matches();
    }

    public static boolean isEmail(String email) {
        return EMAIL.matcher(email).matches();
    }

    /**
     * 同时含有字母和数字
     */
    public static boolean checkLetterAndDigitRequired(String str) {
        return LETTER.matcher(str).find() && DIGIT.matcher(str).find();
    }
}
