package app.midano;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import app.common.AndroidUtil;
import app.util.DeviceUtil;
import app.util2.Md5Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * The app's helpers around the SDK: its events go to the SDK's log through DeviceUtil.reportEvent.
 * The promoted app's download and install use the file, package and launch helpers.
 */
public class AppUtils {

    /**
     * {"event", "tid":"app", "data":{"is_success", "remarks": params joined with ","}}; a null
     * completed or params leaves its key out.
     */
    public static JSONObject buildEvent(String event, Boolean completed, String... params) throws JSONException {
        JSONObject data = new JSONObject();
        if (completed != null) {
            data.put("is_success", completed);
        }
        if (params != null) {
            data.put("remarks", TextUtils.join(",", params));
        }
        JSONObject json = new JSONObject();
        json.put("event", event);
        json.put("tid", "app");
        json.put("data", data);
        return json;
    }

    /**
     * An app page event, {"event", "tid":"app", "data":{"url": page, "remarks": detail}}, sent to
     * the SDK's log.
     */
    public static void reportEvent(String event, String page, String detail, Object extra) {
        try {
            JSONObject data = new JSONObject();
            data.put("url", page);
            data.put("remarks", detail);
            JSONObject json = new JSONObject();
            json.put("event", event);
            json.put("tid", "app");
            json.put("data", data);
            DeviceUtil.reportEvent(null, json);
        } catch (JSONException e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), "AppUtils.java", "reportEvent");
        }
    }

    public static int dpToPx(float dp) {
        return AndroidUtil.dpToPx(AndroidUtil.getApplication(), dp);
    }

    public static String bytesToHex(byte[] bytes) {
        return Md5Util.toHex(bytes);
    }

    public static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        file.delete();
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        return AndroidUtil.isPackageInstalled(packageName);
    }

    /** Opens the system installer on the APK: a file URI below N, the app's FileProvider from N. */
    public static void installApk(Context context, File apk) {
        Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(apk)
                : FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /** installApk once the user lets this app install apps (O and later); otherwise it throws. */
    public static void installApkChecked(Context context, File apk) {
        if (!context.getPackageManager().canRequestPackageInstalls()) {
            throw new SecurityException("installing apps is not allowed for this app");
        }
        installApk(context, apk);
    }

    public static void launchApp(Context context, String packageName, String activity) {
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(packageName, activity);
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
