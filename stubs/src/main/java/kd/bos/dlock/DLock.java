// Stand-in for the host's distributed lock: one in-JVM lock per key.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {

    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    private boolean held;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String key) {
        return new DLock(LOCKS.computeIfAbsent(key, k -> new ReentrantLock()));
    }

    public boolean tryLock(long waitMillis) {
        try {
            held = lock.tryLock(waitMillis, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            held = false;
        }
        return held;
    }

    @Override
    public void close() {
        if (held) {
            lock.unlock();
            held = false;
        }
    }
}
