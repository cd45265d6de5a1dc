/*
 * Checks for Chinese resident ID numbers. isIDCardValid tests only length and character pattern.
 * isOver18 reads the birth date embedded in the number and compares it with today. isOver18 does
 * no checks of its own and indexes into the string directly, so it expects a number that
 * isIDCardValid accepted.
 */
package com.sellevik.social.utils;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class IDCardUtils {

    private static final String TAG = "IDCardUtils";

    /**
     * 判断是否已满18岁
     *
     * @param idCard 15位或18位身份证号码
     * @return true表示已满18岁，false表示未满18岁
     */
    public static boolean isOver18(String idCard) {
        // 提取出生日期（18位号码的第7到第14位；15位号码的第7到第12位为yyMMdd，补上19）
        String birthDateStr = idCard.length() == 15 ? "19" + idCard.substring(6, 12) : idCard.substring(6, 14);

        // 创建日期格式化对象
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        // Strict parsing rejects impossible dates such as a 30th of February instead of rolling
        // them into March; a rejected date makes the method return false.
        sdf.setLenient(false); // 设置严格解析

        Date birthDate;
        try {
            // 解析日期字符串
            birthDate = sdf.parse(birthDateStr);
        } catch (ParseException e) {
            Log.e(TAG, "出生日期无效: " + birthDateStr);
            return false; // 解析失败，默认返回false
        }

        // 获取出生日期的Calendar实例
        Calendar birthCalendar = Calendar.getInstance();
        // Age is the year difference, minus one if this year's birthday has not come yet. For
        // someone born on June 15, checked on June 14 eighteen years later, the result is 18 - 1 =
        // 17, so false; on June 15 it is 18, so true.
        birthCalendar.setTime(birthDate);

        // 获取当前日期的Calendar实例
        Calendar currentCalendar = Calendar.getInstance();

        // 计算年龄
        int age = currentCalendar.get(Calendar.YEAR) - birthCalendar.get(Calendar.YEAR);

        // 检查是否已经到了生日
        if (currentCalendar.get(Calendar.MONTH) < birthCalendar.get(Calendar.MONTH) ||
                (currentCalendar.get(Calendar.MONTH) == birthCalendar.get(Calendar.MONTH) &&
                        currentCalendar.get(Calendar.DAY_OF_MONTH) < birthCalendar.get(Calendar.DAY_OF_MONTH))) {
            age--; // 如果当前日期早于出生日期，则年龄减1
        }

        // 如果年龄大于等于18，返回true
        return age >= 18;
    }

    /**
     * 判断是否为有效的身份证号码（适用于中国）
     * @param idCard 身份证号码
     * @return true: 有效, false: 无效
     */
    public static boolean isIDCardValid(String idCard) {
        if (idCard == null) {
            return false; // 身份证号码为空，无效
        }

        // 检查长度
        if (idCard.length() != 15 && idCard.length() != 18) {
            return false; // 长度不符合要求
        }

        // 校验格式（18位身份证的情况）
        if (idCard.length() == 18) {
            // The first 17 characters must all be digits; the last character is checked only for
            // being a digit or an X in either case.
            String baseCode = idCard.substring(0, 17); // 前17位
            char checkCode = idCard.charAt(17); // 最后一位

            // 校验前17位是否为数字
            if (!baseCode.matches("\\d+")) {
                return false; // 前17位不是数字
            }

            // 校验最后一位
            if (!Character.isDigit(checkCode) && checkCode != 'X' && checkCode != 'x') {
                return false; // 最后一位不是数字或X
            }
        } else if (idCard.length() == 15) {
            // 校验15位身份证格式
            if (!idCard.matches("\\d+")) {
                return false; // 15位身份证必须全是数字
            }
        }

        return true; // 身份证号码有效
    }


}
