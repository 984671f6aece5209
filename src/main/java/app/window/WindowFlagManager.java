/*
 * Picks a window-flag handler once, when the shared instance is first created, from the API level
 * and the device manufacturer. applyFlags then delegates to that handler, and a null handler turns
 * every call into a no-op.
 */
package app.window;

import android.app.Activity;
import android.os.Build;

import app.window.vendor.LegacyWindowFlags;
import app.window.vendor.NoOpWindowFlags;
import app.window.vendor.PieWindowFlags;
import app.window.vendor.XiaomiWindowFlags;
import java.util.Locale;

public class WindowFlagManager {
    /*
     * Singleton
     */
    public static class Holder {
        public static final WindowFlagManager INSTANCE = new WindowFlagManager();

    }

    /**
     * Null when no branch matched, for example a device below API O, or an API 27 device whose
     * manufacturer string matches none of the names.
     */
    public final WindowFlagHandler handler;

    private WindowFlagManager() {
        WindowFlagHandler h = null;
        // From API P upward the same handler is used whatever the manufacturer. Only API O up to
        // below P branches on the manufacturer.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            h = new PieWindowFlags();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Lowercasing with Locale.ROOT keeps the comparison independent of the device's
            // default locale.
            if ("huawei".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                h = new LegacyWindowFlags();
            } else if ("oppo".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                h = new NoOpWindowFlags();
            } else if ("vivo".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                h = new LegacyWindowFlags();
            } else if ("xiaomi".equals(Build.MANUFACTURER.toLowerCase(Locale.ROOT))) {
                h = new XiaomiWindowFlags();
            }
        }
        handler = h;
    }

    /**
     * 应用窗口标志
     */
    public void applyFlags(Activity activity) {
        if (handler != null) {
            handler.apply(activity);
        }
    }
}
