package app.endcard;

/**
 * Forwards a download result to the listener. The EndCardManager argument is not stored.
 */
public class ResultCallback implements EndCardDownloadTask.DownloadCallback {
    public final ResultCallback2 callback;

    public ResultCallback(EndCardManager endCardManager, ResultCallback2 listener) {
        this.callback = listener;
    }

    @Override
    public void onFinished(boolean success) {
        // Reports the outcome if a listener is set. The code argument is always 1.
        ResultCallback2 callback = this.callback;
        if (callback != null) {
            callback.onResult(success, 1);
        }
    }
}
