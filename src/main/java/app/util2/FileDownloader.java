package app.util2;

import android.app.Application;

import org.json.JSONException;

import java.io.File;
import java.io.IOException;

import app.cache.disk.HttpCacheUtils;
import app.sdk.ads.util.request.http.HttpResponse;
import app.util.DeviceUtil;
import com.talrinix.sdk.utils.request.network.Request;

/**
 * Fetches a URL into the HTTP cache (body and "-header" file) on the calling thread.
 */
public class FileDownloader {

    /**
     * Returns the cached body file, or null when the server does not answer 200 or the body is
     * shorter than its Content-Length.
     */
    public static File download(String url) throws IOException, JSONException {
        Request request = new Request();
        request.url = url;
        request.connectTimeout = 30 * 1000;
        request.readTimeout = 60 * 1000;
        HttpResponse response = request.send();
        try {
            if (response.statusCode != 200) {
                return null;
            }
            Application context = AppContext.getApplication();
            HttpCacheUtils.saveHeaders(context, url, response);
            if (!HttpCacheUtils.saveResponse(context, url, response)) {
                return null;
            }
            return HttpCacheUtils.getCacheFile(context, url, null);
        } finally {
            DeviceUtil.closeQuietly(response);
        }
    }
}
