// Stand-in of the Kingdee Cosmic platform (kd.bos): string checks.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
