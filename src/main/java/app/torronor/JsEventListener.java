/*
 * Passes ad events from the shared AdsHandleManager on to event reporting and to the WebView. The
 * constructor registers each instance with the manager, which then calls its two callbacks.
 * onAdEvent reports a small JSON event under the bridge's position, and onAvailabilityChanged
 * sends the text to the bridge's WebView. Both callbacks cast this to JsBridge, so a plain
 * instance of this class would throw ClassCastException on the first callback.
 */
package app.torronor;

import org.json.JSONObject;

import com.talrinix.sdk.ads.AdsHandleManager;

import app.talrinix.ad.mediation.AdEventCallback;
import app.endcard.ResourceCache;
import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.util2.JsonUtil;

public class JsEventListener implements AdEventCallback{

    @Override
    public void onAdEvent(String event, String remarks) {
        // Only ever instantiated through the JsBridge subclass
        JsBridge bridge = (JsBridge) this;
        try {
            // Builds {"event": event, "tid": "sdk", "data": {"remarks": remarks}}.
            final JSONObject object = new JSONObject();
            object.put("event", event);
            object.put("tid", "sdk");
            final JSONObject data = new JSONObject();
            data.put("remarks", remarks);
            object.put("data", data);
            DeviceUtil.reportEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(bridge.posId), object);
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(null,e.toString(), CallerInfo.getCallerFile(),CallerInfo.getCallerMethod());
        }
    }

    @Override
    public void onAvailabilityChanged(String desc) {
        JsonUtil.sendToWebView(((JsBridge) this).webView,desc);
    }


    public JsEventListener(){
        // Registration happens during construction, so the instance can receive callbacks as soon
        // as it exists.
        AdsHandleManager.INSTANCE.addListener(this);
    }

}
