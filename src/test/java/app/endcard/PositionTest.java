package app.endcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrador.downloader.activity.MainActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import app.cache.disk.ConfigHolder;
import app.glide.transform.AdPosition;
import app.glide.transform.ConfigResponse;
import app.position.PositionCache;
import app.position.PositionCacheManager;
import app.talrinix.ad.AdManager;
import app.talrinix.ad.InitCallback;
import app.util2.PositionTiming;
import app.util2.PositionUpdateTask;
import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class PositionTest {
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
        assertEquals(overlay.extraH, ResourceCache.InstanceHolder.INSTANCE.getPosition(502).extraH);
        assertFalse(server.records("sdk_pos_download_success").isEmpty());

        ConfigResponse config = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
        config.allowedIds = new ArrayList<>(Arrays.asList(509, 510, 501));
        tick();
        Host.await("the tick's state check is logged", () -> !server.records("sdk_state").isEmpty());
        assertFalse(PositionCacheManager.InstanceHolder.INSTANCE.enabled);
        assertFalse(PositionCache.getInstance().cachedPositions.containsKey(502));
        shadowOf(Looper.getMainLooper()).idle();
        org.json.JSONObject ready = Host.lastMessage(app.torronor.TorroNorManager.ManagerHolder.instance.ecWebViews.get(21));
        assertEquals("wv.posReady", ready.getString("type"));
        assertEquals(501, ready.getJSONArray("pos").getJSONObject(0).getInt("id"));
        assertTrue(PositionCache.getInstance().cachedPositions.containsKey(501));
    }

    @Test
    public void aFailedCreativeIsReportedAndTheNextRefreshStillRuns() throws Exception {
        StubServer server = StubServer.start();
        MainActivity activity = Host.launch("gaid-s4-fail").get();
        Host.await("the app's SDK init ends", () -> activity.adManager.state.get() != AdManager.AdState.NA
                && activity.adManager.state.get() != AdManager.AdState.CONF_INIT_SUCCESS);
        new AdManager().init(activity, "ywk-broken-creative", 503, QUIET);
        Host.await("the new config is stored", () -> ((ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config")).allowedIds.contains(503));
        PositionCacheManager.InstanceHolder.INSTANCE.cachedItems = null;

        PositionCacheManager.InstanceHolder.INSTANCE.enabled = true;
        tick();
        Host.await("the failure is logged", () -> !server.records("sdk_pos_download_fail").isEmpty());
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
            Host.await("position 501 loads", () -> overlay.state.get() == AdManager.AdState.LOAD_SUCCESS);
        } catch (AssertionError e) {
            String[] why = new String[1];
            boolean can = overlay.positionController != null && overlay.positionController.position.canDisplay(why);
            throw new AssertionError("position 501 did not load: state=" + overlay.state.get() + " can=" + can + " why=" + why[0] + " rc=" + ResourceCache.InstanceHolder.INSTANCE.getPosition(501) + " init=" + app.init.config.SdkInitializer2.initialized + " running=" + app.init.config.SdkInitializer2.initRunning);
        }

        overlay.show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        PositionImpl icon = overlay.positionController.position;
        assertNotNull(icon.webView.getParent());
        assertEquals(AdManager.AdState.SHOW_SUCCESS, overlay.state.get());
        Host.fromPage(icon.bridge, "{\"m\":\"jsLoaded\",\"d\":{}}");
        Host.await("pos_impr is logged", () -> !server.records("pos_impr").isEmpty());

        AdManager dialog = new AdManager();
        dialog.init(activity, "ywk-7f3a21", 502, QUIET);
        Host.await("position 502 loads", () -> dialog.state.get() == AdManager.AdState.LOAD_SUCCESS);
        dialog.show(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        dialog.show(activity);
        Host.await("a refused show is logged", () -> !server.records("pos_impr_failed").isEmpty());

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
