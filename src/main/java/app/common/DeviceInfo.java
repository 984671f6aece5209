/*
 * Builds a map of device attributes that all instances share: platform, package, OS and app
 * versions, locale, UTC offset and network type. The map is returned right away. Its "device-id"
 * entry is filled in later on a background thread, either from the id cached in ConfigHolder or
 * from an advertising-id or OAID lookup. When that entry arrives, deviceIdReady is set and a
 * State.DEVICEINFO message is sent, so callers should not expect the id before then.
 */
package app.common;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.melrador.downloader.state.HandlerManager;
import org.melrador.downloader.state.State;
import org.melrador.downloader.util.GlobalUtil;
import app.cache.disk.ConfigHolder;
import c.b.a.p.service.IdCallback;
import app.util.DeviceUtil;

public class DeviceInfo {
    /**
     * Created lazily by getInstance, which has no synchronization.
     */
    public static DeviceInfo instance;
    /**
     * Volatile because the background id callback sets it and other threads read it.
     */
    public volatile boolean deviceIdReady = false;

    public static String networkType = "";
    /**
     * Static, so every instance shares one map. Each collectDeviceInfo call replaces it with a new
     * HashMap.
     */
    public static Map<String, String> deviceInfo;

    /**
     * Sets networkType from connectivity. Mobile wins when both mobile and Wi-Fi are connected.
     * With neither (or no such radio), networkType keeps its previous value.
     */
    public static void updateNetworkType() {
        Context context = GlobalUtil.INSTANCE.getApplicationContext();
        String ip = null;
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Mobile data is checked first, so it is reported even when Wi-Fi is also connected.
        if (activeNetInfo != null && activeNetInfo.isConnected()) { //判断3g、4g网络
            try {
                // Looks for the first non-loopback IPv4 address on any interface and stops there.
                // The result is only printed.
                search:
                for (NetworkInterface netInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    for (InetAddress inetAddress : Collections.list(netInterface.getInetAddresses())) {
                        if (!inetAddress.isLoopbackAddress()) {
                            if (inetAddress instanceof Inet4Address) {
                                // only the presence of an IPv4 address is recorded, not its value
                                ip = "";
                                break search;
                            }
                        }
                    }
                }
            } catch (SocketException ex) {
                // An interface lookup failure is logged, and networkType is still set to "4G".
                Log.e("localip", ex.toString());
            }
            networkType = "4G";
            System.out.println("本地ip-----" + ip);
        } else if (wifiNetInfo != null && wifiNetInfo.isConnected()) { //判断wifi网络
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wm.getConnectionInfo().getIpAddress();
            ip = (ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "."
                    + ((ipAddress >> 16) & 0xff) + "."
                    + (ipAddress >> 24 & 0xff);
            networkType = "WIFI";
            System.out.println("wifi_ip地址为------" + ip);
        } else {
            return;
        }
    }

    public void collectDeviceInfo() {
        synchronized (this) {
            // A fresh map on every call, so anyone still holding the previous map does not see
            // later updates.
            deviceInfo = new HashMap<>();
            Locale defaultLocale = Locale.getDefault();

            deviceInfo.put("platform", "Android");
            PackageManager packageManager = GlobalUtil.INSTANCE.getApplicationContext().getPackageManager();
            String packageName = GlobalUtil.INSTANCE.getApplicationContext().getPackageName();
            deviceInfo.put("bundle", packageName);
            deviceInfo.put("platform-v", Build.VERSION.RELEASE);
            deviceInfo.put("platform-model", Build.MODEL);
            deviceInfo.put("platform-brand", Build.BRAND);
            deviceInfo.put("client-v", getAppVersion());
            deviceInfo.put("lan", defaultLocale.getLanguage());
            deviceInfo.put("country", defaultLocale.getCountry());
            // The device's offset from UTC in minutes, e.g. "480" for UTC+8.
            deviceInfo.put("timeZone", String.valueOf(TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000));
            {//获取ip
                // Must run before the put below, which reads the networkType it sets.
                updateNetworkType();
            }
            deviceInfo.put("network-type", networkType);

            // The id lookup may block, so it runs off the calling thread. The method returns
            // before "device-id" is in the map.
            AndroidUtil.runInBackground(new Runnable() {
                @Override
                public void run() {
                    IdCallback listener = new IdCallback() {
                        @Override
                        public void onResult(String deviceId) {
                            // Writes into whatever deviceInfo refers to when the callback fires.
                            // That can be a newer map if collection has run again.
                            deviceInfo.put("device-id", deviceId);
                            deviceIdReady = true;
                            HandlerManager.INSTANCE.sendEmptyWhat(State.DEVICEINFO, 1);
                        }
                    };

                    // ConfigHolder loads its table asynchronously, so very early on this can be
                    // null even though an id was stored earlier. The code then falls through to a
                    // fresh lookup.
                    String deviceId = ConfigHolder.ConfigManagerHolder.instance.getTyped("device-id", String.class);
                    if (!TextUtils.isEmpty(deviceId)) {
                        listener.onResult(deviceId);
                    } else {
                        Application context = GlobalUtil.INSTANCE.getApplicationContext();
                        // DeviceIdCallback writes the result back to ConfigHolder, so the next
                        // collection can use the cached id.
                        DeviceUtil.fetchAdvertisingId(context, new DeviceIdCallback(listener, context));
                    }
                }
            });
        }
    }

    public static DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }

        return instance;
    }

    public static String getAppVersion() {
        try {
            Context context = GlobalUtil.INSTANCE.getApplicationContext();
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty "client-v" and no exception.
            return "";
        }
    }

    /**
     * The first call collects the data. The returned map may still lack "device-id" until the
     * background lookup finishes.
     */
    public Map<String, String> getDeviceInfo() {
        if (deviceInfo != null) {
            return deviceInfo;
        }

        collectDeviceInfo();
        return deviceInfo;
    }
}
