package com.cylefen.meiti.util;

import java.util.regex.Pattern;

/**
 * 字符串工具
 */
public class StringUtils {

    // 中国大陆手机号：1开头，第二位3-9，共11位
    private static final Pattern PHONE_NUM = Pattern.compile("^1[3-9]\\d{9}$");

    private static final Pattern EMAIL = Pattern.compile(
            "^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");

    /**
     * null、空串或只有空白字符
     */
    public static boolean isEmpty(String str) {
        return str == null || str.trim().length() == 0;
    }

    /**
     * 是否为手机号
     */
    public static boolean isPhoneNum(String str) {
        return str != null && PHONE_NUM.matcher(str.trim()).matches();
    }

    /**
     * 是否为邮箱地址
     */
    public static boolean isEmail(String str) {
        return str != null && EMAIL.matcher(str.trim()).matches();
    }
}
