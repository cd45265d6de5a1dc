/*
 * InputFilter that limits an EditText to a decimal number with a capped count of fraction digits
 * and an optional maximum value. filter builds the text as it would read after the edit. It
 * rejects the whole edit by returning an empty string, or accepts it unchanged by returning null.
 */
package com.sellevik.social.utils;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * @Description: 小数过滤器
 */
public class DecimalInputFilter implements InputFilter {

    private final int decimalDigits;
    private final double maxValue;

    public DecimalInputFilter(int decimalDigits) {
        this.decimalDigits = decimalDigits;
        this.maxValue = Double.MAX_VALUE;
    }

    public DecimalInputFilter(int decimalDigits, double maxValue) {
        this.decimalDigits = decimalDigits;
        this.maxValue = maxValue;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The candidate text is dest before the replaced range, then the inserted source, then
        // dest after the range; with dest 12.3 and the cursor at the end, typing 4 gives 12.34.
        String destString = dest.subSequence(0, dstart) + source.toString() + dest.subSequence(dend, dest.length());

        // 检查是否符合数字输入规则
        if ((TextUtils.isEmpty(destString) || destString.equals("."))) {
            // Empty text or a lone dot is accepted, so the user can clear the field or start
            // typing with a dot.
            return null;
        }

        // 检查是否以0开头，且不是小数点后的数字
        if (destString.startsWith("0") && destString.length() > 1 && !destString.startsWith("0.")) {
            return "";
        }

        // 检查小数点位数是否超出限制
        int dotIndex = destString.indexOf(".");
        if (dotIndex != -1) {
            // 检查是否有多个小数点（看编辑后的文本，被替换掉的旧小数点不算）
            if (destString.indexOf(".", dotIndex + 1) != -1) {
                return "";
            }
            // 检查小数点后的位数是否超出限制
            if (destString.length() - dotIndex - 1 > decimalDigits) {
                return "";
            }
        }

        // 将destString转换为double类型
        double result;
        try {
            // 检查小数值是否以小数点结尾，若以小数点结尾则补上一个0
            if (destString.endsWith(".")) {
                destString += "0";
            }
            result = Double.parseDouble(destString);
        } catch (NumberFormatException e) {
            return "";
        }

        // 检查是否大于最大值
        if (result > maxValue) {
            return "";
        }
        return null;
    }


}
