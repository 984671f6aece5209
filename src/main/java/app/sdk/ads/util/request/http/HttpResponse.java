package app.sdk.ads.util.request.http;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;

import app.util.DeviceUtil;
import net.jalvovia.connection.BaseConnection;

/**
 * A response whose body is still to be read. Closing it closes the body and the connection.
 */
public class HttpResponse implements Closeable {
    public int statusCode;
    public HttpHeaders headers = new HttpHeaders();
    public final Body body = new Body();
    public BaseConnection connection;

    public static class Body {
        public InputStream stream;
    }

    @Override
    public void close() throws IOException {
        DeviceUtil.closeQuietly(body.stream);
        if (connection != null) {
            connection.disconnect();
        }
    }
}
