// Stand-in for the host's string helper (kd.bos.util).
package kd.bos.util;

public class StringUtils {

    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
