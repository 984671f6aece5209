/*
 * Robolectric tests of how SDK pages open links and extra web views. Commands go to a page's
 * JsBridge through Host.fromPage. Results are read as the next activity Robolectric recorded, the
 * URL a shadowed web view last loaded, or event records on the stub server. Two tests start the
 * app first; the other two build IntentWebViewClient or WebActivity on their own.
 */
package app.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrador.downloader.activity.MainActivity;
import org.melrador.downloader.ui.WebActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.torronor.InterceptWebView;
import app.torronor.IntentWebViewClient;
import app.torronor.JsBridge;
import app.torronor.TorroNorManager;
import com.talrinix.sdk.cwv.CustomActivity;
import com.talrinix.sdk.owv.OpenActivity;
import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class LinksAndWebViewsTest {
    /**
     * Sent with the Play Store link; it must be loaded in the bridge's playTracker web view.
     */
    private static final String TRACKER = "https://h5.offers.example/track/nu-1001?uid=1";

    /**
     * Launching is not enough: the tests send commands to the position page's bridge and to card
     * 21's bridge, so both must exist first.
     */
    private static MainActivity started(String advertisingId) throws Exception {
        StubServer.start();
        MainActivity activity = Host.launch(advertisingId).get();
        Host.await("the SDK init ends", () -> activity.adManager.positionController != null
                && activity.adManager.positionController.position.bridge != null
                && TorroNorManager.ManagerHolder.instance.jsBridges.containsKey(21));
        return activity;
    }

    /**
     * The main looper is idled first so a start that was queued on it has run before the next
     * intent is taken.
     */
    private static Intent nextStarted() {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void linksOpenTheBrowserOrThePlayStoreAndFollowTheTracker() throws Exception {
        StubServer server = StubServer.start();
        started("gaid-links");
        JsBridge page = TorroNorManager.ManagerHolder.instance.jsBridges.get(21);

        Host.fromPage(page, "{\"m\":\"openBrowser\",\"d\":{\"url\":\"https://s.banner.example/promo\"}}");
        Intent browser = nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://s.banner.example/promo", browser.getDataString());

        Host.fromPage(page, "{\"m\":\"openBrowser\",\"d\":{\"url\":\"https://play.google.com/store/apps/details?id=com.example.game\","
                + "\"param\":{\"trackerUrl\":\"" + TRACKER + "\"}}}");
        Intent play = nextStarted();
        assertEquals("market://details?id=com.example.game", play.getDataString());
        Host.await("the tracker starts", () -> !server.records("sdk_gp_track_start").isEmpty());
        WebView tracker = page.playTracker.webView;
        assertEquals(TRACKER, shadowOf(tracker).getLastLoadedUrl());
        // The error callback is called by hand with -2, WebViewClient.ERROR_HOST_LOOKUP, so the
        // tracker logs sdk_gp_track_error.
        shadowOf(tracker).getWebViewClient().onReceivedError(tracker, -2, "host lookup", TRACKER);
        Host.await("the tracker's error is logged", () -> !server.records("sdk_gp_track_error").isEmpty());
    }

    @Test
    public void deepLinksStartTheAppThatHandlesThemAndReportOneThatNoneHandles() throws Exception {
        StubServer server = StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Registers another package's activity with a VIEW filter for the gamelink scheme, so such
        // URLs resolve to it.
        ComponentName handler = new ComponentName("com.example.game", "com.example.game.Open");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(handler);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("gamelink");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(handler, filter);
        InterceptWebView view = new InterceptWebView(app);
        IntentWebViewClient client = new IntentWebViewClient(app);

        // true means the client handled the URL itself instead of letting the web view load it.
        assertTrue(client.shouldOverrideUrlLoading(view, "gamelink://level/3"));
        assertEquals("gamelink://level/3", nextStarted().getDataString());

        // With checkActivities on, Robolectric throws ActivityNotFoundException for an intent no
        // activity resolves, so the client's error report with that name is reached.
        shadowOf(app).checkActivities(true);
        client.shouldOverrideUrlLoading(view, "nohandler://x");
        Host.await("the unhandled link is reported", () -> server.records("sdk_error").stream()
                .anyMatch(r -> r.body.toString().contains("ActivityNotFound")));
    }

    /**
     * Loads a web view under id 7 from the position page, shows it in CustomActivity, fails on id
     * 99 and closes it; then an end card does the same without an id, which goes to OpenActivity.
     */
    @Test
    public void customAndOpenWebViewsLoadShowAndClose() throws Exception {
        StubServer server = StubServer.start();
        MainActivity activity = started("gaid-s8");
        JsBridge position = activity.adManager.positionController.position.bridge;

        Host.fromPage(position, "{\"m\":\"loadWv\",\"d\":{\"id\":7,\"url\":\"https://s.banner.example/custom\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        // The same instance held by WebViewManager must later sit in the activity's container.
        InterceptWebView custom = WebViewManager.InstanceHolder.INSTANCE.getWebView(7);
        assertEquals("https://s.banner.example/custom", shadowOf(custom).getLastLoadedUrl());
        Host.fromPage(position, "{\"m\":\"showWv\",\"d\":{\"id\":7}}");
        Intent show = nextStarted();
        assertEquals(7, show.getIntExtra("id", 0));
        CustomActivity shown = Robolectric.buildActivity(CustomActivity.class, show).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(shown.container, custom.getParent());

        Host.fromPage(position, "{\"m\":\"showWv\",\"d\":{\"id\":99}}");
        Host.await("showing an unknown view fails", () -> !server.records("sdk_wv_show_failed").isEmpty());

        Host.fromPage(position, "{\"m\":\"closeWv\",\"d\":{\"id\":7}}");
        shadowOf(Looper.getMainLooper()).idle();
        Host.await("the custom view's close is logged", () -> !server.records("sdk_wv_close").isEmpty());
        assertTrue(shown.isFinishing());

        JsBridge endCard = TorroNorManager.ManagerHolder.instance.jsBridges.get(21);
        // The count is taken first so the last wait needs a new sdk_wv_close, not the one logged
        // above.
        int closes = server.records("sdk_wv_close").size();
        Host.fromPage(endCard, "{\"m\":\"loadWv\",\"d\":{\"url\":\"https://s.banner.example/open\"}}");
        Host.await("the open view loads", () -> !server.records("sdk_wv_load").isEmpty());
        Host.fromPage(endCard, "{\"m\":\"showWv\",\"d\":{}}");
        Intent open = nextStarted();
        assertEquals(OpenActivity.class.getName(), open.getComponent().getClassName());
        OpenActivity openActivity = Robolectric.buildActivity(OpenActivity.class, open).setup().get();
        openActivity.onBackPressed();
        Host.await("the open view's close is logged", () -> server.records("sdk_wv_close").size() > closes);
    }

    @Test
    public void theWebPageScreenLoadsItsUrl() {
        // Only the url extra is needed; no stub server or app launch is involved.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", "https://s.banner.example/help");
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertNotNull(activity.webView);
        assertEquals("https://s.banner.example/help", shadowOf(activity.webView).getLastLoadedUrl());
    }
}
