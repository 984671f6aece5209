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

    /**
     * Posts the token as JSON to the cached config's base URL. It returns without sending when the
     * token, cached config, app info or base URL is empty or missing.
     */
    public static void reportToken(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return;
            }

            ConfigResponse configTokenPair = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
            if (configTokenPair == null) {
                return;
            }
            ConfigAppInfo appInfo = configTokenPair.appInfo;
            if (appInfo == null || TextUtils.isEmpty(appInfo.baseUrl)) {
                return;
            }
            // buildUrl appends os, sdkv and the app key as query parameters; a null app key
            // becomes an empty k value.
            String construct_url = RequestBuilder.buildUrl(configTokenPair.appInfo.baseUrl, ConfigHolder.ConfigManagerHolder.instance.getTyped("AppKey", String.class));
            if (TextUtils.isEmpty(construct_url)) {
                return;
            }

            HttpHeaders newJsonHeaderRequest = DeviceUtil.newJsonHeaderRequest();
            Request newPostRequest = DeviceUtil.newPostRequest();
            newPostRequest.url = construct_url;
            newPostRequest.headers = newJsonHeaderRequest;
            JSONObject buildBaseJson = RequestBuilder.buildBaseJson();
            buildBaseJson.put("token", str);
            // The body is the shared base device JSON plus a token field, encoded as UTF-8.
            newPostRequest.body = new BytesBody(buildBaseJson.toString().getBytes(Charsets.UTF8));
            newPostRequest.connectTimeout = 30000;
            newPostRequest.readTimeout = 60000;
            newPostRequest.shouldRetry = true;
            newPostRequest.listener = new PtReportCallback(null);
            newPostRequest.execute(AppContext.getApplication());

        } catch (Exception e) {
            // Any failure, including JSON or request setup errors, is logged and reported but
            // never rethrown.
            Logger.logErrorException("PtHelper::report: ", e);
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    /**
     * Same handling as LrReportCallback: errors are logged and responses are closed unread.
     */
    public static class PtReportCallback implements Request.RequestListener {
        @Override // com.talrinix.sdk.utils.request.network.Request.RequestListener
        public void onError(String str) {
            Logger.logError("PtHelper report failed, " + str);
        }

        @Override // com.talrinix.sdk.utils.request.network.Request.RequestListener
        public void onResponse(HttpResponse httpResponse) {
            if (httpResponse != null) {
                DeviceUtil.closeQuietly(httpResponse);
            }
        }

        /**
         * The argument is ignored; reportToken passes null.
         */
        public PtReportCallback(Object config_object) {
        }

    }
}
