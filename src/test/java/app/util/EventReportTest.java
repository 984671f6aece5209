/*
 * Checks that DeviceUtil.reportEvent sends an event to the log endpoint with the position's fields
 * and the app's base fields added. The test puts a config and an app key into the shared config
 * holder, builds an AdPosition, reports one event and reads the stub server's last record of that
 * event name.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import app.cache.disk.ConfigHolder;
import app.glide.transform.AdPosition;
import app.glide.transform.ConfigAppInfo;
import app.glide.transform.ConfigResponse;
import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class EventReportTest {

    @Test
    public void anEventReachesTheLogWithTheBaseFieldsAndItsPosition() throws Exception {
        StubServer server = StubServer.start();
        ConfigResponse config = new ConfigResponse();
        config.appInfo = new ConfigAppInfo();
        config.appInfo.appId = "https://log.sdk.example/lr";
        // Config and AppKey must be in the holder before reporting; the appk asserted below comes
        // from AppKey.
        ConfigHolder.ConfigManagerHolder.instance.put("Config", config);
        ConfigHolder.ConfigManagerHolder.instance.put("AppKey", "ywk-7f3a21");
        AdPosition position = new AdPosition();
        position.adPositionId = 510;
        position.adType = 1;
        position.creativeId = 51001;
        position.ecId = 14;
        position.source = "bt";

        // The JSON gives event and tid; the other fields come from the position and the config.
        DeviceUtil.reportEvent(position, new JSONObject().put("event", "pos_report_check").put("tid", "sdk"));

        Host.await("the event is logged", () -> !server.records("pos_report_check").isEmpty());
        // The last record is taken in case the name was logged more than once.
        List<StubServer.Record> records = server.records("pos_report_check");
        JsonObject body = records.get(records.size() - 1).body;
        // pos, ecid and crid must equal adPositionId, ecId and creativeId as set above.
        assertEquals(510, body.get("pos").getAsInt());
        assertEquals(14, body.get("ecid").getAsInt());
        assertEquals(51001, body.get("crid").getAsInt());
        assertEquals("bt", body.get("source").getAsString());
        assertEquals("org.melrador.yowin", body.get("bundle").getAsString());
        assertEquals("ywk-7f3a21", body.get("appk").getAsString());
        assertEquals("sdk", body.get("tid").getAsString());
    }
}
