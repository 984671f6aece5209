package app.util2;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The SDK's worker threads: requests, downloads and delayed retries run here, off the main thread.
 */
public class ThreadPoolHolder {
    public static final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);

    public static ScheduledFuture<?> schedule(Runnable task, long delay, TimeUnit unit) {
        return executor.schedule(task, delay, unit);
    }
}
