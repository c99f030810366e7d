// Stand-in for the host's shared thread service: runs tasks, one after another in submission order, on a pool of one
// daemon thread with the given context bound.
package kd.bos.ext.fi.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextThreadBinder;

public class ThreadService {

    private static final ExecutorService POOL = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "IEP-ThreadService");
        thread.setDaemon(true);
        return thread;
    });

    public static void execute(Runnable task, TaskType type, RequestContext context) {
        POOL.execute(() -> {
            RequestContextThreadBinder.bind(context);
            try {
                task.run();
            } finally {
                RequestContext.set(null);
            }
        });
    }
}
