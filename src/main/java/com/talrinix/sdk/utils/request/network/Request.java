/*
 * Builds and runs one HTTP request. execute moves the work onto the shared thread pool. There send
 * opens a connection chosen by the url's scheme, writes the body for methods that carry one, and
 * gathers the status, headers and body stream into an HttpResponse. Any failure reaches the
 * listener's onError as a string. With a null listener, both results and failures are dropped.
 */
package com.talrinix.sdk.utils.request.network;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import app.sdk.ads.util.request.http.BytesBody;
import app.sdk.ads.util.request.http.HttpHeaders;
import app.sdk.ads.util.request.http.HttpResponse;
import app.util2.Logger;
import app.util2.ThreadPoolHolder;
import net.jalvovia.connection.BaseConnection;
import net.jalvovia.connection.HttpConnection;
import net.jalvovia.connection.HttpsConnection;

/**
 * One HTTP request of the SDK. execute() sends it on a worker thread and hands the response, or
 * the failure, to the listener there. The listener closes the response.
 */
public class Request {
    public enum Method {
        GET, POST, PUT, DELETE, HEAD, PATCH
    }

    public interface RequestListener {
        void onResponse(HttpResponse response);

        void onError(String message);
    }

    /**
     * GET is the default, and with it any body is left unwritten.
     */
    public Method method = Method.GET;
    public String url;
    public HttpHeaders headers;
    public BytesBody body;
    public int connectTimeout;
    public int readTimeout;
    public boolean instanceFollowRedirects = true;
    /**
     * When set, a request that fails to connect is sent once more.
     */
    public boolean shouldRetry;
    public RequestListener listener;

    public void execute(Context context) {
        ThreadPoolHolder.executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpResponse response;
                try {
                    // Only an IOException leads to the retry. Other exceptions, and an IOException
                    // from the second attempt, fall through to onError.
                    try {
                        response = send();
                    } catch (IOException e) {
                        if (!shouldRetry) {
                            throw e;
                        }
                        Logger.logDebugTag("Request", "retry " + url + ", " + e);
                        // The second attempt calls send again, so it opens a fresh connection.
                        response = send();
                    }
                } catch (Exception e) {
                    if (listener != null) {
                        listener.onError(e.toString());
                    }
                    // Returning here keeps onResponse from running after onError.
                    return;
                }
                if (listener != null) {
                    listener.onResponse(response);
                }
            }
        });
    }

    /**
     * Sends the request on the calling thread. The body stream is the error stream for 4xx and 5xx.
     */
    public HttpResponse send() throws IOException {
        BaseConnection connection = url.startsWith("https:") ? new HttpsConnection() : new HttpConnection();
        HttpURLConnection urlConnection = (HttpURLConnection) connection.openConnection(this);
        if (body != null && connection.requiresBody(method)) {
            OutputStream out = urlConnection.getOutputStream();
            out.write(body.bytes);
            out.close();
        }
        HttpResponse response = new HttpResponse();
        response.connection = connection;
        response.statusCode = connection.getResponseCode();
        for (Map.Entry<String, List<String>> entry : urlConnection.getHeaderFields().entrySet()) {
            // HttpURLConnection files the status line under a null key, so skipping it keeps only
            // named headers.
            if (entry.getKey() != null) {
                response.headers.values.put(entry.getKey(), entry.getValue());
            }
        }
        // getInputStream throws for a status of 400 or more. A 404 therefore takes the error
        // stream, and its body still reaches the listener.
        response.body.stream = response.statusCode >= 400 ? connection.getErrorStream() : urlConnection.getInputStream();
        return response;
    }
}
