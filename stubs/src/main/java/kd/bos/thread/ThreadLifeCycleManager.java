// Stand-in for the host's thread life-cycle manager: the stand-in tracks nothing, so start has nothing to do.
package kd.bos.thread;

public class ThreadLifeCycleManager {

    public static void start() {
    }
}
