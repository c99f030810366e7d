// Stand-in for the host's thread-local registry: the stand-in keeps none, so release has nothing to do.
package kd.bos.util;

public class ThreadLocals {

    public static void release() {
    }
}
