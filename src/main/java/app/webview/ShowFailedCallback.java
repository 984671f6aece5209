package app.webview;

/**
 * Runs after WebViewManager.onFailure has reported a failed showWv (an empty url, or no view to
 * show): tells the calling page that the command failed.
 */
public class ShowFailedCallback implements Runnable {
    public final WebViewController controller;

    public ShowFailedCallback(WebViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.sendFailure("showWv", null);
    }
}
