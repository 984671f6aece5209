package app.webview;

/**
 * Runs after WebViewManager.onFailure has reported a failed closeWv (no view under wvId): tells the
 * calling page that the command failed.
 */
public class CloseFailedCallback implements Runnable {
    public final WebViewController controller;
    public final int wvId;

    public CloseFailedCallback(WebViewController controller, int wvId) {
        this.controller = controller;
        this.wvId = wvId;
    }

    @Override
    public void run() {
        controller.sendFailure("closeWv", wvId);
    }
}
