/*
 * Builds the JSON bodies and query URLs the SDK sends, and posts JSON to server endpoints.
 * buildBaseJson gathers the common fields: time, install data, device ids, locale, hardware,
 * network, battery, memory and stored config values. getInitRequestBytes, buildLrRequestBody,
 * buildInitEventJson and newJsonBody start from it and add position, end-card or event data.
 * Config parts are read from ConfigHolder under "Config" and "AppKey" on every call, so each
 * result reflects what is stored at that moment. post sends asynchronously through Request, and
 * answer hands the outcome to the callback on the main thread.
 */
package request;

import android.content.Context;
import android.os.Build;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import app.net.StringUtil;
import app.endcard.EndCardManager;
import app.endcard.LocaleConfig;
import app.util2.AppContext;
import app.util2.CallerInfo;
import app.util2.Logger;
import app.util2.OaidHelper;
import app.cache.disk.ConfigHolder;
import app.glide.transform.AdPosition;
import app.glide.transform.ConfigPlacement;
import app.glide.transform.ConfigPositionInfo;
import app.glide.transform.ConfigResponse;
import app.glide.transform.DeviceInfo;
import app.glide.transform.ImConfig;
import c.b.a.p.encoding.Charsets;
import app.util.DeviceUtil;
import app.sdk.ads.util.request.http.BytesBody;
import app.sdk.ads.util.request.http.HttpHeaders;
import app.sdk.ads.util.request.http.HttpResponse;
import com.talrinix.sdk.utils.request.network.Request;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class RequestBuilder {

    public static final int DEFAULT_FLAG = 0;
    private static final Pattern ENCODED_PERCENTS = Pattern.compile("(?i)%(?![\\da-f]{2})");

    /**
     * Starts from the base fields, then adds "ecvs" with one {id, ver} object per synced end card,
     * taken from its minWidth and minHeight. It then adds "positionId" as an array of the given
     * ids. Each key is added only when its source is non-empty, and null end-card entries are
     * skipped. Example: ids [3, 7] and no synced cards give the base fields plus
     * "positionId":[3,7]. Returns the UTF-8 bytes of the JSON text.
     */
    public static byte[] getInitRequestBytes(Collection<Integer> collection) throws JSONException {
        JSONObject object = buildBaseJson();
        Map<Integer, ConfigPositionInfo> map = EndCardManager.InstanceHolder.instance.syncedEndCards;
        if (map != null && map.size() > 0) {
            JSONArray jSONArray = new JSONArray();
            for (Map.Entry<Integer, ConfigPositionInfo> entry : map.entrySet()) {
                ConfigPositionInfo endCardSyncInfo = entry.getValue();
                if (endCardSyncInfo == null) {
                    continue;
                }

                JSONObject jSONObject = new JSONObject();
                jSONObject.put("id", endCardSyncInfo.minWidth);
                jSONObject.put("ver", endCardSyncInfo.minHeight);
                jSONArray.put(jSONObject);
            }
            object.put("ecvs", jSONArray);
        }

        if (collection != null && !collection.isEmpty()) {
            JSONArray positionIds = new JSONArray();
            for (Integer num : collection) {
                positionIds.put(num);
            }
            object.put("positionId", positionIds);
        }
        StringBuilder sb = StringUtil.startBuilder("init params:");
        sb.append(object.toString());
        Logger.logDebug(sb.toString());
        return object.toString().getBytes(Charsets.UTF8);
    }

    /**
     * Copies obj's keys over the base fields, so a key in obj replaces a base field of the same
     * name. The position fields are written last and overwrite any same-named key from obj. A null
     * position leaves base plus obj. A null source drops the "source" key, because JSONObject.put
     * removes a key given a null value.
     */
    public static byte[] buildLrRequestBody(AdPosition position, JSONObject obj) throws JSONException {
        JSONObject object = buildBaseJson();
        Iterator<String> jsonKeysIter = obj.keys();
        while (jsonKeysIter.hasNext()) {
            String next = jsonKeysIter.next();
            object.put(next, obj.opt(next));
        }
        if (position != null) {
            object.put("source", position.source);
            object.put("pos", position.adPositionId);
            object.put("posType", position.adType);
            object.put("crid", position.creativeId);
            object.put("ecid", position.ecId);
            object.put("mpid", position.mediaPlacementId);
            object.put("cpid", position.channelPlacementId);
        }
        Logger.logDebugTag("RequestBuilder::buildLrRequestBody", StringUtil.startBuilder("lr params:")
                .append(object.toString())
                .toString());
        return object.toString().getBytes(Charsets.UTF8);
    }

    /**
     * Expects at least three strings: base URL, key and event name. With fewer it throws
     * ArrayIndexOutOfBoundsException. Each parameter name and value is URL-encoded as UTF-8 and
     * joined with '&'. Example: ("B", "abc", "open") gives "B?e=open&os=1&sdkv=1.3.5&k=abc". A
     * null key or event becomes an empty value, as in "k=".
     */
    public static String buildEventUrl(String... strs) {
        StringBuilder result = new StringBuilder(strs[0] + "?");
        ArrayList<UrlParam> arrayList = new ArrayList<>(3);
        arrayList.add(new UrlParam("e", strs[2], null));
        arrayList.add(new UrlParam("os", 1, null));
        arrayList.add(new UrlParam("sdkv", "1.3.5", null));
        arrayList.add(new UrlParam("k", strs[1], null));
        StringBuilder ret = new StringBuilder();
        try {
            for (UrlParam param : arrayList) {
                String key = URLEncoder.encode(param.key, "UTF-8");
                String value = URLEncoder.encode(param.value, "UTF-8");
                // The '&' goes before every parameter but the first, so the query never starts or
                // ends with one.
                if (ret.length() > 0) {
                    ret.append('&');
                }
                ret.append(key);
                if (value != null) {
                    ret.append('=');
                    ret.append(value);
                }
            }
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run; if it does, it
            // reports the error and rethrows it unchecked.
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            throw new RuntimeException(e);
        }
        return result.append(ret.toString()).toString();
    }

    /**
     * Returns null for a null position; buildInitEventJson then puts that null as "pos", which
     * removes the key. Otherwise it copies the position's ids, prices and end-card fields. "url"
     * comes from the end card registered for ecId and is added only when that card exists and has
     * a non-empty url. Null string fields such as key or source are left out, because
     * JSONObject.put drops null values.
     */
    public static JSONObject buildPositionJson(AdPosition position) throws JSONException {
        JSONObject object = null;
        if (position != null) {
            object = new JSONObject();
            object.put("id", position.adPositionId);
            object.put("type", position.adType);
            ConfigPositionInfo endCard = EndCardManager.InstanceHolder.instance.getEndCard(position.ecId);
            if (endCard != null) {
                String url = endCard.url;
                if (!TextUtils.isEmpty(url)) {
                    object.put("url", url);
                }
            }
            object.put("key", position.key);
            object.put("ecps", position.ecPrices);
            object.put("crid", position.creativeId);
            object.put("ecid", position.ecId);
            object.put("source", position.source);
            object.put("mpid", position.mediaPlacementId);
            object.put("cpid", position.channelPlacementId);
            object.put("crps", position.creativePrices);
            object.put("ectype", position.ecType);
            object.put("ecurl", position.ecUrl);
        }
        return object;
    }

    /**
     * Works like buildEventUrl without the "e" parameter and needs at least two strings. strs[0]
     * is the base and strs[1] the key. Example: ("B", "abc") gives "B?os=1&sdkv=1.3.5&k=abc".
     * ReportHelper passes the config baseUrl and the stored AppKey.
     */
    public static String buildUrl(String... strs) {
        StringBuilder result = new StringBuilder(strs[0] + "?");
        ArrayList<UrlParam> arrayList = new ArrayList<>(3);
        arrayList.add(new UrlParam("os", 1, null));
        arrayList.add(new UrlParam("sdkv", "1.3.5", null));
        arrayList.add(new UrlParam("k", strs[1], null));
        StringBuilder ret = new StringBuilder();
        try {
            for (UrlParam param : arrayList) {
                String key = URLEncoder.encode(param.key, "UTF-8");
                String value = URLEncoder.encode(param.value, "UTF-8");
                if (ret.length() > 0) {
                    ret.append('&');
                }
                ret.append(key);
                if (value != null) {
                    ret.append('=');
                    ret.append(value);
                }
            }
        } catch (UnsupportedEncodingException e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            throw new RuntimeException(e);
        }
        return result.append(ret.toString()).toString();
    }

    /**
     * Puts type and isEc at the top level, the base fields under "bfs", and separate objects for
     * app, device, pos, ecData and im. The config is read once for each section that uses it. Each
     * section keeps only the fields whose config part is present. With no config, app lacks "id",
     * device holds only lang and the device ids, and im is an empty object. A null ecData leaves
     * that key out.
     */
    public static JSONObject buildInitEventJson(String type, int isEc, AdPosition position, Object ecData) throws JSONException {
        JSONObject object = new JSONObject();
        object.put("type", type);
        object.put("isEc", isEc);
        object.put("bfs", buildBaseJson());
        JSONObject app = new JSONObject();
        ConfigResponse config = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
        if (config != null) {
            ConfigPlacement placement = config.placement;
            if (placement != null) {
                app.put("id", placement.placementId);
            }
        }
        app.put("key", ConfigHolder.ConfigManagerHolder.instance.get("AppKey"));
        Context context = AppContext.getApplication();
        // With no application context the bundle falls back to an empty string.
        String bundle = context != null ? context.getPackageName() : "";
        app.put("bundle", bundle);
        app.put("appv", DeviceUtil.getVersionName(context));
        app.put("sdkv", "1.3.5");
        app.put("origin", "https://origin.example");
        app.put("lang", LocaleConfig.language);
        object.put("app", app);
        JSONObject device = new JSONObject();
        ConfigResponse configForDevice = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
        if (configForDevice != null) {
            DeviceInfo deviceInfo = configForDevice.device;
            if (deviceInfo != null) {
                device.put("uuid", deviceInfo.uuid);
                device.put("country", configForDevice.device.country);
                device.put("abt", configForDevice.device.abTest);
                Logger.logDebugTag("RequestBuilder::buildDeviceJson", String.format("report abt= %d", configForDevice.device.abTest));
            }
        }
        // Device lang is the default Locale's language, while the base "lang" comes from
        // DeviceUtil.getLocaleInfo.
        device.put("lang", Locale.getDefault().getLanguage());
        // did and dtype go into device here and also appear under "bfs" through buildBaseJson.
        Map<String, Object> deviceIdMap = getDeviceIdMap();
        for (Map.Entry<String, Object> entry : deviceIdMap.entrySet()) {
            device.put(entry.getKey(), entry.getValue());
        }
        object.put("device", device);
        object.put("pos", buildPositionJson(position));
        object.put("ecData", ecData);
        JSONObject imConfigInfo = new JSONObject();
        ConfigResponse configForIm = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
        if (configForIm != null) {
            ImConfig imConfig = configForIm.imConfig;
            if (imConfig != null) {
                imConfigInfo.put("appid", imConfig.appId);
                imConfigInfo.put("appkey", configForIm.imConfig.appKey);
                imConfigInfo.put("url", configForIm.imConfig.url);
            }
        }
        object.put("im", imConfigInfo);
        Logger.logDebug("AdSDKInitEvent params:" + object.toString());
        return object;
    }

    /**
     * Picks one device id: the stored AdvertisingId if it is non-empty, else OaidHelper.oaid if
     * that is non-empty, else none. The map always holds two keys: "did" (the id, or an empty
     * string) and "dtype" (2, 3 or 0). Example: no advertising id and an oaid of "x" give did "x"
     * and dtype 3.
     */
    public static Map<String, Object> getDeviceIdMap() {
        int device_did_type = 0; // 0 = no id available
        String did = "";
        Map<String, Object> hashMap = new HashMap<>();

        String strAdvertisingId = ConfigHolder.ConfigManagerHolder.instance.getTyped("AdvertisingId", String.class);
        if (!TextUtils.isEmpty(strAdvertisingId)) {
            device_did_type = 2; // 2 = advertising id
            did = strAdvertisingId;
        } else if (!TextUtils.isEmpty(OaidHelper.oaid)) {
            did = OaidHelper.oaid;
            device_did_type = 3; // 3 = Oaid
        }
        hashMap.put("did", did);
        hashMap.put("dtype", device_did_type);
        return hashMap;
    }

    /**
     * Collects the common request fields, reading the application context, ConfigHolder and
     * DeviceUtil again on each call. The application context must be non-null, because the screen
     * size and telephony lookups below dereference it. Keys whose value is null, such as a missing
     * uuid, are left out by JSONObject.put.
     */
    public static JSONObject buildBaseJson() throws JSONException {
        JSONObject result_json = new JSONObject();

        Map<String, Object> config_locale_info = DeviceUtil.getLocaleInfo();
        Context context = AppContext.getApplication();
        result_json.put("ts", System.currentTimeMillis());
        result_json.put("fit", DeviceUtil.getAppFirstInstallTime());
        result_json.put("flt", DeviceUtil.getFirstLaunchSeconds());
        TimeZone tz = TimeZone.getDefault();
        // time zone offset in minutes
        result_json.put("zo", tz.getOffset(System.currentTimeMillis()) / 60000);
        Logger.logDebugTag("RequestBuilder::getRequestBodyBaseJson", "uuid: "
                + ConfigHolder.ConfigManagerHolder.instance.getTyped("uuid", String.class));
        result_json.put("uuid", ConfigHolder.ConfigManagerHolder.instance.getTyped("uuid", String.class));
        for (Map.Entry<String, Object> entry : getDeviceIdMap().entrySet()) {
            result_json.put(entry.getKey(), entry.getValue());
        }
        result_json.put("androidId", DeviceUtil.getAndroidId());
        result_json.put("fbid", DeviceUtil.getFacebookId(context));
        result_json.put("lang", config_locale_info.get("lang"));
        result_json.put("jb", DeviceUtil.isDeviceRooted() ? 1 : 0);
        String bundle = context != null ? context.getPackageName() : "";
        result_json.put("bundle", bundle);
        result_json.put("make", Build.MANUFACTURER);
        result_json.put("brand", Build.BRAND);
        result_json.put("model", Build.MODEL);
        result_json.put("serial", DeviceUtil.getSerialNumber());
        result_json.put("os", 1);
        result_json.put("osv", Build.VERSION.RELEASE);
        result_json.put("appk", ConfigHolder.ConfigManagerHolder.instance.get("AppKey"));
        result_json.put("appv", DeviceUtil.getVersionName(context));
        result_json.put("sdkv", "1.3.5");
        int screen_width_px = context.getResources().getDisplayMetrics().widthPixels;
        result_json.put("w", screen_width_px);
        int screen_height_px = context.getResources().getDisplayMetrics().heightPixels;
        result_json.put("h", screen_height_px);
        result_json.put("contype", DeviceUtil.getNetworkType());
        // carrier is the network operator name, and mccmnc is the numeric operator code that
        // TelephonyManager reports.
        result_json.put("carrier", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperatorName());
        result_json.put("mccmnc", ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getNetworkOperator());
        result_json.put("lcountry", config_locale_info.get("lcountry"));
        result_json.put("fm", DeviceUtil.getAvailableStorageMb());
        Map<String, Integer> config_battery_info = DeviceUtil.getBatteryInfo(context);
        // Each battery entry is copied under its own key. "battery" is set to 0 when the map is
        // null or empty or has no such key, so the field is always present.
        if (config_battery_info == null || config_battery_info.isEmpty()) {
            result_json.put("battery", 0);
        } else {
            for (Map.Entry<String, Integer> entry2 : config_battery_info.entrySet()) {
                if (entry2 == null) {
                    continue;
                }
                result_json.put(entry2.getKey(), entry2.getValue());
            }
            if (!result_json.has("battery")) {
                result_json.put("battery", 0);
            }
        }
        // Boot time in epoch milliseconds: the current time minus the time since boot. Example: a
        // current time of 1,000,000 and 400,000 ms since boot give 600,000.
        result_json.put("btime", System.currentTimeMillis() - SystemClock.elapsedRealtime());
        result_json.put("ram", DeviceUtil.getTotalMemory(context));
        // "vpn" is only written when a VPN is detected; otherwise the key is absent rather than 0.
        if (DeviceUtil.isVpnConnected()) {
            result_json.put("vpn", 1);
        }
        // If getTyped returns null, the "organic" key is omitted.
        result_json.put("organic", ConfigHolder.ConfigManagerHolder.instance.getTyped("organic", Integer.class));

        return result_json;
    }

    /**
     * The answer to a YoWin server call (post), always given on the main thread. onSuccess gets
     * the parsed body of a 200 JSON reply; the caller checks its code and data. onError gets a
     * message for a failed connection, another status or a body that is not a JSON object.
     */
    public interface ResponseCallback {
        void onError(String msg);

        void onSuccess(JSONObject resp);
    }

    /**
     * The body that YoWin server calls start from: the same common fields as buildBaseJson.
     */
    public static JSONObject newJsonBody() throws JSONException {
        return buildBaseJson();
    }

    /**
     * POSTs body as JSON, with the given headers next to Content-Type, over the SDK's Request on a
     * worker thread. The reply is read and parsed there, then the callback is run on the main
     * thread.
     */
    public static void post(final String url, Map<String, String> headers, JSONObject body, final ResponseCallback callback) {
        Request request = DeviceUtil.newPostRequest();
        request.url = url;
        HttpHeaders httpHeaders = DeviceUtil.newJsonHeaders();
        // Caller headers are applied after the JSON defaults from newJsonHeaders.
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                httpHeaders.set(entry.getKey(), entry.getValue());
            }
        }
        request.headers = httpHeaders;
        request.body = new BytesBody(body.toString().getBytes(Charsets.UTF8));
        // Same timeouts as reportToken, 30 s to connect and 60 s to read, but shouldRetry is left
        // at the Request default.
        request.connectTimeout = 30 * 1000;
        request.readTimeout = 60 * 1000;
        request.listener = new Request.RequestListener() {
            @Override
            public void onResponse(HttpResponse response) {
                JSONObject json = null;
                String error = null;
                try {
                    if (response.statusCode != 200) {
                        error = "post " + url + " failed, response code: " + response.statusCode;
                    } else {
                        // A null body is reported as unreadable instead of being parsed.
                        byte[] bytes = DeviceUtil.getResponseBody(response);
                        if (bytes == null) {
                            error = "post " + url + " failed, response body could not be read";
                        } else {
                            json = new JSONObject(new String(bytes, Charsets.UTF8));
                        }
                    }
                } catch (JSONException e) {
                    // Only JSONException is caught here. The finally closes the response before
                    // the callback is scheduled, so callbacks never get an open response.
                    error = "post " + url + " failed, response is not a JSON object: " + e.getMessage();
                } finally {
                    DeviceUtil.closeQuietly(response);
                }
                // Exactly one of json and error is non-null here: a bad status, a null body or a
                // parse failure sets error and leaves json null.
                answer(callback, json, error);
            }

            @Override
            public void onError(String message) {
                answer(callback, null, "post " + url + " failed: " + message);
            }
        };
        Logger.logDebugTag("RequestBuilder::post", url + " " + body);
        request.execute(AppContext.getApplication());
    }

    /** Runs onSuccess(json), or onError(error) when error is set, on the main thread. */
    private static void answer(final ResponseCallback callback, final JSONObject json, final String error) {
        DeviceUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(json);
                }
            }
        });
    }

    /**
     * Key and value pair for the query builders. value is stored as its toString, or as an empty
     * string for null, so URLEncoder never gets null. The third constructor argument is ignored.
     */
    public static class UrlParam {
        public String key;
        public String value;

        public UrlParam(String key, Object value, String key_of_key) {
            this.key = key;
            this.value = value == null ? "" : value.toString();
        }
    }
}
