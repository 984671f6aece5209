/*
 * Turns the reply to a position-configuration request into one call on the held callback:
 * applyConfig with the parsed ConfigResponse, or onConfigFailed with a message. A failure is
 * reported for a transport error, a missing or non-200 response, an empty body, or any exception
 * while reading, parsing or applying. On the onResponse path the response is closed whichever way
 * it ends.
 */
package report;

import android.text.TextUtils;

import app.position.ConfigResponseHandler;
import app.util2.Logger;
import app.glide.transform.ConfigResponse;
import c.b.a.p.encoding.Charsets;
import app.sdk.ads.util.request.http.HttpResponse;
import app.util.DeviceUtil;

import com.talrinix.sdk.utils.request.network.Request;

public class PositionConfigRequestCallback implements Request.RequestListener {

    public ConfigCallback callback;

    /**
     * Every method casts callback to ConfigResponseHandler, so the object passed here must be one.
     */
    public PositionConfigRequestCallback(ConfigCallback callback) {
        this.callback = callback;
    }

    @Override // com.talrinix.sdk.utils.request.network.Request.RequestListener
    public void onError(String message) {
        ((ConfigResponseHandler) this.callback).onConfigFailed(message);
    }

    @Override // com.talrinix.sdk.utils.request.network.Request.RequestListener
    public void onResponse(HttpResponse httpResponse) {
        try {
            try {
                // The null check comes first so the message can tell a missing response from a bad
                // status code.
                if (httpResponse == null || httpResponse.statusCode != 200) {
                    String message = "request position configuration failed, " + (httpResponse == null ? "response is empty" : "response code: " + httpResponse.statusCode);
                    ((ConfigResponseHandler) this.callback).onConfigFailed(message);
                    return;
                }
                String body = new String(DeviceUtil.readAllBytes(httpResponse.body.stream), Charsets.UTF8);
                if (TextUtils.isEmpty(body)) {
                    ((ConfigResponseHandler) this.callback).onConfigFailed("request position config failed, response data is empty");
                    return;
                }
                Logger.logDebug("lazy config response: " + body);
                // A parse failure throws into the catch below and is reported like any other
                // failure.
                ConfigResponse config = DeviceUtil.parsePositionsResponse(body);
                ConfigResponseHandler handler = (ConfigResponseHandler) this.callback;
                handler.applyConfig(config);
            } catch (Exception exception) {
                String message = "request position configuration failed, " + exception.getMessage();
                ((ConfigResponseHandler) this.callback).onConfigFailed(message);
            }
        } finally {
            // Runs after every branch, including the early returns, so the response is closed
            // however the handling ends.
            DeviceUtil.closeQuietly(httpResponse);
        }
    }
}
