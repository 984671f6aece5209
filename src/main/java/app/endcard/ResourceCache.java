/*
 * Singleton registry holding end cards and ad positions in concurrent maps keyed by integer id. It
 * builds per-position directories under the app's files directory. CompletionCounter adds each
 * position-download result to success or fail counters. Under the singleton's lock, it calls the
 * listener when the two counters together equal the number of registered positions, passing true
 * only if all succeeded.
 */
package app.endcard;

import android.content.Context;

import app.glide.transform.AdPosition;
import app.glide.transform.ConfigPositionInfo;
import app.util2.AppContext;
import app.util2.Logger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 缓存&下载enCards
 */
public class ResourceCache {


    public Map<Integer, ConfigPositionInfo> endCards;
    public Map<Integer, AdPosition> positions;
    public Map<Integer, PositionImpl> positionImpls = new ConcurrentHashMap<>();

    /**
     * Together with failCount, compared against positions.size() to detect that every registered
     * position has reported.
     */
    public AtomicInteger successCount;
    public AtomicInteger failCount;


    public DownloadResultListener listener;

    public static final class InstanceHolder {

        /**
         * The process-wide instance that CompletionCounter and PositionDownloadTask read.
         */
        public static final ResourceCache INSTANCE = new ResourceCache(null);
    }

   public ResourceCache(ResultForwarder listener) {
        this.endCards = new ConcurrentHashMap<>();
        this.positions = new ConcurrentHashMap<>();
    }


    /**
     * Example: pid 12 gives "<filesDir>/talrinix/pos/12". Without an Application, the path becomes
     * "/talrinix/pos/12".
     */
    public String getPositionDir(int pid) {
        // <filesDir>/talrinix/pos/<pid>
        Context context = AppContext.getApplication();
        String dir = new StringBuilder()
                .append(context != null ? context.getFilesDir().getAbsolutePath() : "")
                .append(File.separator)
                .append("talrinix").append(File.separator)
                .append("pos").append(File.separator)
                .append(pid)
                .toString();

        Logger.logDebug("EndCard file dir : " + dir);
        return dir;
    }

    /**
     * Returns null for an unregistered pid.
     */
    public AdPosition getPosition(int pid) {
        return positions.get(pid);
    }

 public static class CompletionCounter implements PositionDownloadTask.DownloadCallback {

        public CompletionCounter(ResultForwarder forwarder) {
        }

        @Override
        public void onComplete(boolean result) {
            if (result) {
                InstanceHolder.INSTANCE.successCount.incrementAndGet();
            } else {
                InstanceHolder.INSTANCE.failCount.incrementAndGet();
            }

            ResourceCache instance = InstanceHolder.INSTANCE;
            // The lock makes the sum check and listener call one step relative to other
            // completions. Example: with 3 positions, 2 successes and 1 failure, the listener gets
            // onResult(false, 0). The status code is always 0.
            synchronized (instance) {
                if (instance.successCount.get()
                        + instance.failCount.get() == instance.positions.size() &&
                        instance.listener != null) {
                    instance.listener.onResult(instance.successCount.get() == instance.positions.size(), 0);

                }
            }
        }
    }
}
