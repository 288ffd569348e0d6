/*
 * Formats a Date with a SimpleDateFormat pattern, building a new formatter on each call. It
 * returns an empty string when the pattern is invalid or formatting throws.
 */
package com.privavel.traffic.common;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 时间格式工具类
 */
public class DateUtil {

    public static String dateToStr(Date date, String pattern) {
        String result = "";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(pattern);
            result = formatter.format(date);
        } catch (Exception e) {
            // 格式化失败时返回空字符串
        }
        return result;
    }

}
