/*
 * Robolectric tests that drive the SDK's end cards against a stub server. Each test starts the
 * stub, launches the app through Host with its own advertising id, and waits on TorroNorManager's
 * singleton maps of end-card web views and JS bridges. It then sends page commands as JSON of the
 * form {"m": command, "d": data}. Results are read from Robolectric shadows of web views, the
 * looper and started activities, and from the event records the stub keeps by name. The last test
 * skips the app and runs EndCardDownloadTask against a local HTTP server.
 */
package app.torronor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import app.cache.disk.ConfigHolder;
import app.endcard.EndCardDownloadTask;
import app.endcard.EndCardManager;
import app.glide.transform.ConfigPositionInfo;
import app.position.PositionCache;
import app.util2.AppContext;
import com.talrinix.sdk.BTActivity;
import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class EndCardTest {
    /**
     * The end card ids the stub config is expected to list; the restored set in the first test
     * must equal exactly these four.
     */
    private static final Integer[] END_CARDS = {13, 14, 21, 22};

    /** Starts the app and waits until the SDK has loaded every end card of the stub's config. */
    private static TorroNorManager started(String advertisingId) throws Exception {
        StubServer.start();
        Host.launch(advertisingId);
        TorroNorManager manager = TorroNorManager.ManagerHolder.instance;
        Host.await("every end card has a web view", () -> manager.ecWebViews.keySet().containsAll(Arrays.asList(END_CARDS)));
        Host.await("the SDK init ends", () -> app.init.config.SdkSetup.initialized.get());
        shadowOf(Looper.getMainLooper()).idle();
        return manager;
    }

    /**
     * Checks that each card's index file is on disk and loaded into its web view with the sdk
     * bridge and file access off, and that a newly built manager restores the synced list from the
     * stored config.
     */
    @Test
    public void endCardsDownloadIntoViewsAndTheListIsRestoredAtTheNextStart() throws Exception {
        StubServer server = StubServer.start();
        TorroNorManager manager = started("gaid-s3");

        for (int id : END_CARDS) {
            String index = EndCardManager.InstanceHolder.instance.getIndexUrl(id);
            // Dropping the first seven characters of the index URL leaves a path that must exist
            // on disk.
            assertTrue(new File(index.substring(7)).exists());
            // The view's last loaded URL must be that same index URL, so the page comes from the
            // downloaded copy.
            assertEquals(index, shadowOf(manager.ecWebViews.get(id)).getLastLoadedUrl());
            assertNotNull(shadowOf(manager.ecWebViews.get(id)).getJavascriptInterface("sdk"));
            assertFalse("a page's script reads no other file", manager.ecWebViews.get(id).getSettings().getAllowFileAccessFromFileURLs());
            assertFalse(manager.ecWebViews.get(id).getSettings().getAllowUniversalAccessFromFileURLs());
        }
        Host.await("the downloads are logged", () -> server.records("sdk_ec_download_success").size() >= END_CARDS.length);

        // A new manager built with null and updated from the shared config holder models the next
        // app start; its syncedEndCards can only match if the list was kept in the config.
        EndCardManager restarted = new EndCardManager(null);
        restarted.update(ConfigHolder.ConfigManagerHolder.instance, null);
        assertEquals(new HashSet<>(Arrays.asList(END_CARDS)), restarted.syncedEndCards.keySet());
    }

    @Test
    public void pageCommandsInitTrackMessageAndIntercept() throws Exception {
        StubServer server = StubServer.start();
        TorroNorManager manager = started("gaid-s7");
        InterceptWebView view21 = manager.ecWebViews.get(21);
        JsBridge bridge21 = manager.jsBridges.get(21);

        // The last evaluated script is saved so the loop below can tell when the reply to jsLoaded
        // has been evaluated.
        String before = shadowOf(view21).getLastEvaluatedJavascript();
        Host.fromPage(bridge21, "{\"m\":\"jsLoaded\",\"d\":{}}");
        // Runs main-looper tasks one at a time, at most 100, and stops once the evaluated script
        // changes, so lastMessage reads the init reply and not something evaluated after it.
        for (int i = 0; i < 100 && java.util.Objects.equals(before, shadowOf(view21).getLastEvaluatedJavascript()); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The init reply must mark the page as an end card (isEc 1) and carry the config holder's
        // uuid and the ecData the stub gives card 21.
        JSONObject init = Host.lastMessage(view21);
        assertEquals("wv.init", init.getString("type"));
        assertEquals(1, init.getInt("isEc"));
        assertEquals(ConfigHolder.ConfigManagerHolder.instance.getTyped("uuid", String.class), init.getJSONObject("device").getString("uuid"));
        assertEquals("https://dl.endcard.example", init.getJSONObject("ecData").getString("best"));

        bridge21.postMessage("{\"m\":\"sendTrackEvent\",\"d\":{\"event\":\"ec21_play\",\"tid\":\"sdk\"}}");
        Host.await("the track event is logged", () -> !server.records("ec21_play").isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        // A target of "*" sends the message to the other end card pages; card 22's last message
        // must wrap the same data.
        Host.fromPage(bridge21, "{\"m\":\"postMessage\",\"d\":{\"target\":\"*\",\"message\":{\"hello\":22}}}");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject delivered = Host.lastMessage(manager.ecWebViews.get(22));
        assertEquals("wv.message", delivered.getString("type"));
        assertEquals(22, delivered.getJSONObject("data").getInt("hello"));

        // The key needs a position id before the area is added, because the tap below is logged
        // against it.
        PositionCache.getInstance().keyToPositionId.put("yw-me", 509);
        // One 50 by 50 rectangle at the view's top-left corner; adding it turns intercepting on.
        bridge21.postMessage("{\"m\":\"addInterceptAreas\",\"d\":{\"rects\":[{\"key\":\"yw-me\",\"rect\":{\"left\":0,\"top\":0,\"width\":50,\"height\":50}}]}}");
        assertTrue(view21.intercepting);
        long now = SystemClock.uptimeMillis();
        // A down and an up at (10, 10) fall inside that rectangle, so they count as a tap on the
        // area and must yield a sdk_pos_click record with remarks yw-me.
        view21.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view21.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        Host.await("the click is logged", () -> server.records("sdk_pos_click").stream()
                .anyMatch(r -> r.body.has("data") && "yw-me".equals(r.body.getAsJsonObject("data").get("remarks").getAsString())));
    }

    /**
     * Opens card 14 full screen through openEc sent by card 21, toggles its close button, closes
     * it, and checks that BTActivity with a bare pid of 777 finishes at once.
     */
    @Test
    public void openEcShowsTheEndCardFullScreenUntilClosed() throws Exception {
        StubServer server = StubServer.start();
        TorroNorManager manager = started("gaid-s6");
        // openEc below names pid 510, so the test first waits until ResourceCache holds that
        // position.
        Host.await("position 510 is refreshed", () -> app.endcard.ResourceCache.InstanceHolder.INSTANCE.getPosition(510) != null);

        Host.fromPage(manager.jsBridges.get(14), "{\"m\":\"jsLoaded\",\"d\":{}}");
        manager.jsBridges.get(21).postMessage("{\"m\":\"openEc\",\"d\":{\"pid\":510,\"id\":14}}");
        // Robolectric only records started activities, so the activity is built by hand from the
        // recorded intent.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        BTActivity activity = Robolectric.buildActivity(BTActivity.class, open).setup().get();
        // The container must hold the very web view kept in ecWebViews for card 14, not a new one.
        assertEquals(activity.container, manager.ecWebViews.get(14).getParent());
        Host.await("ec_open is logged", () -> !server.records("ec_open").isEmpty());

        manager.jsBridges.get(14).postMessage("{\"m\":\"showClose\",\"d\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.crossMarkView.getVisibility());
        manager.jsBridges.get(14).postMessage("{\"m\":\"hideClose\",\"d\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, activity.crossMarkView.getVisibility());

        manager.jsBridges.get(14).postMessage("{\"m\":\"closeEc\",\"d\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        Host.await("ec_close is logged", () -> !server.records("ec_close").isEmpty());
        assertTrue(server.records("ec_close").get(0).body.getAsJsonObject("data").has("dur"));

        // Creating BTActivity with only the pid 777 extra must finish it during create and log
        // ec_open_failed.
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), BTActivity.class).putExtra("pid", 777);
        assertTrue(Robolectric.buildActivity(BTActivity.class, unknown).create().get().isFinishing());
        Host.await("ec_open_failed is logged", () -> !server.records("ec_open_failed").isEmpty());
    }

    /**
     * A body that is not a zip must be fetched four times before the task reports false; a valid
     * zip with a 600-second max-age must be fetched once across two runs.
     */
    @Test
    public void aBadZipIsRetriedThenReportedAndAFreshZipIsNotFetchedAgain() throws Exception {
        StubServer.start();
        // Set by hand because this test never launches the app.
        AppContext.application = RuntimeEnvironment.getApplication();
        AtomicInteger bad = new AtomicInteger();
        AtomicInteger good = new AtomicInteger();
        // Port 0 lets the system choose a free port, read back below to build the base URL.
        HttpServer cdn = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        cdn.createContext("/bad.zip", exchange -> {
            bad.incrementAndGet();
            byte[] body = "not a zip".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        cdn.createContext("/good.zip", exchange -> {
            good.incrementAndGet();
            // With max-age=600 the second run may reuse the stored zip, which is why good ends at
            // 1.
            exchange.getResponseHeaders().set("Cache-Control", "max-age=600");
            // The zip is built in memory with one index.html entry so its size is known before the
            // headers are sent.
            java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
            try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(zip)) {
                out.putNextEntry(new java.util.zip.ZipEntry("index.html"));
                out.write("<html></html>".getBytes());
            }
            exchange.sendResponseHeaders(200, zip.size());
            try (OutputStream out = exchange.getResponseBody()) {
                zip.writeTo(out);
            }
        });
        cdn.start();
        try {
            String base = "http://127.0.0.1:" + cdn.getAddress().getPort();
            CompletableFuture<Boolean> badResult = new CompletableFuture<>();
            // run is called on the test thread; get waits up to ten seconds in case the callback
            // completes the future from another thread.
            new EndCardDownloadTask(endCard(91, base + "/bad.zip"), Arrays.asList(1), badResult::complete).run();
            assertFalse(badResult.get(10, TimeUnit.SECONDS));
            assertEquals("the first try, its immediate retry, and the delayed retry", 4, bad.get());

            for (int i = 0; i < 2; i++) {
                CompletableFuture<Boolean> goodResult = new CompletableFuture<>();
                new EndCardDownloadTask(endCard(92, base + "/good.zip"), null, goodResult::complete).run();
                assertTrue(goodResult.get(10, TimeUnit.SECONDS));
            }
            assertEquals(1, good.get());
        } finally {
            cdn.stop(0);
        }
    }

    /**
     * Builds the small ConfigPositionInfo the task reads: the card id goes into minWidth and the
     * single tag is the zip URL.
     */
    private static ConfigPositionInfo endCard(int id, String url) {
        ConfigPositionInfo endCard = new ConfigPositionInfo();
        endCard.minWidth = id;
        endCard.minHeight = 1;
        endCard.tags = Arrays.asList(url);
        return endCard;
    }
}
