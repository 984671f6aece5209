/*
 * Robolectric tests of AdManager.init against a stub server: a full init stores the config, the
 * uuid and the advertising id, reports to the START and BTSDK states and sends the saved push
 * token, while an empty key, a server error and a reply without positions each end in a failure
 * callback; one more test collects device info without a mobile radio. Callbacks append strings to
 * calls in order, so each test compares the whole sequence.
 */
package app.talrinix.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrador.downloader.state.HandlerManager;
import org.melrador.downloader.state.State;
import org.melrador.yowin.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.cache.disk.ConfigHolder;
import app.common.DeviceInfo;
import app.downloader.SdkInitListener;
import app.glide.transform.ConfigResponse;
import app.storage.prefs.PrefsStore;
import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class SdkInitTest {
    private StubServer server;
    private Activity activity;
    /**
     * A copy-on-write list lets the test thread read and print it while callbacks append from
     * other threads.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Settling and resetting first keeps state from earlier tests out of this one.
        Host.settle();
        Host.resetSdk();
        server = StubServer.start();
        Host.grantManifestPermissions(RuntimeEnvironment.getApplication());
        // The installed Play services answer with advertising id gaid-0001, which the first test
        // reads back.
        Host.installPlayServices(RuntimeEnvironment.getApplication(), "gaid-0001");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private InitCallback recorder() {
        return new InitCallback() {
            @Override
            public void onFailed(String message) {
                // Each callback adds one line, e.g. onConfigSuccess(0) adds config 0 and onFailed
                // with Empty AppKey adds failed Empty AppKey.
                calls.add("failed " + message);
            }

            @Override
            public void onConfigSuccess(int count) {
                calls.add("config " + count);
            }

            @Override
            public void onSuccess() {
                calls.add("success");
            }
        };
    }

    @Test
    public void initFromThePublicEntryStoresTheConfigAndReportsToTheStates() throws Exception {
        // The saved token is the one the init is expected to report to pt.
        PrefsStore.getInstance().saveString("firebase_token", "token-77");
        for (final State state : new State[]{State.START, State.BTSDK}) {
            // Both handlers run on the main looper and record the state and message code, e.g.
            // START 1.
            HandlerManager.INSTANCE.register(state, new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(android.os.Message msg) {
                    calls.add(state + " " + msg.what);
                }
            });
        }
        // Records are counted first, so the new report is found by index.
        int tokensBefore = server.records("pt").size();

        new AdManager().init(activity, activity.getString(R.string.talrinix_app_key), 509, new SdkInitListener(activity));

        Host.await("BTSDK arrives", () -> calls.contains("BTSDK 1"));
        // START must be reported before BTSDK, each once with code 1, and nothing else.
        assertEquals("[START 1, BTSDK 1]", calls.toString());
        ConfigResponse config = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
        assertEquals(4, config.adPositions.size());
        assertEquals(13, config.adPositions.get(0).ecId);
        assertEquals("https://log.sdk.example/lr", config.appInfo.appId);
        // The uuid stored on its own matches the one in the config's device part.
        assertEquals(config.device.uuid, ConfigHolder.ConfigManagerHolder.instance.getTyped("uuid", String.class));
        assertEquals("gaid-0001", ConfigHolder.ConfigManagerHolder.instance.getTyped("AdvertisingId", String.class));
        Host.await("config_success is logged", () -> !server.records("config_success").isEmpty());
        Host.await("the push token is reported", () -> server.records("pt").size() > tokensBefore);
        assertEquals("token-77", server.records("pt").get(tokensBefore).body.get("token").getAsString());
    }

    @Test
    public void aDeviceWithoutAMobileRadioStillGetsItsInfoAndId() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No mobile network info and a fresh DeviceInfo, so collection runs with that radio
        // missing.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        DeviceInfo.instance = null;

        DeviceInfo.getInstance().collectDeviceInfo();

        assertEquals("Android", DeviceInfo.getInstance().getDeviceInfo().get("platform"));
        Host.await("the device id", () -> DeviceInfo.getInstance().deviceIdReady);
    }

    @Test
    public void aMissingAppKeyFailsBeforeAnyRequest() throws Exception {
        // An empty key fails with Empty AppKey alone, with no config callback before it.
        new AdManager().init(activity, "", 509, recorder());

        Host.await("the failure arrives", () -> !calls.isEmpty());
        assertEquals("[failed Empty AppKey]", calls.toString());
    }

    @Test
    public void aServerErrorFailsTheInit() throws Exception {
        // The unknown key's reply ends in Init Server Error with no config callback.
        new AdManager().init(activity, "ywk-unknown", 509, recorder());

        Host.await("the failure arrives", () -> !calls.isEmpty());
        assertEquals("[failed Init Server Error]", calls.toString());
    }

    @Test
    public void aReplyWithoutPositionsFailsAfterTheConfig() throws Exception {
        AdManager manager = new AdManager();
        manager.init(activity, "ywk-no-positions", 509, recorder());

        Host.await("the failure arrives", () -> calls.size() == 2);
        // The config arrives with 0 positions, which is reported before the failure; the
        // config_success log is still sent.
        assertEquals("[config 0, failed Position Config empty]", calls.toString());
        assertEquals(AdManager.AdState.INIT_FAILED, manager.state.get());
        assertFalse(server.records("config_success").isEmpty());
    }
}
