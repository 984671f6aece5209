package app.thread.serial;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs its tasks one at a time, in the order they were given, on a thread of its own.
 */
public class SerialExecutor {
    public final ExecutorService thread = Executors.newSingleThreadExecutor();

    public void execute(Runnable task) {
        thread.execute(task);
    }
}
