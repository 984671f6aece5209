/*
 * Collects device, network, battery, locale and install facts, sends JSON event and init POST
 * requests through Request, parses the config JSON into ConfigResponse objects, unpacks zip files,
 * picks image orientation or type from a list of Glide header parsers, loads interpolators, and
 * reads and writes size-prefixed Parcel fields. Events flow from buildEvent or reportErrorEvent
 * into reportEvent, which reads the "Config" and "AppKey" entries of ConfigHolder and sends
 * nothing until a Config with a non-empty appInfo.appId is held there. Many helpers catch their
 * own failures and turn them into a reportErrorEvent call instead of throwing. The Parcel helpers
 * work in pairs: a beginObjectHeader position must be handed to finishObjectHeader, and each
 * reader takes the header int the caller has just read.
 */
package app.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.StatFs;
import android.os.Trace;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.util.Xml;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.AnticipateInterpolator;
import android.view.animation.AnticipateOvershootInterpolator;
import android.view.animation.BounceInterpolator;
import android.view.animation.CycleInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

import androidx.interpolator.view.animation.FastOutLinearInInterpolator;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.interpolator.view.animation.LinearOutSlowInInterpolator;
import androidx.vectordrawable.graphics.drawable.PathInterpolatorCompat;

import app.net.StringUtil;
import app.endcard.EndCardManager;
import app.util2.AppContext;
import app.util2.CallerInfo;
import app.util2.InstallReferrerListener;
import app.util2.Logger;
import app.util2.WeakHandler;
import app.cache.disk.ConfigHolder;
import c.b.a.p.encoding.Charsets;
import app.glide.transform.AdPosition;
import app.glide.transform.ConfigAppInfo;
import app.glide.transform.ConfigPlacement;
import app.glide.transform.DeviceInfo;
import app.glide.transform.ConfigPositionInfo;
import app.glide.transform.ConfigResponse;
import app.glide.transform.ImConfig;
import report.LrReportCallback;
import request.RequestBuilder;
import app.sdk.ads.util.request.http.BytesBody;
import app.sdk.ads.util.request.http.HttpHeaders;
import app.sdk.ads.util.request.http.HttpResponse;
import c.b.a.p.service.AdvertisingIdConnection;
import app.util2.service.BinderIdProxy;
import c.b.a.p.service.IdCallback;
import c.b.a.p.service.ServiceToken;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.talrinix.sdk.utils.request.network.Request;
import com.talrinix.sdk.utils.request.network.util.NetworkChecker$NetType;
import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;
import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public
final
class DeviceUtil {

    /**
     * Reflective handle to Trace.isTagEnabled, filled on the first fallback call together with
     * traceTag; once it is set, isTraceTagEnabled no longer tries the public Trace.isEnabled path.
     */
    public static Method traceTagEnabledMethod;
    /**
     * Value of Trace.TRACE_TAG_APP read by reflection, passed as the only argument to the cached
     * isTagEnabled method.
     */
    public static long traceTag;

    public static Boolean cachedFlagE = null;
    public static Boolean cachedFlagD = null;
    public static Boolean cachedFlagC = null;

    /**
     * Tells whether app-level tracing is on, first through the public Trace.isEnabled and, where
     * that method or class is missing, through the cached reflective isTagEnabled call; returns
     * false when the reflective lookup fails.
     */
    @SuppressLint("NewApi")
    public static boolean isTraceTagEnabled() {
        // Only tried while no reflective handle is cached; a missing method or class is swallowed
        // so that control falls through to the reflection block below.
        try {
            if (traceTagEnabledMethod == null) {
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError exception) {
            // empty catch block
        } catch (NoClassDefFoundError exception2) {
            // empty catch block
        }
        try {
            if (traceTagEnabledMethod == null) {
                // The constant and the method are looked up once and kept in the static fields, so
                // later calls pay only for the invoke.
                Field traceTagField = Trace.class.getField("TRACE_TAG_APP");
                traceTag = traceTagField.getLong(null);
                traceTagEnabledMethod = Trace.class.getMethod("isTagEnabled", long.class);
            }
            return (boolean) traceTagEnabledMethod.invoke(null, traceTag);
        } catch (Exception exception) {
            // An exception thrown inside isTagEnabled itself reaches the caller, unchecked causes
            // unwrapped and checked ones wrapped in RuntimeException; lookup failures such as a
            // missing field are only logged, leading to the false return.
            if (exception instanceof InvocationTargetException) {
                Throwable cause = exception.getCause();
                if (cause instanceof RuntimeException)
                    throw (RuntimeException) cause;
                else
                    throw new RuntimeException(cause);
            } else Log.v("Trace", "Unable to call isTagEnabled via reflection", exception);
        }
        return false;
    }

    /**
     * Returns null, rather than throwing, when the file is null or does not exist, so callers must
     * null-check; FileInputStream can still throw if the path exists but cannot be opened, for
     * example a directory.
     */
    public static FileInputStream openFileIfExists(File file) throws FileNotFoundException {
        FileInputStream inputStream = null;
        if (file != null && file.exists()) {
            inputStream = new FileInputStream(file);
        }
        return inputStream;
    }

    /**
     * applyDimension multiplies dp by the display density and the cast truncates toward zero: 10.5
     * dp at density 1.5 gives 15.75, returned as 15.
     */
    public static int dpToPx(Context context, float dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }


    /**
     * Integer.MIN_VALUE on either side is rejected; otherwise the width must be at most 512 and
     * the height at most 384, both inclusive, so (512, 384) passes and (513, 1) fails; other
     * negative values such as (-1, 10) pass.
     */
    public static boolean isValidSize(int width, int height) {
        return width != Integer.MIN_VALUE && height != Integer.MIN_VALUE && width <= 512 && height <= 384;
    }

    /**
     * On the main thread the task runs synchronously before this returns; from any other thread it
     * is posted with zero delay to the main looper, so it runs later and the caller does not wait
     * for it.
     */
    public static void runOnMainThread(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            WeakHandler handler = new WeakHandler(null, Looper.getMainLooper());
            handler.postDelayed(task, 0);
        }
    }

    /**
     * Throws IllegalStateException carrying the given message when called on the main thread;
     * returns silently on any other thread.
     */
    public static void assertBackgroundThread(String message) {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            throw new IllegalStateException(message);
        }
    }

    /**
     * Throws IllegalArgumentException with the message when the expression is false; the overload
     * below does the same without a message.
     */
    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkArgument(boolean expression) {
        if (!expression) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Wraps an error into an "sdk_error" event whose data holds url = file, remarks = method and
     * error = errorMessage, then hands it to reportEvent with the given position, which may be
     * null.
     */
    public static void reportErrorEvent(AdPosition position, String errorMessage, String file, String method) {
        JSONObject reportMessage = null;
        try {
            reportMessage = new JSONObject();
            reportMessage.put("event", "sdk_error");

            reportMessage.put("tid", "sdk");
            JSONObject extraMap = new JSONObject();

            extraMap.put("url", file);
            extraMap.put("remarks", method);
            extraMap.put("error", errorMessage);
            reportMessage.put("data", extraMap);
        } catch (JSONException e) {
            Logger.logErrorException("buildErrorEvent exception", e);
            reportMessage = null;
        }
        // A JSON failure leaves the message null, so nothing is sent for this error.
        if (reportMessage == null) return;
        reportEvent(position, reportMessage);
    }

    /**
     * Only the method is set; each caller fills in url, headers, body, timeouts and listener
     * before execute.
     */
    public static Request newPostRequest() {
        Request request = new Request();
        request.method = Request.Method.POST;
        return request;
    }

    /**
     * Sends one event as a POST; every failure, including a missing config, a bad URL or an
     * exception, is only logged, so the caller never sees an error from reporting.
     */
    public static void reportEvent(AdPosition adPosition, JSONObject message) {
        if (message == null) return;
        try {
            Logger.logDebugTag("LrHelper", message.toString());
            // The "Config" entry must be a ConfigResponse with a non-empty appInfo.appId;
            // otherwise the event is dropped, so events raised before the config is stored are
            // lost.
            ConfigResponse config = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
            if (config == null || config.appInfo == null || TextUtils.isEmpty(config.appInfo.appId)) {
                Logger.logError("LrHelper::report error, get config failed");
                return;
            }
            String appKey = ConfigHolder.ConfigManagerHolder.instance.getTyped("AppKey", String.class);
            // appInfo.appId serves as the base of the event URL; parseConfig fills it from the
            // "log" key of the "api" object.
            String baseUrl = config.appInfo.appId;
            // The event name comes from the message's own "event" key; an empty URL from
            // buildEventUrl aborts the send.
            String url = RequestBuilder.buildEventUrl(baseUrl, appKey, message.optString("event"));
            if (TextUtils.isEmpty(url)) {
                Logger.logError("LrHelper::report error, url is invalid");
                return;
            }

            Request request = DeviceUtil.newPostRequest();
            request.url = url;
            HttpHeaders headers = DeviceUtil.newJsonHeaders();
            request.headers = headers;
            // RequestBuilder builds the body from both the position and the message, so a null
            // position is handed on as it is.
            byte[] body = RequestBuilder.buildLrRequestBody(adPosition, message);
            request.body = new BytesBody(body);
            // Connect timeout 30 000 ms, read timeout 60 000 ms and retry enabled; the outcome
            // goes to a new LrReportCallback, not back to the caller.
            request.connectTimeout = 30 * 1000;
            request.readTimeout = 60 * 1000;
            request.shouldRetry = true;//是否重试
            LrReportCallback listener = new LrReportCallback(null);
            request.listener = listener;
            request.execute(AppContext.getApplication());
        } catch (Exception e) {
            Logger.logError(String.format("LrHelper::report error, %s", e.getMessage()));
        }
    }

    /**
     * Unpacks every entry of the zip under path and returns true only when all entries were
     * written; the first failure stops extraction, reports an sdk_error and returns false, leaving
     * already written files in place.
     */
    public static boolean unzipFile(File zip, String path) {
        ZipFile zipFile = null;
        try {
            // A trailing slash is required because later paths are built by string concatenation:
            // "/data/out" with entry "a/b.txt" becomes "/data/out/a/b.txt".
            if (!path.endsWith("/")) {
                path = path + "/";
            }
            File f1 = new File(path);
            // If the directory cannot be made, the later FileOutputStream fails and the method
            // returns false.
            if (!f1.exists()) {
                f1.mkdirs();
            }
            zipFile = new ZipFile(zip);

            for (Enumeration entries = zipFile.entries(); entries
                    .hasMoreElements(); ) {
                ZipEntry zipEntry = (ZipEntry) entries.nextElement();
                // Throws IOException for any entry that resolves outside path, which ends the
                // whole extraction through the outer catch.
                ensureInsideDir(path, zipEntry.getName());
                if (zipEntry.isDirectory()) {
                    String str = path + zipEntry.getName();
                    Logger.logDebugTag("upZipFile", "str = " + str);
                    File f = new File(str);
                    f.mkdirs();
                } else {
                    Logger.logDebugTag("upZipFile", "zipEntry.getName() = " + zipEntry.getName());
                    InputStream is = null;
                    OutputStream os = null;
                    try {
                        // prepareZipEntryFile creates missing parent folders, so files whose
                        // directory entries come later or are absent in the archive still get
                        // written.
                        os = new BufferedOutputStream(
                                new FileOutputStream(prepareZipEntryFile(path,
                                        zipEntry.getName())));

                        is = new BufferedInputStream(
                                zipFile.getInputStream(zipEntry));
                        int readLen = 0;
                        byte[] buf = new byte[1024];
                        // Copies in 1024-byte chunks until read reports -1.
                        while ((readLen = is.read(buf, 0, 1024)) != -1) {
                            os.write(buf, 0, readLen);
                        }

                    } finally {
                        // Close failures are reported but not rethrown, so extraction moves on to
                        // the next entry.
                        try {
                            if (is != null)
                                is.close();
                            if (os != null)
                                os.close();
                        } catch (Exception e) {
                            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                        }
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Any exception, including the IOException from ensureInsideDir, is logged and
            // reported before the false return.
            Logger.logError(e.getLocalizedMessage());
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException e) {
                    DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                }
            }
        }
        return false;
    }

    /**
     * Returns the platform ANDROID_ID setting, or "" when reading it throws.
     */
    public static String getAndroidId() {
        try {
            return Settings.Secure.getString(AppContext.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
            Logger.logError(String.format("DeviceUtil::getAndroidId error, %s", ex.getMessage()));
        }
        return "";
    }

    /**
     * Reads Build.SERIAL by reflection; a missing field or a null value throws inside the try, and
     * the result is then "".
     */
    public static String getSerialNumber() {
        String serialID = "";
        try {
            Class<?> c = Build.class;
            Field field = c.getField("SERIAL");
            Object obj = field.get(null);
            serialID = obj.toString();
        } catch (Exception ex) {
            Logger.logError(String.format("DeviceUtil::getSerialId error, %s", ex.getMessage()));
        }
        return serialID;
    }

    /**
     * Reports whether the current connection uses a VPN; returns false when the application
     * context or ConnectivityManager is null, and on platform levels below 21.
     */
    public static boolean isVpnConnected() {
        Context context = AppContext.getApplication();
        if (context == null) {
            return false;
        }

        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) {
            return false;
        }

        // From API 23 the active network's capabilities are checked for TRANSPORT_VPN; no active
        // network gives null capabilities and so false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {//android 6.0 及以上
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            return networkCapabilities != null && networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        }
        // On API 21 and 22 the legacy TYPE_VPN NetworkInfo decides, and false is returned when it
        // is absent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {//android 5.0-6.0之前
            boolean isConnected = false;
            NetworkInfo info = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_VPN);
            if (info != null) {
                isConnected = info.isConnected();
            }
            return isConnected;
        }
        return false;
    }

    /**
     * Maps the active connection to a NetType and returns its int value; no context, no
     * ConnectivityManager or no active network all give UNKNOWN.
     */
    public static int getNetworkType() {
        Context context = AppContext.getApplication();
        if (context == null) {
            return NetworkChecker$NetType.UNKNOWN.getValue();
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkChecker$NetType netType = null;
        NetworkInfo activeNetworkInfo = null;
        if (connectivityManager != null) {
            activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        }
        if (activeNetworkInfo != null) {
            int type = activeNetworkInfo.getType();
            // Only mobile connections are split further, by the radio type TelephonyManager
            // reports.
            if (type == ConnectivityManager.TYPE_MOBILE) {
                TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                // TelephonyManager.NETWORK_TYPE_* values
                switch (telephonyManager.getNetworkType()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = NetworkChecker$NetType.MOBILE_2G;
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        netType = NetworkChecker$NetType.MOBILE_3G;
                        break;
                    // GSM and TD_SCDMA are grouped with LTE as MOBILE_4G here.
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_GSM:
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                        netType = NetworkChecker$NetType.MOBILE_4G;
                        break;
                    // Any radio type not listed above, for example NETWORK_TYPE_NR or
                    // NETWORK_TYPE_UNKNOWN, is reported as plain MOBILE.
                    default:
                        netType = NetworkChecker$NetType.MOBILE;
                        break;
                }
            } else if (type == ConnectivityManager.TYPE_WIFI) {
                netType = NetworkChecker$NetType.WIFI;
            } else if (type == ConnectivityManager.TYPE_ETHERNET) {
                netType = NetworkChecker$NetType.ETHERNET;
            } else {
                netType = NetworkChecker$NetType.UNKNOWN;
            }
        }
        // netType stays null only when there is no active network, which is mapped to UNKNOWN.
        return (netType == null ? NetworkChecker$NetType.UNKNOWN : netType).getValue();
    }

    /**
     * Builds an event object with "event" and "tid" = "sdk", plus a "data" object holding the
     * usable map entries; returns null on a JSON failure, which reportEvent then ignores.
     */
    public static JSONObject buildEvent(String eventName, Map<String, Object> map) {
        JSONObject message = new JSONObject();
        try {
            message.put("event", eventName);
            message.put("tid", "sdk");
            // A null or empty map gives an event without any "data" key.
            if (map == null || map.isEmpty())
                return message;
            JSONObject data = new JSONObject();
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                // Entries with a null key or value are skipped: {"a": 1, "b": null} gives data
                // {"a": 1}.
                if (entry == null || entry.getKey() == null || entry.getValue() == null) continue;
                data.put(entry.getKey(), entry.getValue());
            }
            // If every entry was skipped, "data" is left out rather than sent empty.
            if (data.length() > 0)
                message.put("data", data);
        } catch (JSONException e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            message = null;
        }
        return message;
    }

    /**
     * Unlike buildEvent, JSON errors are thrown to the caller; remarks joins remark and duration
     * with a comma, so ("load", 1200) gives "load,1200".
     */
    public static JSONObject buildEventWithRemarks(String eventName, String remark, long duration) throws JSONException {
        JSONObject message = new JSONObject();
        message.put("event", eventName);
        message.put("tid", "sdk");
        JSONObject data = new JSONObject();
        data.put("remarks", String.format("%s,%d", remark, duration));
        message.put("data", data);
        return message;
    }

    /**
     * A null argument is ignored and close failures are logged and reported, never thrown.
     */
    public static void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (Exception ex) {
            Logger.logDebugException("IOUtil", ex);
            DeviceUtil.reportErrorEvent(null, ex.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    /**
     * Replaces any existing file content with the bytes; the stream is closed even when the write
     * fails, and a close failure does not hide the write exception.
     */
    public static void writeBytesToFile(byte[] bytes, File file) throws IOException {
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            outputStream.write(bytes);
        } finally {
            closeQuietly(outputStream);
        }
    }

    /**
     * Starts an asynchronous install-referrer lookup whose result is handled by
     * InstallReferrerListener.
     */
    public static void fetchInstallReferrer(Context context) {
        // An "organic" entry in ConfigHolder means the lookup is skipped.
        if (ConfigHolder.ConfigManagerHolder.instance.map.containsKey("organic"))
            return;
        try {
            // Checks that the install-referrer library is present, so a missing library leads to a
            // report and return instead of a NoClassDefFoundError at the builder call.
            Class.forName("com.android.installreferrer.api.InstallReferrerClient");
        } catch (Exception exception) {
            DeviceUtil.reportErrorEvent(null, exception.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            return;
        }
        InstallReferrerClient myReferrerClient = InstallReferrerClient.newBuilder(context).build();
        InstallReferrerStateListener listener = new InstallReferrerListener(myReferrerClient);
        myReferrerClient.startConnection(listener);
    }

    /**
     * Returns "battery" (percent), "btch" (1 when charging or full) and "lowp" (1 when low); when
     * an exception occurs, whatever entries were already added are returned.
     */
    public static Map<String, Integer> getBatteryInfo(Context context) {
        Map<String, Integer> map = new HashMap<>();
        int level = 0;
        int scale = 0;
        try {
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
            // the latest battery intent without keeping a registration.
            Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (batteryStatus != null) {
                level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            }
            if (batteryStatus != null) {
                scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            }
            // level 45 on scale 50 gives 45 / 50 * 100 = 90.
            int batteryPct = (int) ((float) level / (float) scale * 100);
            // "battery" is only added when the intent supplied both extras as something other than
            // -1.
            if (level != -1 && scale != -1) {
                map.put("battery", batteryPct);
            }
            int status = 0;
            if (batteryStatus != null) {
                status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            }
            // BATTERY_STATUS_FULL also counts as charging.
            int isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL ? 1 : 0;
            map.put("btch", isCharging);
            // Compares the percentage with 20 percent of the scale: on scale 100, a percentage of
            // 20 gives lowp 1 and 21 gives lowp 0.
            map.put("lowp", batteryPct > scale * 0.2 ? 0 : 1);
        } catch (Exception ex) {
            // The format string has no placeholder, so only the fixed text is logged.
            Logger.logError(String.format("DeviceUtil:getBateryInfo", ex.getMessage()));
        }
        return map;
    }


    /**
     * Keys: "langname" is the default locale's display language name, "lcountry" its country code
     * and "lang" its language code.
     */
    public static Map<String, Object> getLocaleInfo() {
        Map<String, Object> map = new HashMap<>();
        map.put("langname", Locale.getDefault().getDisplayLanguage());
        map.put("lcountry", Locale.getDefault().getCountry());
        map.put("lang", Locale.getDefault().getLanguage());
        return map;
    }


    /**
     * Total device memory in bytes as reported by ActivityManager.MemoryInfo.totalMem.
     */
    public static long getTotalMemory(Context ctx) {
        ActivityManager actManager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
        actManager.getMemoryInfo(memInfo);
        return memInfo.totalMem;
    }


    /**
     * Asks each Glide header parser in list order and returns the first orientation that is not
     * UNKNOWN_ORIENTATION, so list order decides priority; a null stream or an empty list gives
     * UNKNOWN_ORIENTATION.
     */
    public static int getImageOrientation(List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        } else {
            InputStream toRestore = is;
            // Streams without mark support are wrapped in a RecyclableBufferedInputStream backed
            // by the pool, so every parser can be rewound.
            if (!is.markSupported()) {
                toRestore = new RecyclableBufferedInputStream(is, byteArrayPool);
            }
            // The 5 MiB mark limit caps how far one parser may read before reset.
            toRestore.mark(5 * 1024 * 1024);
            int parser_num = parsers.size();
            for (int i = 0; i < parser_num; i++) {
                ImageHeaderParser parser = parsers.get(i);
                try {
                    int result = parser.getOrientation(toRestore, byteArrayPool);
                    if (result != ImageHeaderParser.UNKNOWN_ORIENTATION) {
                        return result;
                    }
                } finally {
                    // Rewinding in finally makes every parser start from the first byte, and it
                    // also runs when a parser throws before the exception leaves the method.
                    toRestore.reset();
                }
            }

            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }
    }

    /**
     * Same parser loop as getImageOrientation, returning the first ImageType other than UNKNOWN,
     * with the same wrapping, mark limit and reset after each parser.
     */
    public static ImageHeaderParser.ImageType getImageType(List<ImageHeaderParser> parsers, final InputStream is, final ArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        } else {
            InputStream toRestore = is;
            if (!is.markSupported()) {
                toRestore = new RecyclableBufferedInputStream(is, byteArrayPool);
            }
            toRestore.mark(5 * 1024 * 1024);
            int parser_num = parsers.size();
            for (int i = 0; i < parser_num; i++) {
                ImageHeaderParser parser = parsers.get(i);
                try {
                    ImageHeaderParser.ImageType result = parser.getType(toRestore);
                    if (result != ImageHeaderParser.ImageType.UNKNOWN) {
                        return result;
                    }
                } finally {
                    toRestore.reset();
                }
            }

            return ImageHeaderParser.ImageType.UNKNOWN;
        }
    }

    /**
     * Throws IOException when the entry would resolve outside dstDir; canonical paths resolve
     * "..": dstDir "/d/out/" with entry "../x" gives "/d/x", which is rejected.
     */
    private static void ensureInsideDir(String dstDir, String zipEntryName) throws IOException {
        String basePath = new File(dstDir).getCanonicalPath();
        String targetPath = new File(dstDir, zipEntryName).getCanonicalPath();
        // The separator suffix stops a sibling such as "/d/outside" from passing as being under
        // "/d/out".
        if (!targetPath.equals(basePath) && !targetPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target dir: " + zipEntryName);
        }
    }

    /**
     * Makes the parent folders of an entry and returns its target File; dstDir must end with a
     * separator because the folder path is built by concatenation.
     */
    public static File prepareZipEntryFile(String dstDir, String zipEntryName) {
        int index = zipEntryName.lastIndexOf("/");
        if (index != -1) {
            // Entry "a/b/c.txt" under "/d/out/" has its last slash at index 3, so "/d/out/a/b" is
            // created; names without a slash create nothing.
            File dirFile = new File(dstDir + zipEntryName.substring(0, index));
            Logger.logDebugTag("upZipFile", "dir = " + dirFile);
            if (!dirFile.exists()) {
                dirFile.mkdirs();
            }
        }
        File file = new File(dstDir, zipEntryName);
        return file;
    }


    /**
     * Returns the first install time of this package in whole seconds, or 0 when the context,
     * package manager or package info is missing, or on any exception.
     */
    public static long getAppFirstInstallTime() {
        try {
            long firstInstallTime;
            Context context = AppContext.getApplication();
            if (context == null) return 0;
            String packageName = context.getPackageName();
            PackageManager mPackageManager = context.getPackageManager();
            if (mPackageManager == null) return 0;
            PackageInfo mPackageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            if (mPackageInfo == null) return 0;
            firstInstallTime = mPackageInfo.firstInstallTime;
            return firstInstallTime / 1000;
        } catch (Exception ex) {
            Logger.logError(String.format("DeviceUtil::getFit error, %s", ex.getMessage()));
        }
        return 0;
    }

    /**
     * Returns the first-launch time in seconds; the first call stores the current time in
     * milliseconds as "flt" in ConfigHolder, and later calls divide the stored value by 1000.
     */
    public static long getFirstLaunchSeconds() {
        if (ConfigHolder.ConfigManagerHolder.instance.map.containsKey("flt")) {
            return ConfigHolder.ConfigManagerHolder.instance.getTyped("flt", long.class).longValue() / 1000;
        }
        long now = System.currentTimeMillis();
        ConfigHolder.ConfigManagerHolder.instance.put("flt", now);
        return now / 1000;
    }

    /**
     * Free space on the data partition in whole mebibytes: 1 000 000 available blocks of 4096
     * bytes give 4 096 000 000 / 1024 / 1024 = 3906.
     */
    public static long getAvailableStorageMb() {
        File path = Environment.getDataDirectory();
        StatFs stat = new StatFs(path.getPath());
        long blockSize = stat.getBlockSizeLong();
        long availableBlocks = stat.getAvailableBlocksLong();
        return (availableBlocks * blockSize) / 1024 / 1024;
    }

    /**
     * Returns the body only for HTTP 200; other codes and read failures both yield null, so null
     * does not tell the two apart.
     */
    public static byte[] getResponseBody(HttpResponse response) {
        if (response.statusCode != HttpsURLConnection.HTTP_OK) {
            return null;
        }
        byte[] bytes = null;
        try {
            bytes = readAllBytes(response.body.stream);
        } catch (Exception exception) {

        }
        return bytes;
    }

    /**
     * Reads the stream to its end in 4096-byte chunks and closes the input stream in every case,
     * so the caller's stream cannot be used afterwards.
     */
    public static byte[] readAllBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[0x1000];
        int dataLeft = -1;
        try {
            while ((dataLeft = inputStream.read(buffer)) != -1) {
                byteArrayOutputStream.write(buffer, 0, dataLeft);
                byteArrayOutputStream.flush();
            }
            byteArrayOutputStream.close();
        } finally {
            inputStream.close();
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Runs "ls -l" on the path and reads character index 3 of the first output line, the
     * owner-execute slot of the mode string: "-rwsr-xr-x" has 's' there and gives true,
     * "-rw-r--r--" gives false.
     */
    public static boolean isExecutable(String file) {
        Process process = null;
        try {
            String p = "ls -l " + file;
            process = Runtime.getRuntime().exec(p);
            // 获取返回内容
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    process.getInputStream()));
            // Only the first line is read; no output, a short line or an exec failure all give
            // false.
            String str = in.readLine();
            if (str != null && str.length() >= 4) {
                char flag = str.charAt(3);
                if (flag == 's' || flag == 'x')
                    return true;
            }
        } catch (Exception e) {
            Logger.logError(String.format("DeviceUtil::isCanExecute, %s can not execute", file));
        } finally {
            if (process != null) {
                // The child process is destroyed on every path, including early returns.
                process.destroy();
            }
        }
        return false;
    }

    /**
     * True when a su file exists in either fixed system folder and its owner-execute slot is set.
     */
    public static boolean isDeviceRooted() {
        File f = new File("/system/bin/su");
        if (f.exists() && isExecutable("/system/bin/su")) {
            return true;
        }
        f = new File("/system/xbin/su");
        if (f.exists() && isExecutable("/system/xbin/su")) {
            return true;
        }
        return false;
    }

    /**
     * Returns an interpolator for a resource id, and turns XML or IO failures into
     * Resources.NotFoundException with the id in hex and the original error as its cause.
     */
    public static Interpolator loadInterpolator(Context context, int id) {
        // From API 21 the platform loader handles every id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return AnimationUtils.loadInterpolator(context, id);
        }
        Interpolator interpolator = null;
        XmlResourceParser parser = null;
        try {
            // Three framework ids are mapped directly to their AndroidX classes; any other id is
            // read as an animation XML resource.
            if (id == android.R.interpolator.fast_out_linear_in) {
                interpolator = new FastOutLinearInInterpolator();
            } else if (id == android.R.interpolator.fast_out_slow_in) {
                interpolator = new FastOutSlowInInterpolator();
            } else if (id == android.R.interpolator.linear_out_slow_in) {
                interpolator = new LinearOutSlowInInterpolator();
            } else {
                parser = context.getResources().getAnimation(id);
                Resources res = context.getResources();
                Resources.Theme theme = context.getTheme();
                interpolator = parseInterpolatorXml(context, parser);
            }
        } catch (XmlPullParserException e) {
            Resources.NotFoundException rnf = new Resources.NotFoundException(
                    "Can't load animation resource ID #0x"
                            + Integer.toHexString(id));
            rnf.initCause(e);
            throw rnf;
        } catch (IOException e) {
            Resources.NotFoundException rnf = new Resources.NotFoundException(
                    "Can't load animation resource ID #0x"
                            + Integer.toHexString(id));
            rnf.initCause(e);
            throw rnf;
        } finally {
            // The XML parser is closed on every path, including the rethrow.
            if (parser != null) {
                parser.close();
            }
        }
        return interpolator;
    }

    /**
     * Builds an interpolator from the tags below the parser's current depth; when called at the
     * document start it reads to END_DOCUMENT, and returns null if no start tag is found.
     */
    public static Interpolator parseInterpolatorXml(Context context, XmlPullParser parser)
            throws XmlPullParserException, IOException {
        final int depth = parser.getDepth();
        Interpolator interpolatorCreated = null;
        // Iterate until we reach the end of this interpolator tag.
        while (true) {
            int type = parser.next();
            // Stops at the end tag that closes the starting depth or at the end of the document.
            if ((type == XmlPullParser.END_TAG && parser.getDepth() <= depth)
                    || type == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (type != XmlPullParser.START_TAG) {
                continue;
            }
            AttributeSet attrs = Xml.asAttributeSet(parser);
            String name = parser.getName();
            // Each start tag replaces the previous result, so with several tags the last one wins.
            if (name.equals("linearInterpolator")) {
                interpolatorCreated = new LinearInterpolator();
            } else if (name.equals("accelerateInterpolator")) {
                interpolatorCreated = new AccelerateInterpolator(context, attrs);
            } else if (name.equals("decelerateInterpolator")) {
                interpolatorCreated = new DecelerateInterpolator(context, attrs);
            } else if (name.equals("accelerateDecelerateInterpolator")) {
                interpolatorCreated = new AccelerateDecelerateInterpolator();
            } else if (name.equals("cycleInterpolator")) {
                interpolatorCreated = new CycleInterpolator(context, attrs);
            } else if (name.equals("anticipateInterpolator")) {
                interpolatorCreated = new AnticipateInterpolator(context, attrs);
            } else if (name.equals("overshootInterpolator")) {
                interpolatorCreated = new OvershootInterpolator(context, attrs);
            } else if (name.equals("anticipateOvershootInterpolator")) {
                interpolatorCreated = new AnticipateOvershootInterpolator(context, attrs);
            } else if (name.equals("bounceInterpolator")) {
                interpolatorCreated = new BounceInterpolator();
            } else if (name.equals("pathInterpolator")) {
                interpolatorCreated = new PathInterpolatorCompat(context, attrs, parser);
            } else {
                // Any other tag name aborts parsing with a RuntimeException that names the tag.
                throw new RuntimeException(StringUtil.startBuilder("Unknown interpolator name: ").append(parser.getName()).toString());
            }
        }
        return interpolatorCreated;
    }

    public static boolean isMediaUri(Uri uri) {
        return uri != null && "content".equals(uri.getScheme()) && "media".equals(uri.getAuthority());
    }

    /**
     * Parses the config JSON into a ConfigResponse; malformed JSON, or an "im" object without
     * "appkey" or "url", throws JSONException, while other missing keys fall back to the opt
     * defaults.
     */
    public static ConfigResponse parseConfig(String json) throws JSONException {
        ConfigResponse config = new ConfigResponse();
        JSONObject object = new JSONObject(json);
        config.version = object.optInt("d");
        JSONObject appObject = object.optJSONObject("app");
        if (appObject != null) {
            ConfigPlacement placement = new ConfigPlacement();
            placement.placementId = appObject.optInt("id");
            appObject.optString("appId");
            placement.placementType = appObject.optInt("rsc");
            config.placement = placement;
        }
        JSONObject userObject = object.optJSONObject("user");
        if (userObject != null) {
            DeviceInfo user = new DeviceInfo();
            // When "user" is present, its uuid is also stored under "uuid" in ConfigHolder as a
            // side effect.
            String uuid = user.uuid = userObject.optString("uuid");
            user.country = userObject.optString("country");
            user.abTest = userObject.optInt("abt");
            config.device = user;
            ConfigHolder.ConfigManagerHolder.instance.put("uuid", uuid);
        }
        JSONObject apiObject = object.optJSONObject("api");
        if (apiObject != null) {
            ConfigAppInfo api = new ConfigAppInfo();
            // "log" becomes appInfo.appId, the event URL base that reportEvent uses, and "pt"
            // becomes baseUrl.
            api.appId = apiObject.optString("log");
            api.baseUrl = apiObject.optString("pt");
            config.appInfo = api;
        }
        JSONArray positionArray = object.optJSONArray("pos");
        ArrayList<AdPosition> positions;
        // A missing "pos" gives null adPositions, an empty array gives an empty list, and array
        // items that are not objects are skipped.
        if (positionArray == null) {
            positions = null;
        } else if (positionArray.length() == 0) {
            positions = new ArrayList<>();
        } else {
            int length = positionArray.length();
            positions = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                JSONObject positionObject = positionArray.optJSONObject(i);
                if (positionObject != null) {
                    AdPosition position = new AdPosition();
                    position.adPositionId = positionObject.optInt("id");
                    position.adType = positionObject.optInt("type");
                    position.creativeId = positionObject.optInt("crid");
                    position.ecId = positionObject.optInt("ecid");
                    position.sourceName = positionObject.optString("url");
                    position.ecPrices = positionObject.optJSONObject("ecps");
                    positions.add(position);
                }
            }
        }
        config.adPositions = positions;
        // parseEndCards never returns null, so positionInfos is always a list.
        config.positionInfos = parseEndCards(object.optJSONArray("ecs"));
        config.ecData = object.optJSONObject("ecData");
        JSONArray retryArray = object.optJSONArray("retries");
        ArrayList<Integer> retries = null;
        // A missing or empty "retries" array leaves positionIds null, not empty; "lazyPos" below
        // follows the same rule for allowedIds.
        if (retryArray != null && retryArray.length() != 0) {
            retries = new ArrayList<>();
            int length = retryArray.length();
            for (int i = 0; i < length; i++) {
                retries.add(retryArray.optInt(i));
            }
        }
        config.positionIds = retries;
        JSONArray lazyArray = object.optJSONArray("lazyPos");
        ArrayList<Integer> lazyPositions = null;
        if (lazyArray != null && lazyArray.length() != 0) {
            lazyPositions = new ArrayList<>();
            int length = lazyArray.length();
            for (int i = 0; i < length; i++) {
                lazyPositions.add(lazyArray.optInt(i));
            }
        }
        config.allowedIds = lazyPositions;
        JSONObject imObject = object.optJSONObject("im");
        if (imObject != null) {
            ImConfig im = new ImConfig();
            im.appId = imObject.optString("appid");
            // getString throws when "appkey" or "url" is missing, while "appid" defaults to "".
            im.appKey = imObject.getString("appkey");
            im.url = imObject.getString("url");
            config.imConfig = im;
        }
        return config;
    }

    /**
     * Converts an "ecs" array into ConfigPositionInfo objects, skipping items that are not
     * objects; a null or empty array gives a new empty list.
     */
    public static List<ConfigPositionInfo> parseEndCards(JSONArray array) {
        if (array != null && array.length() != 0) {
            int length = array.length();
            ArrayList<ConfigPositionInfo> endCards = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                JSONObject object = array.optJSONObject(i);
                if (object != null) {
                    ConfigPositionInfo endCard = new ConfigPositionInfo();
                    // "id" goes into minWidth and "ver" into minHeight; requestInit sends these
                    // two fields back as "id" and "ver".
                    endCard.minWidth = object.optInt("id");
                    endCard.minHeight = object.optInt("ver");
                    JSONArray urlArray = object.optJSONArray("urls");
                    // When "urls" is missing or empty, tags keeps its default.
                    if (urlArray != null && urlArray.length() != 0) {
                        int urlCount = urlArray.length();
                        ArrayList<String> urls = new ArrayList<>(urlCount);
                        for (int j = 0; j < urlCount; j++) {
                            urls.add(urlArray.optString(j));
                        }
                        endCard.tags = urls;
                    }
                    endCards.add(endCard);
                }
            }
            return endCards;
        }
        return new ArrayList<>();
    }

    /**
     * Positions come back as an empty list when "pos" is missing or empty. A position whose
     * creatives are all null, or missing, keeps the AdPosition defaults for the creative fields.
     */
    public static ConfigResponse parsePositionsResponse(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        JSONArray positionArray = object.optJSONArray("pos");
        ArrayList<AdPosition> positions;
        if (positionArray != null && positionArray.length() != 0) {
            int length = positionArray.length();
            positions = new ArrayList<>(length);
            for (int i = 0; i < length; i++) {
                JSONObject positionObject = positionArray.optJSONObject(i);
                if (positionObject != null) {
                    AdPosition position = new AdPosition();
                    // "key" is read only here; parseConfig does not fill it.
                    position.key = positionObject.optString("key");
                    position.adPositionId = positionObject.optInt("id");
                    position.adType = positionObject.optInt("type");
                    JSONArray creativeArray = positionObject.optJSONArray("crs");
                    // A missing "crs" array gives a count of 0, so the creative loop is skipped.
                    int creativeCount = creativeArray != null ? creativeArray.length() : 0;
                    // only the first non-null creative is used
                    for (int j = 0; j < creativeCount; j++) {
                        JSONObject creative = creativeArray.optJSONObject(j);
                        if (creative == null) {
                            continue;
                        }
                        position.creativeId = creative.optInt("crid");
                        position.ecId = creative.optInt("ecid");
                        position.sourceName = creative.optString("url");
                        position.ecPrices = creative.optJSONObject("ecps");
                        position.ecType = creative.optInt("ectype");
                        position.mediaPlacementId = creative.optInt("mpid");
                        position.channelPlacementId = creative.optInt("cpid");
                        position.creativePrices = creative.optJSONObject("crps");
                        position.ecUrl = creative.optString("ecurl");
                        break;
                    }
                    positions.add(position);
                }
            }
        } else {
            positions = new ArrayList<>();
        }
        List<ConfigPositionInfo> endCards = parseEndCards(object.optJSONArray("ecs"));
        // Only adPositions and positionInfos are set; every other ConfigResponse field keeps its
        // default.
        ConfigResponse config = new ConfigResponse();
        config.adPositions = positions;
        config.positionInfos = endCards;
        return config;
    }

    /**
     * Sends the init POST with the key in the query and the base device JSON plus the synced
     * end-card versions as body; the response goes to the caller's listener.
     */
    public static void requestInit(String key, Request.RequestListener listener) throws JSONException {
        StringBuilder urlWithQueryBuilder = StringUtil.startBuilder("/init/v2?");
        List<RequestBuilder.UrlParam> params = new ArrayList<>();
        params.add(new RequestBuilder.UrlParam("os", 1, null));
        params.add(new RequestBuilder.UrlParam("sdkv", "1.3.5", null));
        params.add(new RequestBuilder.UrlParam("k", key, null));
        String base = null;
        try {
            StringBuilder paramsStringBuilder = new StringBuilder();
            for (RequestBuilder.UrlParam param : params) {
                String encodedKey, encodedValue;
                // Each key and value is URL-encoded in UTF-8, so key "ab c" becomes "k=ab+c"; the
                // query reads os=1&sdkv=1.3.5&k=... .
                encodedKey = URLEncoder.encode(param.key, "UTF-8");
                encodedValue = URLEncoder.encode(param.value, "UTF-8");
                if (paramsStringBuilder.length() > 0) {
                    paramsStringBuilder.append('&');
                }
                paramsStringBuilder.append(encodedKey);
                if (null != encodedValue) {
                    paramsStringBuilder.append('=');
                    paramsStringBuilder.append(encodedValue);
                }
            }
            base = paramsStringBuilder.toString();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this branch is not expected
            // to run; if it does, the error is reported and rethrown unchecked.
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            throw new RuntimeException(e);
        }
        urlWithQueryBuilder.append(base);
        String finalUrl = "https://s.sdk.example".concat(urlWithQueryBuilder.toString());
        if (!TextUtils.isEmpty(finalUrl)) {
            final Request request = DeviceUtil.newPostRequest();
            request.url = finalUrl;
            HttpHeaders headers = DeviceUtil.newJsonHeaders();
            request.headers = headers;
            Logger.logDebugTag("bt.time", "start init request");
            // Starts from RequestBuilder's base JSON, which the end-card list below is added to.
            final JSONObject body1 = RequestBuilder.buildBaseJson();
            Map<Integer, ConfigPositionInfo> ecMap = EndCardManager.InstanceHolder.instance.syncedEndCards;
            // One {id, ver} object is added per non-null synced end card; with no synced cards the
            // body has no "ecvs" key.
            if (ecMap != null && ecMap.size() > 0) {
                JSONArray ecList = new JSONArray();
                ConfigPositionInfo ecInfo;
                for (Map.Entry<Integer, ConfigPositionInfo> map : ecMap.entrySet()) {
                    ecInfo = map.getValue();
                    if (ecInfo == null) continue;
                    JSONObject ackObj = new JSONObject();
                    ackObj.put("id", ecInfo.minWidth);
                    ackObj.put("ver", ecInfo.minHeight);
                    ecList.put(ackObj);
                }
                body1.put("ecvs", ecList);
            }
            Logger.logDebug(StringUtil.startBuilder("init params:").append(body1.toString()).toString());
            // The body is the UTF-8 bytes of the final JSON text.
            byte[] body = body1.toString().getBytes(Charsets.UTF8);
            request.body = new BytesBody(body);
            // Same timeouts and retry as reportEvent: 30 000 ms connect, 60 000 ms read.
            request.connectTimeout = 30 * 1000;
            request.readTimeout = 60 * 1000;
            request.shouldRetry = true;//是否重试
            request.listener = listener;
            request.execute(AppContext.getApplication());
        } else {
            // The listener gets an error string, and an sdk_error event is reported as well.
            listener.onError("empty Url");
            DeviceUtil.reportErrorEvent(null, "empty url", CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    /**
     * A new header set with only the JSON content type, shared by the event and init requests.
     */
    public static HttpHeaders newJsonHeaders() {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Content-Type", "application/json");
        return headers;
    }

    /**
     * Null or "" throws IllegalArgumentException; the message goes through String.valueOf, so a
     * null message reads "null".
     */
    public static String requireNonEmpty(String ref, Object errorMessage) {
        if (TextUtils.isEmpty(ref)) {
            throw new IllegalArgumentException(String.valueOf(errorMessage));
        }
        return ref;
    }

    /**
     * Same reference or equals; two nulls are equal, a null and a non-null are not.
     */
    public static boolean objectsEqual(Object a, Object b) {
        return (a == b) || (a != null && a.equals(b));
    }


    /**
     * Writes a field header: the id in the low 16 bits and the size in the high 16 bits, or, for
     * sizes of 65535 and above, 0xFFFF in the high half followed by the size as its own int; the
     * id must fit in 16 bits.
     */
    public static void writeObjectHeader(Parcel parcel, int id, int contentSize) {
        if (contentSize >= 65535) {
            parcel.writeInt(id | 0xFFFF0000);
            parcel.writeInt(contentSize);
        } else {
            // For id 2 and size 8 this writes 0x00080002.
            parcel.writeInt(id | (contentSize << 16));
        }
    }

    /**
     * Always uses the long header form with a size of 0 as placeholder and returns the position
     * right after it, which is where the content starts.
     */
    public static int beginObjectHeader(Parcel parcel, int id) {
        parcel.writeInt(id | 0xFFFF0000);
        parcel.writeInt(0);
        return parcel.dataPosition();
    }

    /**
     * Writes the real size into the placeholder and puts the position back, so writing can go on
     * after the content.
     */
    public static void finishObjectHeader(Parcel parcel, int ret) {
        int currentPos = parcel.dataPosition();
        int parcelableSize = currentPos - ret;
        // The placeholder lies 4 bytes before the content start: content from 16 to 40 writes size
        // 24 at 12, then the position returns to 40.
        parcel.setDataPosition(ret - 4);
        parcel.writeInt(parcelableSize);
        parcel.setDataPosition(currentPos);
    }

    /**
     * A null value writes an empty header only when allowForgetfulMigration is true, otherwise
     * nothing, and readString turns the empty header into null.
     */
    public static void writeString(Parcel parcel, int id, String value, boolean allowForgetfulMigration) {
        if (value == null) {
            if (allowForgetfulMigration) {
                writeObjectHeader(parcel, id, 0);
            }
            return;
        }
        int ret = beginObjectHeader(parcel, id);
        parcel.writeString(value);
        finishObjectHeader(parcel, ret);
    }

    /**
     * Takes the header int the caller has read and returns the content size; in the long form it
     * consumes the next int, so it must be called exactly once per header, right after that header
     * was read.
     */
    public static int readObjectSize(Parcel parcel, int contentStart) {
        if ((contentStart & 0xFFFF0000) != 0xFFFF0000) {
            // Short form: the size is the high 16 bits, so 0x00080002 gives 8.
            return (contentStart >> 16) & 0xFFFF;
        } else {
            return parcel.readInt();
        }
    }

    /**
     * The field must be exactly 4 bytes; any non-zero int reads as true.
     */
    public static boolean readBoolean(Parcel parcel, int id) {
        validateObjectSize(parcel, id, 4);
        return parcel.readInt() != 0;
    }

    /**
     * A field size other than 4 throws ParseException before anything is read.
     */
    public static int readInt(Parcel parcel, int id) {
        validateObjectSize(parcel, id, 4);
        return parcel.readInt();
    }

    /**
     * Longs need a field size of exactly 8.
     */
    public static long readLong(Parcel parcel, int id) {
        validateObjectSize(parcel, id, 8);
        return parcel.readLong();
    }

    /**
     * A size of 0 gives null with the position already past the header; otherwise the position
     * jumps to content start plus size after the read, skipping any trailing bytes.
     */
    public static IBinder readIBinder(Parcel parcel, int id) {
        int size = readObjectSize(parcel, id);
        int dataPosition = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        IBinder binder = parcel.readStrongBinder();
        parcel.setDataPosition(dataPosition + size);
        return binder;
    }


    /**
     * Reads an object header and returns the position where the object's content ends; the
     * header's low 16 bits must equal 0x4F45, and the end must lie within the parcel.
     */
    public static int readObjectHeaderEnd(Parcel parcel) {
        int start = parcel.readInt();
        int size = readObjectSize(parcel, start);
        int end = parcel.dataPosition();
        if ((start & 0xFFFF) != 0x4F45) {
            String hexString = Integer.toHexString(start);
            throw new SafeParcelReader.ParseException(hexString.length() != 0 ? "Expected object header. Got 0x".concat(hexString) : new String("Expected object header. Got 0x"), parcel);
        }
        final int finalPosition = end + size;
        // Rejects an end that wrapped below the start or lies past the data: start 8, size 100 and
        // data size 80 give end 108, which throws.
        if (finalPosition < end || finalPosition > parcel.dataSize()) {
            StringBuilder s = new StringBuilder(54);
            s.append("Size read is invalid start=");
            s.append(end);
            s.append(" end=");
            s.append(finalPosition);
            throw new SafeParcelReader.ParseException(s.toString(), parcel);
        }
        return finalPosition;
    }

    /**
     * Moves past the content of a field the reader does not handle, using its header size.
     */
    public static void skipField(Parcel parcel, int contentStart) {
        int size = readObjectSize(parcel, contentStart);
        parcel.setDataPosition(parcel.dataPosition() + size);
    }

    /**
     * Throws ParseException when the header's size differs from the expected size, quoting the
     * actual size in decimal and in hex.
     */
    public static void validateObjectSize(Parcel parcel, int start, int expectedSize) {
        final int actualSize = readObjectSize(parcel, start);
        if (actualSize != expectedSize) {
            String hexSize = Integer.toHexString(actualSize);
            StringBuilder errorMessage = new StringBuilder(46 + hexSize.length());
            errorMessage.append("Expected size ")
                    .append(expectedSize)
                    .append(" got ")
                    .append(actualSize)
                    .append(" (0x").append(hexSize).append(")");
            throw new SafeParcelReader.ParseException(errorMessage.toString(), parcel);
        }
    }

    /**
     * After all fields are read, the position must equal the end returned by readObjectHeaderEnd;
     * any other position throws.
     */
    public static void checkFullyRead(Parcel parcel, int expected) {
        if (parcel.dataPosition() != expected) {
            StringBuilder message = new StringBuilder(37);
            message.append("Overread allowed size end=");
            message.append(expected);
            throw new SafeParcelReader.ParseException(message.toString(), parcel);
        }
    }

    /**
     * A size of 0 gives null; otherwise the position is set to content start plus size whatever
     * readString consumed.
     */
    public static String readString(Parcel parcel, int id) {
        int size = readObjectSize(parcel, id);
        int dataPosition = parcel.dataPosition();
        if (size == 0) return null;
        String s = parcel.readString();
        parcel.setDataPosition(dataPosition + size);
        return s;
    }

    /**
     * Writes the value's content between a begin and finish header, so the reader can skip it by
     * size; null follows the same rule as writeString.
     */
    public static void writeParcelable(Parcel parcel, int id, Parcelable value, int flags, boolean allowForgetfulMigration) {
        if (value == null) {
            if (allowForgetfulMigration) {
                writeObjectHeader(parcel, id, 0);
            }
            return;
        }
        int ret = beginObjectHeader(parcel, id);
        value.writeToParcel(parcel, flags);
        finishObjectHeader(parcel, ret);
    }

    /**
     * The position is set to content start plus size after the creator runs, however much the
     * creator read.
     */
    public static <T extends Parcelable> T readParcelable(Parcel parcel, int id, Parcelable.Creator<T> creator) {
        int size = readObjectSize(parcel, id);
        int dataPosition = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        T t = creator.createFromParcel(parcel);
        parcel.setDataPosition(dataPosition + size);
        return t;
    }

    /**
     * Reads an array in Parcel.createTypedArray layout; a size of 0 gives null, and the position
     * ends at content start plus size.
     */
    public static <T> T[] readTypedArray(Parcel parcel, int id, Parcelable.Creator<T> creator) {
        int size = readObjectSize(parcel, id);
        int dataPosition = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        T[] values = parcel.createTypedArray(creator);
        parcel.setDataPosition(dataPosition + size);
        return values;
    }


    /**
     * Same size rule as readParcelable, reading the content with Parcel.readBundle.
     */
    public static Bundle readBundle(Parcel parcel, int id) {
        int size = readObjectSize(parcel, id);
        int dataPosition = parcel.dataPosition();
        if (size == 0) {
            return null;
        }
        Bundle bundle = parcel.readBundle();
        parcel.setDataPosition(dataPosition + size);
        return bundle;
    }

    /**
     * Returns this package's versionName, "" for a null context or an unknown package; the
     * platform value itself may be null.
     */
    public static String getVersionName(Context context) {
        if (context == null) {
            return "";
        }
        String gVersionName = "";
        try {
            PackageInfo packInfo = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0);
            gVersionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logError(String.format("DeviceUtil::getVersionName error", e));
        }
        return gVersionName;
    }

    /**
     * Reads the "aid" column of the first row from another installed package's content provider;
     * returns "" when that package is missing, the cursor is null or empty, the value is null, or
     * anything throws.
     */
    public static String getFacebookId(Context context) {
        String[] projection = {"aid"};
        Cursor cursor = null;
        try {
            boolean installed;
            try {
                // A package-lookup failure counts as not installed instead of going to the outer
                // catch.
                installed = context.getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_SIGNATURES) != null;
            } catch (Exception exception) {
                installed = false;
            }
            if (!installed) {
                return "";
            }
            cursor = context.getContentResolver().query(
                    Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider"),
                    projection, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return "";
            }
            // A missing "aid" column gives index -1, making getString throw, which the outer catch
            // turns into "".
            String attributionId = cursor.getString(cursor.getColumnIndex("aid"));
            return attributionId != null ? attributionId : "";
        } catch (Exception exception) {
            Logger.logError(String.format("DeviceUtil::getFacebookId error, %s", exception.getMessage()));
            return "";
        } finally {
            // The cursor is closed on every path, including the early returns.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Looks up the advertising ID through a bound service and always calls the callback once, with
     * the ID or "".
     */
    public static void fetchAdvertisingId(Context context, final IdCallback callback) {
        ServiceToken token = null;
        // On the main thread nothing is looked up and the callback receives "".
        if (Looper.myLooper() == Looper.getMainLooper())
            Logger.logDebug("getAdvertisingIdInfo Cannot be called from the main thread");
        else {
            AdvertisingIdConnection connection = null;
            try {
                PackageManager pm = context.getPackageManager();
                // getPackageInfo throws when the store package is absent, so the lookup stops in
                // the catch and is reported.
                pm.getPackageInfo("com.android.vending", 0);
                connection = new AdvertisingIdConnection(null);
                Intent intent = new Intent(
                        "com.google.android.gms.ads.identifier.service.START");
                intent.setPackage("com.google.android.gms");
                // The ID and the limit-tracking flag are read only when binding succeeds; only
                // token.value reaches the callback.
                if (context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
                    BinderIdProxy adInterface = new BinderIdProxy(connection.takeBinder());
                    Logger.logDebug("Gaid:" + adInterface.getAdvertisingId());
                    token = new ServiceToken(adInterface.getAdvertisingId(), adInterface.isLimitAdTrackingEnabled(true));
                }
            } catch (Exception exception) {
                DeviceUtil.reportErrorEvent(null, exception.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            } finally {
                // The connection is unbound whenever it was created, whether or not the lookup
                // succeeded.
                if (connection != null) {
                    context.unbindService(connection);
                }
            }
        }
        callback.onResult(token != null ? token.value : "");
    }


    public static String joinWithUnderscore(String placementId, String advertiserName) {
        return StringUtil.concat3(placementId, "_", advertiserName);
    }

    /**
     * Joins prefix and value with an underscore: ("ad", true) gives "ad_true".
     */
    public static String buildBooleanKey(String prefix, boolean value) {
        return prefix + "_" + value;
    }

    /**
     * Picks a browser package: a fixed package chosen by device brand if it can be launched, else
     * the default handler for https links, else a pick among all handlers; may return null when
     * nothing handles the link.
     */
    public static String getBrowserPackageName() {
        List<String> chromeList = new ArrayList<>();
        Context context = AppContext.getApplication().getApplicationContext();
        Uri uri = Uri.parse("https://");
        String chromePackage = "com.android.chrome";
        String qqPackage = "";
        String mianliuPackage = "";
        String vivoPackage = "com.vivo.browser";
        String defaultBrowser = null;
        String mDefaultBrowser = null;
        String finalPackage = null;

        // The brand is lower-cased with the default locale before the comparisons.
        String modelName = android.os.Build.BRAND;
        modelName = modelName.toLowerCase();

        if (!TextUtils.isEmpty(modelName)) {
            if ("vivo".equals(modelName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(vivoPackage);
                if (intent != null) {
                    finalPackage = vivoPackage;
                }
            } else if ("".equals(modelName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(mianliuPackage);
                if (intent != null) {
                    finalPackage = mianliuPackage;
                }
            } else if ("".equals(modelName)) {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(qqPackage);
                if (intent != null) {
                    finalPackage = qqPackage;
                }
            } else {
                Intent intent = context.getPackageManager().getLaunchIntentForPackage(chromePackage);
                if (intent != null) {
                    finalPackage = chromePackage;
                }
            }
        }

        // A launchable brand-specific package is returned without looking at the default handler.
        if (finalPackage != null)
            return finalPackage;

        Intent browserOpenIntent = new Intent("android.intent.action.VIEW", uri);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(browserOpenIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            mDefaultBrowser = resolveInfo.activityInfo.packageName;
        }
        // The package "android" means the platform chooser answered instead of a default browser,
        // so the full handler list is scanned.
        if (mDefaultBrowser != null && !mDefaultBrowser.equals("android")) {
            defaultBrowser = mDefaultBrowser;
        } else {

            List<ResolveInfo> resolveInfos = context.getPackageManager().queryIntentActivities(browserOpenIntent, 0);
            String backupBrowser = null;
            String lastBrowser = null;
            for (ResolveInfo item : resolveInfos) {
                // Entries whose flags have the FLAG_SYSTEM bit become the backup (the last one
                // wins); all others are collected, and the last of them is kept.
                if ((item.activityInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    backupBrowser = item.activityInfo.packageName;
                } else {
                    lastBrowser = item.activityInfo.packageName;
                    chromeList.add(lastBrowser);
                }
            }
            // If the fixed browser package is among the collected entries it is returned;
            // otherwise the last collected entry, then the backup, then the earlier default
            // answer.
            if (!chromeList.contains(chromePackage)) { //没安装   chrome
                defaultBrowser = backupBrowser != null ? backupBrowser : mDefaultBrowser;
                if (lastBrowser != null) {
                    defaultBrowser = lastBrowser;
                }
            } else {
                defaultBrowser = chromePackage;
            }
        }

        return defaultBrowser;
    }

    /**
     * Writes a count and then, for each element, either 0 for null or the byte length of its
     * content followed by that content, all inside one size-prefixed field.
     */
    public static <T extends Parcelable> void writeParcelableArray(Parcel parcel, int id, T[] values, int flags, boolean allowForgetfulMigration) {
        if (values == null) {
            if (allowForgetfulMigration) {
                writeObjectHeader(parcel, id, 0);
                return;
            }
            return;
        }
        int beginObjectHeader = beginObjectHeader(parcel, id);
        int length = values.length;
        // The element count comes first, so null elements still take one int slot each.
        parcel.writeInt(length);
        for (int index = 0; index < length; index++) {
            T value = values[index];
            if (value == null) {
                parcel.writeInt(0);
            } else {
                // Writes 1 as a placeholder, lets the element write itself, then goes back and
                // replaces the placeholder with the content length: an element writing 12 bytes is
                // preceded by 12.
                int headerPosition = parcel.dataPosition();
                parcel.writeInt(1);
                int startPosition = parcel.dataPosition();
                value.writeToParcel(parcel, flags);
                int endPosition = parcel.dataPosition();
                parcel.setDataPosition(headerPosition);
                parcel.writeInt(endPosition - startPosition);
                parcel.setDataPosition(endPosition);
            }
        }
        // Fills in the outer field size once every element is written.
        finishObjectHeader(parcel, beginObjectHeader);
    }
}
