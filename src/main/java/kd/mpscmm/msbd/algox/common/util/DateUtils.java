/*
 * Formats the current time as yyyy-MM-dd HH:mm:ss, using a new SimpleDateFormat on each call
 * because that class is not thread-safe.
 */
package kd.mpscmm.msbd.algox.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Description: 日期工具。
 */
public class DateUtils {

    /**
     * 当前时间，格式 yyyy-MM-dd HH:mm:ss。
     */
    public static String getCurrentDateStr() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
