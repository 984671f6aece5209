/*
 * Robolectric tests of ad positions against a stub server: the refresh timer's creative downloads
 * and removals, reports of changed and waiting positions to end-card pages, parsing of a positions
 * reply, the logging of a failed creative, and showing a position as an overlay and as a dialog.
 * The tests share the SDK's singletons, so several settle or reset them first, and the main looper
 * is idled by hand to deliver posted page messages.
 */
package app.endcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrador.downloader.activity.MainActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import app.cache.disk.ConfigHolder;
import app.glide.transform.AdPosition;
import app.glide.transform.ConfigResponse;
import app.position.ConfigResponseHandler;
import app.position.PositionCache;
import app.position.PositionCacheManager;
import app.talrinix.ad.AdManager;
import app.talrinix.ad.InitCallback;
import app.torronor.EcMessageDispatcher;
import app.torronor.InterceptWebView;
import app.torronor.TorroNorManager;
import app.util.DeviceUtil;
import app.util2.PositionTiming;
import app.util2.PositionUpdateTask;
import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {
    /**
     * Ignores every callback, for inits whose outcome the test reads from the manager's state.
     */
    private static final InitCallback QUIET = new InitCallback() {
        @Override
        public void onFailed(String message) {
        }

        @Override
        public void onConfigSuccess(int count) {
        }

        @Override
        public void onSuccess() {
        }
    };

    /** One tick of the refresh timer, waited for until its work ends. */
    private static void tick() throws Exception {
        // Runs the timer's task directly, then waits until the downloading flag is cleared.
        new PositionUpdateTask(PositionTiming.PositionTimingHolder.instance).run();
        Host.await("the refresh ends", () -> !PositionCacheManager.InstanceHolder.INSTANCE.downloading.get());
    }

    @Test
    public void refreshesLandCreativesAndDropPositionsThatLeaveTheConfig() throws Exception {
        StubServer server = StubServer.start();
        Host.launch("gaid-s4");
        Host.await("the creatives land", () -> ResourceCache.InstanceHolder.INSTANCE.getPosition(502) != null
                && ResourceCache.InstanceHolder.INSTANCE.getPosition(502).extraH != null
                && new File(ResourceCache.InstanceHolder.INSTANCE.getPosition(502).extraH.substring(7)).exists());
        AdPosition overlay = ResourceCache.InstanceHolder.INSTANCE.getPosition(501);
        assertEquals("application/zip", overlay.extraI);
        assertTrue(new File(overlay.extraH.substring(7)).exists());
        // Positions 501 and 502 point to the same local file.
        assertEquals(overlay.extraH, ResourceCache.InstanceHolder.INSTANCE.getPosition(502).extraH);
        assertFalse(server.records("sdk_pos_download_success").isEmpty());

        ConfigResponse config = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
        // Changing the stored config in place drops 502 from the allowed ids before the next tick.
        config.allowedIds = new ArrayList<>(Arrays.asList(509, 510, 501));
        tick();
        Host.await("the tick's state check is logged", () -> !server.records("sdk_state").isEmpty());
        // The tick leaves enabled false and 502 gone from the cache.
        assertFalse(PositionCacheManager.InstanceHolder.INSTANCE.enabled);
        assertFalse(PositionCache.getInstance().cachedPositions.containsKey(502));
        // Idling delivers the messages the tick posted to the end-card page of id 21.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject ready = Host.lastMessage(TorroNorManager.ManagerHolder.instance.ecWebViews.get(21));
        assertEquals("wv.posReady", ready.getString("type"));
        assertEquals(501, ready.getJSONArray("pos").getJSONObject(0).getInt("id"));
        assertTrue(PositionCache.getInstance().cachedPositions.containsKey(501));

        InterceptWebView view21 = TorroNorManager.ManagerHolder.instance.ecWebViews.get(21);
        // Simulates the page announcing it loaded; its replies are posted, so the loop runs one
        // main-looper task at a time, up to 100, until the last message has states delete.
        Host.fromPage(TorroNorManager.ManagerHolder.instance.jsBridges.get(21), "{\"m\":\"jsLoaded\",\"d\":{}}");
        JSONObject deleted = null;
        for (int i = 0; i < 100 && deleted == null; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
            JSONObject message = Host.lastMessage(view21);
            deleted = "delete".equals(message.optString("states")) ? message : null;
        }
        assertEquals("a page that loads now learns which position left", 502, deleted.getJSONArray("pos").getJSONObject(0).getInt("id"));
        // the app's remaining work (the page's other messages, the tabs' end-card views) ends in this test
        Host.settle();
        // Idling a further second of main-looper time lets delayed tasks finish here rather than
        // in the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static AdPosition cached(int id, int creativeId, int ecId) {
        AdPosition position = new AdPosition();
        position.adPositionId = id;
        position.creativeId = creativeId;
        position.ecId = ecId;
        position.key = "pos-" + id;
        position.sourceName = "https://cdn.sdk.example/creative/" + creativeId + ".zip";
        position.extraI = "application/zip";
        position.extraH = "file:///creative/" + creativeId;
        return position;
    }

    @Test
    public void aRefreshReportsAChangedCreativeAndAPositionWaitingForItsEndCard() throws Exception {
        // Settling and resetting first starts the test from the SDK's reset state.
        Host.settle();
        Host.resetSdk();
        InterceptWebView page = new InterceptWebView(RuntimeEnvironment.getApplication());
        // The page is registered under id 1 so its messages can be read back.
        EcMessageDispatcher.DispatcherHolder.instance.registerWebView(1, page);
        PositionCache cache = PositionCache.getInstance();
        // 601, 602 and 603 show creatives 1, 2 and 3; only 603 has an end card, 77.
        for (AdPosition position : new AdPosition[]{cached(601, 1, 0), cached(602, 2, 0), cached(603, 3, 77)}) {
            cache.positionsByCreativeId.put(position.creativeId, position);
            cache.cachedPositions.put(position.adPositionId, position);
        }
        ConfigResponse config = new ConfigResponse();
        // The new config moves 601 to creative 2 and leaves 602 and 603 as they were.
        config.adPositions = Arrays.asList(cached(601, 2, 0), cached(602, 2, 0), cached(603, 3, 77));
        config.positionInfos = new ArrayList<>();

        new ConfigResponseHandler(PositionCacheManager.InstanceHolder.INSTANCE).applyConfig(config);

        // The queue copy holds the updated 601.
        AdPosition changed = cache.cachedQueue.copyItems().stream().filter(p -> p.adPositionId == 601).findFirst().get();
        assertEquals("601 now shows creative 2", 2, changed.creativeId);
        JSONObject waiting = Host.lastMessage(page);
        assertEquals("new", waiting.getString("states"));
        assertEquals("603's end card has no view, and no download runs to report it later", 603,
                waiting.getJSONArray("pos").getJSONObject(0).getInt("id"));
    }

    @Test
    public void aRefreshedPositionWithoutCreativesDoesNotSpoilTheReply() throws Exception {
        // Position 504 has no crs list; 501 has one creative, whose crid becomes creativeId.
        ConfigResponse reply = DeviceUtil.parsePositionsResponse(
                "{\"pos\":[{\"id\":504,\"key\":\"bare\"},{\"id\":501,\"crs\":[{\"crid\":50101,\"ecid\":21}]}]}");
        assertEquals(2, reply.adPositions.size());
        assertEquals(50101, reply.adPositions.get(1).creativeId);
    }

    @Test
    public void aFailedCreativeIsReportedAndTheNextRefreshStillRuns() throws Exception {
        StubServer server = StubServer.start();
        MainActivity activity = Host.launch("gaid-s4-fail").get();
        // Waits until the launch's own init has left NA and CONF_INIT_SUCCESS, so it is over
        // before a second init starts.
        Host.await("the app's SDK init ends", () -> activity.adManager.state.get() != AdManager.AdState.NA
                && activity.adManager.state.get() != AdManager.AdState.CONF_INIT_SUCCESS);
        // A second init for position 503; the await below holds until the stored config allows it.
        new AdManager().init(activity, "ywk-broken-creative", 503, QUIET);
        Host.await("the new config is stored", () -> ((ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config")).allowedIds.contains(503));
        PositionCacheManager.InstanceHolder.INSTANCE.cachedItems = null;

        // A tick can leave enabled false, as the first test shows, so it is turned on before each
        // tick.
        PositionCacheManager.InstanceHolder.INSTANCE.enabled = true;
        tick();
        Host.await("the failure is logged", () -> !server.records("sdk_pos_download_fail").isEmpty());
        // The count after the first refresh; the second must log more failures to pass.
        int refreshes = server.records("sdk_pos_download_fail").size();
        PositionCacheManager.InstanceHolder.INSTANCE.enabled = true;
        tick();
        Host.await("the next refresh runs", () -> server.records("sdk_pos_download_fail").size() > refreshes);
    }

    @Test
    public void aPositionLoadsAndShowsAsAnOverlayAndAsADialog() throws Exception {
        StubServer server = StubServer.start();
        MainActivity activity = Host.launch("gaid-s5").get();
        AdManager overlay = activity.adManager;
        try {
            // On timeout the error is rethrown with the state, whether the position can display
            // and why not, to show where loading stopped.
            Host.await("position 501 loads", () -> overlay.state.get() == AdManager.AdState.LOAD_SUCCESS);
        } catch (AssertionError e) {
            String[] why = new String[1];
            boolean can = overlay.positionController != null && overlay.positionController.position.canDisplay(why);
            throw new AssertionError("position 501 did not load: state=" + overlay.state.get() + " can=" + can + " why=" + why[0] + " rc=" + ResourceCache.InstanceHolder.INSTANCE.getPosition(501) + " init=" + app.init.config.SdkSetup.initialized + " running=" + app.init.config.SdkSetup.initRunning);
        }

        overlay.show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        PositionImpl icon = overlay.positionController.position;
        // Shown as an overlay, the position's WebView has been attached to a parent view.
        assertNotNull(icon.webView.getParent());
        assertEquals(AdManager.AdState.SHOW_SUCCESS, overlay.state.get());
        // The page's jsLoaded is what leads to the pos_impr log.
        Host.fromPage(icon.bridge, "{\"m\":\"jsLoaded\",\"d\":{}}");
        Host.await("pos_impr is logged", () -> !server.records("pos_impr").isEmpty());

        AdManager dialog = new AdManager();
        dialog.init(activity, "ywk-7f3a21", 502, QUIET);
        Host.await("position 502 loads", () -> dialog.state.get() == AdManager.AdState.LOAD_SUCCESS);
        dialog.show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Showing the dialog while it is already up is refused and logged as pos_impr_failed.
        dialog.show(activity);
        Host.await("a refused show is logged", () -> !server.records("pos_impr_failed").isEmpty());

        // A closePos message from the page closes the dialog and moves the state to CLOSED.
        dialog.positionController.position.onMessage("closePos", null);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(shown.isShowing());
        assertEquals(AdManager.AdState.CLOSED, dialog.state.get());
        Host.await("pos_close is logged", () -> !server.records("pos_close").isEmpty());

        AdManager unknown = new AdManager();
        unknown.init(activity, "ywk-7f3a21", 777, QUIET);
        Host.await("an unknown position fails to load", () -> unknown.state.get() == AdManager.AdState.LOAD_FAILED);
    }
}
