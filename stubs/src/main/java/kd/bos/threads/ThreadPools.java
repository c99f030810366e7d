// Stand-in for the host's thread pools: executeOnce runs the task on a new daemon thread of that name.
package kd.bos.threads;

public class ThreadPools {

    public static void executeOnce(String name, Runnable task) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        thread.start();
    }
}
