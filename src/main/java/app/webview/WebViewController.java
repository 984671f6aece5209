package app.webview;

import android.content.Intent;

import app.endcard.ResourceCache;
import app.torronor.EcMessageDispatcher;
import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.CallerInfo;
import app.util2.JsonUtil;
import app.util2.Logger;

import com.talrinix.sdk.cwv.CustomActivity;

import org.json.JSONObject;

/**
 * Per-bridge front of the custom ("cw") WebView commands: reads the ids of a page message, starts
 * CustomActivity when no container is open, and answers the page whose command failed. posId is
 * the position of the bridge that owns it.
 */
public class WebViewController {

    public static final String TAG = "CustomWebView";

    public int posId;

    public WebViewController(int posId) {
        this.posId = posId;
    }

    /**
     * The WebView id of a page message, "id"; 0 when absent.
     */
    public static int parseId(JSONObject message) {
        return message != null ? message.optInt("id") : 0;
    }

    /**
     * The position id of a page message, "pid", else "pos"; 0 when both are absent.
     */
    public static int parsePid(JSONObject message) {
        if (message == null) {
            return 0;
        }
        return message.has("pid") ? message.optInt("pid") : message.optInt("pos");
    }

    /**
     * No CustomActivity is open: one is started for wvId, and it shows the loaded view.
     */
    public void onContainerMissing(int wvId) {
        Logger.logDebugTag(TAG, String.format("container missing, start CustomActivity, webview %d", wvId));
        Intent intent = new Intent(AppContext.getApplication(), CustomActivity.class);
        intent.putExtra("id", wvId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        AppContext.getApplication().startActivity(intent);
    }

    /**
     * JsBridge sends only the five cw commands here, so this is reached only for an unknown one.
     */
    public void handleDefault(int wvId, String type, JSONObject message) {
        DeviceUtil.reportErrorEvent(ResourceCache.InstanceHolder.INSTANCE.getPosition(posId),
                String.format("%s was not support, webview %d", type, wvId), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
    }

    /**
     * Tells the page of this bridge's position that a cw command failed:
     * {"type":"wv.webviewFailed","srcType":"cw","m":command[,"id":wvId]}. wvId is null when the
     * command named no usable view.
     */
    public void sendFailure(String command, Integer wvId) {
        try {
            JSONObject message = JsonUtil.createMessage("wv.webviewFailed");
            message.put("srcType", "cw");
            message.put("m", command);
            if (wvId != null) {
                message.put("id", wvId.intValue());
            }
            EcMessageDispatcher.DispatcherHolder.instance.sendTo(posId, JsonUtil.toJsonString(message));
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }
}
