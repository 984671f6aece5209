package app.webview;

import com.talrinix.sdk.cwv.CustomActivity;

/**
 * Posted to the UI thread for hideWv: hides CustomActivity's window once no web view in it is
 * visible.
 */
public class HideActivityTask implements Runnable {
    public final CustomActivity activity;

    public HideActivityTask(CustomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.hideWhenNoVisibleViews();
    }
}
