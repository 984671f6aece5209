/*
 * Requests a position refresh when the stored Config lists allowed ids. It POSTs those ids as JSON
 * to the refresh path, with os, sdkv and k in the query, and routes the reply through
 * PositionConfigRequestCallback to a new ConfigResponseHandler. With no ids, it only clears the
 * manager's downloading flag.
 */
package app.position;

import app.cache.disk.ConfigHolder;
import app.glide.transform.ConfigResponse;
import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.CallerInfo;
import com.talrinix.sdk.utils.request.network.Request;
import report.PositionConfigRequestCallback;
import request.RequestBuilder;
import app.sdk.ads.util.request.http.BytesBody;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;

public class PositionRefresher implements Runnable{
    public final PositionCacheManager handler;

    @Override
    public void run() {
        Collection idList = ((ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config")).allowedIds;
        // A null or empty id list ends the refresh without any request.
        if (idList != null && !idList.isEmpty()) {
            // This local handler hides the field of the same name. From here on, handler means the
            // ConfigResponseHandler.
            ConfigResponseHandler handler = new ConfigResponseHandler(this.handler);
            String key = ConfigHolder.ConfigManagerHolder.instance.getTyped("AppKey", String.class);
            StringBuilder builder = new StringBuilder("/v2/position/refresh?");
            ArrayList<RequestBuilder.UrlParam> params = new ArrayList<>();
            Integer os = 1;
            params.add(new RequestBuilder.UrlParam("os", os, null));
            params.add(new RequestBuilder.UrlParam("sdkv", "1.3.5", null));
            params.add(new RequestBuilder.UrlParam("k", key, null));
            // Build the url-encoded query string
            String query;
            try {
                StringBuilder queryBuilder = new StringBuilder();
                for (RequestBuilder.UrlParam param : params) {
                    // Names and values are UTF-8 form-encoded, so a space becomes "+". The parts
                    // are joined with '&'.
                    String name = URLEncoder.encode(param.key, "UTF-8");
                    String value = URLEncoder.encode(param.value, "UTF-8");
                    if (queryBuilder.length() > 0) {
                        queryBuilder.append('&');
                    }
                    queryBuilder.append(name);
                    if (value != null) {
                        queryBuilder.append('=');
                        queryBuilder.append(value);
                    }
                }
                query = queryBuilder.toString();
            } catch (UnsupportedEncodingException e) {
                DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
                throw new RuntimeException(e);
            }
            // The result has the form base + "/v2/position/refresh?os=1&sdkv=1.3.5&k=<key>".
            String url = "https://sdk-api.example".concat(builder.append(query).toString());
            try {
                Request request = DeviceUtil.newPostRequest();
                request.url = url;
                request.headers = DeviceUtil.newJsonHeaders();
                request.body = new BytesBody(RequestBuilder.getInitRequestBytes(idList));
                // The connection times out after 30 s and the read after 60 s. Retry is turned on.
                request.connectTimeout = 30000;
                request.readTimeout = 60000;
                request.shouldRetry = true;
                request.listener = new PositionConfigRequestCallback(handler);
                request.execute(AppContext.getApplication());
            } catch (Exception e) {
                // Any exception while building or running the request goes to onConfigFailed,
                // which also clears the downloading flag.
                handler.onConfigFailed("rquest position configuration failed, " + e.getMessage());
            }
        } else {
            this.handler.downloading.set(false);
        }
    }

    public PositionRefresher(PositionCacheManager handler) {
        this.handler = handler;
    }
}
