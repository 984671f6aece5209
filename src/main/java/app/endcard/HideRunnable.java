/*
 * Hides a displayed position on the main thread: for adType 0 the web view is set to GONE and
 * stays in its layout, otherwise the dialog is dismissed, which runs PositionImpl.onDismiss.
 */
package app.endcard;

import android.view.View;

public class HideRunnable implements Runnable {
    public final PositionImpl positionImpl;

    public HideRunnable(PositionImpl positionImpl) {
        this.positionImpl = positionImpl;
    }

    @Override
    public void run() {
        if (positionImpl.position.adType == 0) {
            positionImpl.webView.setVisibility(View.GONE);
        } else {
            positionImpl.dialog.dismiss();
        }
    }
}
