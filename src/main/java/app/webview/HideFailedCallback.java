package app.webview;

/**
 * Runs after WebViewManager.onFailure has reported a failed hideWv (no view under wvId): tells the
 * calling page that the command failed.
 */
public class HideFailedCallback implements Runnable {
    public final WebViewController controller;
    public final int wvId;

    public HideFailedCallback(WebViewController controller, int wvId) {
        this.controller = controller;
        this.wvId = wvId;
    }

    @Override
    public void run() {
        controller.sendFailure("hideWv", wvId);
    }
}
