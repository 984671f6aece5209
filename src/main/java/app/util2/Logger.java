/*
 * Writes debug and error messages to the Android log under a TalriNixSDK tag and splits long text
 * into 4000-character pieces, one log call per piece. Logging is off unless init is called with
 * forceEnable or finds a log.txt file in the app's files directory. Every log method except the
 * two chunked helpers returns at once while logging is disabled. The chunked helpers log without
 * checking the flag.
 */
package app.util2;

import android.content.Context;
import android.util.Log;

import java.io.File;

public class Logger {
    public static boolean enabled;

    /**
     * enabled stays false until init runs; a null context without forceEnable leaves logging off.
     */
    public static void init(Context context, boolean forceEnable) {
        enabled = forceEnable
                || (
                        context != null
                     && new File(context.getFilesDir(), "log.txt").exists());
    }

    /**
     * Uses the bare TalriNixSDK tag; logDebugTag below appends its tag after a colon.
     */
    public static void logDebug(String content) {
        if (!enabled) {
            return;
        }
        logDebugChunked("TalriNixSDK", content);
    }

    public static void logDebugTag(String tag, String content) {
        if (!enabled) {
            return;
        }

        logDebugChunked("TalriNixSDK:" + tag, content);
    }

    public static void logError(String content) {
        if (!enabled) {
            return;
        }

        logErrorChunked("TalriNixSDK", content);
    }

    public static void logErrorTag(String tag, String content) {
        if (!enabled) {
            return;
        }

        // The tag is used as given, without the TalriNixSDK prefix.
        logErrorChunked(tag, content);
    }

    public static void logErrorException(String content, Throwable throwable) {
        if (!enabled) {
            return;
        }

        if (content.length() <= 4000L) {
            Log.e("TalriNixSDK", content, throwable);
        } else {
            // Each 4000-character piece is logged plainly, and the last remainder is logged below
            // together with the throwable.
            while (content.length() > 4000) {
                String subString = content.substring(0, 4000);
                content = content.replace(subString, "");
                Log.e("TalriNixSDK", subString);
            }

            // The throwable is attached only to this final piece.
            Log.e("TalriNixSDK", content, throwable);
        }
    }

    public static void logDebugException(String content, Throwable throwable) {
        if (!enabled) {
            return;
        }

        if (content.length() <= 4000L) {
            Log.d("TalriNixSDK", content, throwable);
        } else {
            while (content.length() > 4000) {
                String subString = content.substring(0, 4000);
                content = content.replace(subString, "");
                Log.d("TalriNixSDK", subString);
            }

            Log.d("TalriNixSDK", content, throwable);
        }
    }

    public static void logErrorChunked(String tag, String content) {
        if (content.length() > 4000L) {
            while (content.length() > 4000) {
                String part = content.substring(0, 4000);
                // For example, 9000 characters are logged as 4000, then 4000, and the remaining
                // 1000 go out in the final call below.
                content = content.substring(4000);
                Log.e(tag, part);
            }
        }

        Log.e(tag, content);
    }

    public static void logDebugChunked(String tag, String content) {
        if (content.length() > 4000L) {
            while (content.length() > 4000) {
                String part = content.substring(0, 4000);
                content = content.substring(4000);
                Log.d(tag, part);
            }
        }

        Log.d(tag, content);
    }
}
