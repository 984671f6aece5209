/*
 * Sends a token to the server as a one-off JSON POST. reportToken needs a non-empty token and a
 * cached config whose appInfo has a baseUrl, and returns silently otherwise. The body is the
 * common fields from RequestBuilder.buildBaseJson plus "token". The reply is only closed. Any
 * exception is logged and reported as an error event, so callers never see it.
 */
package report;

import android.text.TextUtils;

import app.util2.AppContext;
import app.util2.CallerInfo;
import app.util2.Logger;
import app.cache.disk.ConfigHolder;
import app.glide.transform.ConfigAppInfo;
import app.glide.transform.ConfigResponse;
import c.b.a.p.encoding.Charsets;
import request.RequestBuilder;
import app.sdk.ads.util.request.http.BytesBody;
import app.sdk.ads.util.request.http.HttpHeaders;
import app.sdk.ads.util.request.http.HttpResponse;
import app.util.DeviceUtil;

import com.talrinix.sdk.utils.request.network.Request;

import org.json.JSONObject;

@SuppressWarnings("unused")
public class ReportHelper {

    public static void reportToken(String token) {
        try {
            if (TextUtils.isEmpty(token)) {
                return;
            }

            // Nothing is sent until a config has been stored under "Config".
            ConfigResponse config = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
            if (config == null) {
                return;
            }
            ConfigAppInfo appInfo = config.appInfo;
            if (appInfo == null || TextUtils.isEmpty(appInfo.baseUrl)) {
                return;
            }
            // Produces baseUrl with os, sdkv and the stored "AppKey" as query parameters; see
            // RequestBuilder.buildUrl.
            String url = RequestBuilder.buildUrl(config.appInfo.baseUrl, ConfigHolder.ConfigManagerHolder.instance.getTyped("AppKey", String.class));
            if (TextUtils.isEmpty(url)) {
                return;
            }

            HttpHeaders headers = DeviceUtil.newJsonHeaders();
            Request request = DeviceUtil.newPostRequest();
            request.url = url;
            request.headers = headers;
            JSONObject body = RequestBuilder.buildBaseJson();
            body.put("token", token);
            request.body = new BytesBody(body.toString().getBytes(Charsets.UTF8));
            // Timeouts are in milliseconds: 30 s to connect and 60 s to read. Unlike
            // RequestBuilder.post, this request sets shouldRetry.
            request.connectTimeout = 30000;
            request.readTimeout = 60000;
            request.shouldRetry = true;
            request.listener = new PtReportCallback(null);
            request.execute(AppContext.getApplication());

        } catch (Exception e) {
            // JSON, URL and request errors all end here; CallerInfo supplies the file and method
            // for the error event.
            Logger.logErrorException("PtHelper::report: ", e);
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    /**
     * Logs failures and closes any non-null response without reading it; the constructor argument
     * is ignored.
     */
    public static class PtReportCallback implements Request.RequestListener {
        @Override // com.talrinix.sdk.utils.request.network.Request.RequestListener
        public void onError(String message) {
            Logger.logError("PtHelper report failed, " + message);
        }

        @Override // com.talrinix.sdk.utils.request.network.Request.RequestListener
        public void onResponse(HttpResponse httpResponse) {
            if (httpResponse != null) {
                DeviceUtil.closeQuietly(httpResponse);
            }
        }

        public PtReportCallback(Object unused) {
        }

    }
}
