/*
 * Opens an HttpsURLConnection from a Request, setting timeouts, redirect policy, method and
 * headers, with response caching turned off. It then exposes the connection's status, error stream
 * and teardown. On API levels below 21 a TlsSocketFactory is installed before connecting.
 * openConnection must run first, because it stores the connection the other methods read;
 * getErrorStream and getResponseCode use it without a null check.
 */
package net.jalvovia.connection;

import android.os.Build;

import app.util.DeviceUtil;
import app.util2.Logger;

import app.sdk.ads.util.request.http.HttpHeaders;
import net.jalvovia.ssl.TlsSocketFactory;

import com.talrinix.sdk.utils.request.network.Request;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public final class HttpsConnection extends BaseConnection {

    public HttpsURLConnection connection;

    @Override
    public URLConnection openConnection(Request request) throws IOException {
        final String tempUrl = request.url;
        Logger.logDebugTag("HttpsConnection", "url is : " + tempUrl);
        // Only https URLs pass this cast; a plain http URL gives an HttpURLConnection and fails
        // with ClassCastException.
        connection = (HttpsURLConnection) new URL(tempUrl).openConnection();
        connection.setConnectTimeout(request.connectTimeout);
        connection.setReadTimeout(request.readTimeout);
        connection.setInstanceFollowRedirects(request.instanceFollowRedirects);
        Request.Method method = request.method;
        connection.setRequestMethod(method.toString());
        connection.setDoInput(true);
        // Output is enabled only for methods that carry a body, as decided by requiresBody in the
        // base class.
        boolean flag = this.requiresBody(method);
        connection.setDoOutput(flag);
        // Response caching is off for every request here, unlike in the plain HTTP connection.
        connection.setUseCaches(false);
        HttpHeaders headers = request.headers;
        if (headers != null) {

            List<String> list = headers.values.get("Connection");
            // On API levels above 19, the first of possibly several Connection values is written
            // back through headers.set before copying.
            if (Build.VERSION.SDK_INT > 19 && list != null && !list.isEmpty()) {
                headers.set("Connection", list.get(0));
            }

            // Headers must be applied before connect(), because request properties cannot be
            // changed once the connection is made.
            for (Map.Entry<String, String> entry : HttpHeaders.toMap(headers).entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }
        }
        // Older platforms need a custom socket factory for TLS
        if (Build.VERSION.SDK_INT < 21) {
            final TlsSocketFactory tlsSocketFactory = new TlsSocketFactory();
            // Installed before connect() below so that the handshake uses it; on API 21 and up the
            // platform default factory is kept.
            connection.setSSLSocketFactory(tlsSocketFactory);
        }
        // Connecting here makes timeouts and handshake failures surface from openConnection as
        // IOException.
        connection.connect();
        return connection;
    }

    @Override
    public void disconnect() throws IOException {
        // Calling this before openConnection does nothing.
        if (connection != null) {
            // An error status makes getInputStream throw; the connection is closed all the same.
            try {
                DeviceUtil.closeQuietly(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        }
    }


    @Override
    public InputStream getErrorStream() {
        return connection.getErrorStream();
    }

    @Override
    public int getResponseCode() throws IOException {
        return connection.getResponseCode();
    }
}
