/*
 * A Robolectric test of the Park tab's web page against the stub server. It launches and signs in,
 * then waits until the Park presenter is the message listener for end card 14, so that card's
 * WebView and JsBridge can be taken from the manager. Page events go in through the bridge on
 * another thread. Each reply is read back from the last JavaScript evaluated on that WebView,
 * after the main looper runs. Replies are checked against the app's own balance and uid. Last, the
 * stub server's sdk_error log must hold no report of a null "data".
 */
package org.melrador.downloader.activity.yowin.root.pages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrador.downloader.activity.MainActivity;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.activity.yowin.root.RootContainer;
import org.melrador.yowin.R;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import app.midano.UserCoinManager;
import app.torronor.InterceptWebView;
import app.torronor.JsBridge;
import app.torronor.TorroNorManager;
import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class ParkViewTest {
    /**
     * Template for a page message; %s is the event name and "data" is an empty object, so
     * String.format(H5, "h5_login_req") gives
     * {"m":"org.melrador.yowin","d":{"event":"h5_login_req","data":{}}}.
     */
    private static final String H5 = "{\"m\":\"org.melrador.yowin\",\"d\":{\"event\":\"%s\",\"data\":{}}}";

    @Test
    public void theParkPageGetsTheLoginAndTheUsersBalance() throws Exception {
        StubServer server = StubServer.start();
        MainActivity activity = Host.launch("gaid-j6").get();
        // Advances the main looper's clock by 800 ms so that tasks posted with delays up to then
        // run before sign-in starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Host.signInAndClaim(activity);
        ParkView park = activity.findViewById(R.id.item_park);
        TorroNorManager manager = TorroNorManager.ManagerHolder.instance;
        // The presenter is registered asynchronously; reading ecWebViews or jsBridges for card 14
        // before this holds could return null.
        Host.await("the Park page is bound to end card 14", () -> manager.messageListeners.get(14) == park.presenter);
        InterceptWebView page = manager.ecWebViews.get(14);
        JsBridge bridge = manager.jsBridges.get(14);
        assertEquals(park.contentContainer, page.getParent());

        activity.findViewById(R.id.tab_park).performClick();
        // The tab click's work is posted to the main looper; idle() runs it before visibility and
        // the page's wv.ad_show message are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, park.getVisibility());
        assertEquals("wv.ad_show", Host.lastMessage(page).getString("type"));

        // fromPage calls postMessage from a separate thread, so the reply is posted to the main
        // looper and only exists after the idle() that follows.
        Host.fromPage(bridge, String.format(H5, "h5_login_req"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject login = Host.lastMessage(page);
        assertEquals("wv.ad_login_rsp", login.getString("type"));
        // login is 1 because signInAndClaim has already signed in a new user.
        assertEquals(1, login.getJSONObject("data").getInt("login"));

        Host.fromPage(bridge, String.format(H5, "h5_userinfo_req"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject user = Host.lastMessage(page);
        assertEquals("wv.ad_userinfo_rsp", user.getString("type"));
        // 100 is the starting coin count that the task test also adds its reward to.
        assertEquals(100, user.getJSONObject("data").getLong("coin"));
        assertEquals(YWDataMng.INSTANCE().balanceInfo.balanceAmount, user.getJSONObject("data").getString("balance"));
        assertEquals(UserCoinManager.getInstance().uid, user.getJSONObject("data").getString("uid"));

        // The current script is kept so that a reply to the unknown event would show up as a
        // change.
        String before = shadowOf(page).getLastEvaluatedJavascript();
        Host.fromPage(bridge, String.format(H5, "h5_unknown_req"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("an unknown event gets no answer", before, shadowOf(page).getLastEvaluatedJavascript());

        // This message has no "data" key at all, unlike H5's empty object.
        Host.fromPage(bridge, "{\"m\":\"org.melrador.yowin\",\"d\":{\"event\":\"h5_tab_req\"}}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a tab request without data goes to the first tab", 0,
                ((RootContainer) activity.findViewById(R.id.root_container)).currentTab);
        // Real time passes so that an sdk_error report about the missing data can reach the stub
        // server before its records are read.
        Thread.sleep(500);
        assertTrue("and is no error", server.records("sdk_error").stream().noneMatch(
                error -> error.body.getAsJsonObject("data").get("error").getAsString().contains("\"data\" is null")));
    }
}
