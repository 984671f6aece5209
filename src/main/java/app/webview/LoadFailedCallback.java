package app.webview;

/**
 * Runs after WebViewManager.onFailure has reported a failed loadWv whose url was empty: tells the
 * calling page that the command failed.
 */
public class LoadFailedCallback implements Runnable {
    public final WebViewController controller;

    public LoadFailedCallback(WebViewController controller) {
        this.controller = controller;
    }

    @Override
    public void run() {
        controller.sendFailure("loadWv", null);
    }
}
