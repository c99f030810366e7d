// Stand-in for the host's id service: long and string ids unique within the run.
package kd.bos.servicehelper;

import java.util.concurrent.atomic.AtomicLong;

public class DBServiceHelper {

    private static final AtomicLong SEQUENCE = new AtomicLong(100000000L);

    public static long[] genLongIds(String table, int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = SEQUENCE.incrementAndGet();
        }
        return ids;
    }

    public static long[] genLongIds(String routeKey, String table, int count) {
        return genLongIds(table, count);
    }

    public static String genStringId() {
        return String.valueOf(SEQUENCE.incrementAndGet());
    }
}
