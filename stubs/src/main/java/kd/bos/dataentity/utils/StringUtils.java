// Stand-in for the host's string helper (kd.bos.dataentity.utils).
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isNotBlank(String s) {
        return s != null && !s.trim().isEmpty();
    }

    public static String join(String[] parts, String separator) {
        return String.join(separator, parts);
    }
}
