/*
 * Static helpers for finding the Application through reflection, running work on the main thread,
 * checking whether a package is installed, converting dp to pixels, hit-testing a point against a
 * rectangle and handling ARGB colors. isPackageInstalled gets its PackageManager through
 * getApplication.
 */
package app.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;

import java.lang.reflect.Method;
import java.util.List;

public class AndroidUtil {

    /**
     * Calls the framework's ActivityThread.currentApplication first and then
     * AppGlobals.getInitialApplication, each through reflection. A failure of either is logged.
     * Returns null only when both fail.
     */
    public static Application getApplication() {
        try {
            Class<?> atClass = Class.forName("android.app.ActivityThread");

            Method method = atClass.getMethod("currentApplication");

            // invoke receives null because currentApplication is a static method.
            Application currentApplication = (Application) method.invoke(null);

            return currentApplication;
        } catch (Exception e) {
            Log.d("AcmeLog", String.format("BTUtil::getApplication error, %s", e.getLocalizedMessage()));
        }

        try {
            Class<?> clazz = Class.forName("android.app.AppGlobals");

            Method method = clazz.getMethod("getInitialApplication");

            Application app = (Application) method.invoke(null);

            return app;
        } catch (Exception e) {
            Log.d("AcmeLog", String.format("BTUtil::getApplication error, %s", e.getLocalizedMessage()));
        }

        return null;
    }

    /**
     * Each call starts a new, unpooled thread.
     */
    static public void runInBackground(Runnable run) {
        Thread thread = new Thread(run);
        thread.start();
    }

    /**
     * Runs the task at once when called on the main thread. Otherwise it posts the task to the
     * main looper through a MessageHandler with no listener. Only the posted Runnable runs there,
     * because handleMessage ignores messages that have no listener.
     */
    static public void runOnMainThread(Runnable run) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            (new MessageHandler(null, Looper.getMainLooper())).postDelayed(run, 0L);
        }
    }

    public static boolean isPackageInstalled(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        Application application = getApplication();
        PackageManager packageManager = application.getPackageManager();
        // Flag 0 asks for basic package info only. The loop needs nothing more than packageName.
        List<PackageInfo> installedPackages = packageManager.getInstalledPackages(0);

        if (installedPackages != null && installedPackages.size() > 0) {
            for (PackageInfo ai : installedPackages) {
                if (packageName.equals(ai.packageName)) {
                    return true;
                }
            }
        }

        return false;
    }

    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * The comparisons are strict, so a point on an edge counts as outside. For example, with rect
     * (0,0,10,10), point (0,5) gives false.
     */
    public static boolean isPointInRect(Point point, Rect rect) {
        return rect.left < point.x
                && rect.right > point.x
                && rect.top < point.y
                && rect.bottom > point.y;
    }

    // Splits the packed ARGB value into its channels and rebuilds the color from them.
    public static int normalizeColor(Integer color) {
        int cleanColor = color & 0xFFFFFFFF;
        // For example, 0x80FF0000 gives a=128, r=255, g=0, b=0.
        int a = (cleanColor >> 24 & 0xff);
        int r = (cleanColor >> 16 & 0xff);
        int g = (cleanColor >> 8 & 0xff);
        int b = cleanColor & 0xff;

        return Color.argb(a, r, g, b);
    }

    public static int toOpaqueColor(Integer color) {
        // Keeps the RGB bits and forces alpha to 0xFF. For example, 0x3300FF00 becomes 0xFF00FF00.
        return normalizeColor(0xFF000000 | (0x00FFFFFF & color));
    }
}
