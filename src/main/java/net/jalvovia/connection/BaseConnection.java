/*
 * Hides the scheme-specific connection behind one type, so Request.send opens it, reads its status
 * and takes its error stream through a single code path.
 */
package net.jalvovia.connection;

import com.talrinix.sdk.utils.request.network.Request;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * Opens one connection for a Request; HttpConnection and HttpsConnection do it per scheme.
 */
public abstract class BaseConnection {
    public abstract URLConnection openConnection(Request request) throws IOException;

    public abstract void disconnect() throws IOException;

    public abstract InputStream getErrorStream();

    public abstract int getResponseCode() throws IOException;

    public boolean requiresBody(Request.Method method) {
        // Only POST, PUT and PATCH carry a body. For GET, DELETE and HEAD this returns false, and
        // send writes nothing.
        return method == Request.Method.POST || method == Request.Method.PUT || method == Request.Method.PATCH;
    }
}
