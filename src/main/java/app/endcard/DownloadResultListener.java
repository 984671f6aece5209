/*
 * Callback that receives an overall download outcome flag plus an integer status code.
 */
package app.endcard;

public interface DownloadResultListener {

    void onResult(boolean result, int statusCode);
}
