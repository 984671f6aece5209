/*
 * Passes a download outcome on to the listener it was built with, always using code 1, and does
 * nothing when that listener is null.
 */
package app.endcard;

public class EndCardResultForwarder implements EndCardDownloadTask.DownloadCallback {
    public final DownloadResultListener callback;

    public EndCardResultForwarder(EndCardManager endCardManager, DownloadResultListener listener) {
        this.callback = listener;
    }

    @Override
    public void onFinished(boolean success) {
        if (callback != null) {
            callback.onResult(success, 1);
        }
    }
}
