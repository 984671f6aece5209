/*
 * Checks that an end card page learns ad availability and can show each ad type through showAd.
 * The test waits for card 22's bridge and for SDK init, sends jsLoaded and reads the page's last
 * message. It then sends showAd for each type and waits for sdk_show_ad records, and finally makes
 * an offerwall show fail by clearing a static flag on IronSource.
 */
package com.talrinix.sdk.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ironsource.mediationsdk.IronSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import app.torronor.InterceptWebView;
import app.torronor.JsBridge;
import app.torronor.TorroNorManager;
import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class AdsHandleManagerTest {
    /**
     * adType is the first placeholder and sceneName the second; a shown ad is logged with both
     * joined by an underscore, such as video_bonus.
     */
    private static final String SHOW = "{\"m\":\"showAd\",\"d\":{\"adType\":\"%s\",\"sceneName\":\"%s\"}}";

    @Test
    public void aPageShowsEachAdTypeAndHearsTheirAvailability() throws Exception {
        StubServer server = StubServer.start();
        Host.launch("gaid-s9");
        TorroNorManager manager = TorroNorManager.ManagerHolder.instance;
        Host.await("end card 22 is loaded", () -> manager.jsBridges.containsKey(22));
        Host.await("the SDK init ends", () -> app.init.config.SdkSetup.initialized.get());
        JsBridge bridge = manager.jsBridges.get(22);
        InterceptWebView page = manager.ecWebViews.get(22);

        Host.fromPage(bridge, "{\"m\":\"jsLoaded\",\"d\":{}}");
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject availability = Host.lastMessage(page);
        assertEquals("ad.availabilityChanged", availability.getString("type"));
        // Any true in the message's text passes; the message itself is the failure text.
        assertTrue(availability.toString(), availability.toString().contains("true"));

        for (String type : new String[]{"video", "interstitial", "offerwall"}) {
            Host.fromPage(bridge, String.format(SHOW, type, "bonus"));
            shadowOf(Looper.getMainLooper()).idle();
            Host.await(type + " is shown", () -> server.records("sdk_show_ad").stream()
                    .anyMatch(r -> (type + "_bonus").equals(r.body.getAsJsonObject("data").get("remarks").getAsString())));
        }

        // IronSource's static initialized field is set to false by reflection; the failure count
        // saved before lets the wait see a new ad_show_failed record.
        Field initialized = IronSource.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        int failures = server.records("ad_show_failed").size();
        Host.fromPage(bridge, String.format(SHOW, "offerwall", "early"));
        shadowOf(Looper.getMainLooper()).idle();
        Host.await("an offerwall that is not ready fails to show", () -> server.records("ad_show_failed").size() > failures);
    }
}
