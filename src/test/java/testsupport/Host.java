package testsupport;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.webkit.WebView;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import org.melrador.downloader.activity.DownLoaderView;
import org.melrador.downloader.activity.MainActivity;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.internal.download.Downloader;
import org.melrador.downloader.state.HandlerManager;
import org.melrador.downloader.state.State;
import org.melrador.downloader.util.GlobalUtil;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import org.json.JSONObject;
import org.json.JSONTokener;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import app.cache.disk.ConfigHolder;
import app.common.DeviceInfo;
import app.endcard.EndCardManager;
import app.endcard.ResourceCache;
import app.init.config.SdkSetup;
import app.position.PositionCache;
import app.position.PositionCacheManager;
import app.torronor.EcMessageDispatcher;
import app.torronor.JsBridge;
import app.torronor.TorroNorManager;
import app.util2.PositionTiming;
import app.messaging.MessageBus;
import app.midano.UserCoinManager;
import app.routing.MessageRouter;

/**
 * Plays the host's parts that Robolectric lacks: the Play Store package and Play services'
 * advertising-id service. Also waits on the main looper for work that other threads post to it.
 */
public class Host {
    /** Grants what the manifest asks for, as an install does. */
    public static void grantManifestPermissions(Application app) throws Exception {
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
    }

    public static void installPlayServices(Application app, final String advertisingId) {
        shadowOf(app.getPackageManager()).addPackage("com.android.vending");
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
        intent.setPackage("com.google.android.gms");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), new Binder() {
                    @Override
                    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                        reply.writeNoException();
                        if (code == 1) {
                            reply.writeString(advertisingId);
                        } else {
                            reply.writeInt(0);
                        }
                        return true;
                    }
                });
    }

    /**
     * Starts the app as a fresh process would: the host's services, then PsApp's start and the
     * launcher. Robolectric has already started the application before the host's services were
     * in place, so its start runs again; static state and in-memory objects that a previous
     * test's app left in this JVM are cleared first, as a new process would not have them.
     */
    public static ActivityController<MainActivity> launch(String advertisingId) throws Exception {
        await("the first start's device info", () -> DeviceInfo.instance == null || DeviceInfo.instance.deviceIdReady);
        settle();
        for (State state : State.values()) {
            HandlerManager.INSTANCE.unregister(state);
        }
        Field data = YWDataMng.class.getDeclaredField("instance");
        data.setAccessible(true);
        data.set(null, null);
        UserCoinManager.instance = null;
        DeviceInfo.instance = null;
        MessageRouter.instance = null;
        Downloader.INSTANCES.clear();
        GlobalUtil.INSTANCE.mBroadcastReceiver = null;
        GlobalUtil.INSTANCE.mService = null;
        DownLoaderView.percent = -1;
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        ConfigHolder.ConfigManagerHolder.instance.map.remove("Config");
        resetSdk();
        Application app = RuntimeEnvironment.getApplication();
        grantManifestPermissions(app);
        installPlayServices(app, advertisingId);
        app.onCreate();
        await("the device id", () -> DeviceInfo.getInstance().deviceIdReady);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Lets a previous test's SDK init finish, so that its threads do not reach this test's app. */
    public static void settle() throws InterruptedException {
        PositionTiming timing = PositionTiming.PositionTimingHolder.instance;
        if (timing.timer != null) {
            timing.timer.cancel();
        }
        AtomicBoolean downloading = PositionCacheManager.InstanceHolder.INSTANCE.downloading;
        for (int i = 0; i < 150 && downloading.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        downloading.set(false);
        for (int i = 0; i < 150 && SdkSetup.initRunning.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        // Robolectric drops what was posted to the main looper when a test ends, so an init whose
        // result was posted then never ends; the new process starts without it.
        SdkSetup.initRunning.set(false);
    }

    /** The SDK's in-memory state, which a new process starts without. */
    public static void resetSdk() {
        PositionTiming timing = PositionTiming.PositionTimingHolder.instance;
        if (timing.timer != null) {
            timing.timer.cancel();
        }
        timing.running.set(false);
        SdkSetup.initialized.set(false);
        TorroNorManager torroNor = TorroNorManager.ManagerHolder.instance;
        torroNor.ecWebViews.clear();
        torroNor.jsBridges.clear();
        torroNor.messageListeners.clear();
        EcMessageDispatcher.DispatcherHolder.instance.ecWebViews.clear();
        ResourceCache.InstanceHolder.INSTANCE.positions.clear();
        ResourceCache.InstanceHolder.INSTANCE.endCards.clear();
        EndCardManager.InstanceHolder.instance.endCards.clear();
        PositionCache.instance = null;
        PositionCacheManager manager = PositionCacheManager.InstanceHolder.INSTANCE;
        manager.downloading.set(false);
        manager.enabled = true;
        manager.cachedItems = null;
        manager.downloadStates.clear();
        manager.readyStates.clear();
        manager.itemsById.clear();
    }

    /** Signs in as a new user and claims the newcomer popup, after which the balance loads. */
    public static void signInAndClaim(MainActivity activity) throws InterruptedException {
        await("the newcomer popup shows", () -> activity.getSupportFragmentManager().findFragmentByTag("NewerFrag") != null
                && activity.getSupportFragmentManager().findFragmentByTag("NewerFrag").getView() != null);
        clickText(activity.getSupportFragmentManager().findFragmentByTag("NewerFrag").getView(), "Claim");
        await("the balance loads", () -> YWDataMng.INSTANCE().balanceInfo != null);
    }

    public static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A page's call: the bridge's JavaScript interface runs on a thread of the WebView's, so what
     * the SDK hands back to pages waits on the main looper, one task per message.
     */
    public static void fromPage(JsBridge bridge, String message) throws InterruptedException {
        Thread page = new Thread(() -> bridge.postMessage(message));
        page.start();
        page.join();
    }

    /** The message that JsonUtil last handed to the view, as the page's receiver gets it. */
    public static JSONObject lastMessage(WebView view) throws Exception {
        String script = shadowOf(view).getLastEvaluatedJavascript();
        String quoted = script.substring("window.postMessage(".length(), script.lastIndexOf(", '*')"));
        return new JSONObject((String) new JSONTokener(quoted).nextValue());
    }

    /** A GET as a browser or an ad network makes it; answers the status code. */
    public static int get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setInstanceFollowRedirects(false);
        int status = connection.getResponseCode();
        connection.disconnect();
        return status;
    }

    /** The listeners that the YoWin bus holds now, of every topic. */
    public static List<Object> busListeners() {
        List<Object> listeners = new ArrayList<>();
        for (List<MessageBus.TopicHandler> handlers : MessageBus.getInstance().handlersByTopic.values()) {
            for (MessageBus.TopicHandler handler : handlers) {
                listeners.add(handler.listenerRef.get());
            }
        }
        return listeners;
    }

    /** Runs the main looper until the condition holds, for at most 60 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 2500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(what, condition.getAsBoolean());
    }
}
