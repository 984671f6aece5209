/*
 * Shows a position in a new close-button dialog that wraps its existing web view, loading the
 * content first if it is not loaded. This PositionImpl is set as the dialog's show and dismiss
 * listener, the show time is recorded and an impression is reported.
 */
package app.endcard;

import android.content.Context;

import ui.dialog.CloseDialog;
import app.util2.Logger;

public class ShowDialogRunnable implements Runnable {

    public final PositionImpl positionImpl;
    public final Context context;

    public ShowDialogRunnable(PositionImpl positionImpl, Context context) {
        this.positionImpl = positionImpl;
        this.context = context;
    }

    @Override
    public void run() {
        if (!positionImpl.loaded.get()) {
            PositionImpl.loadContent(positionImpl);
            positionImpl.webView.clearHistory();
        }
        // A new dialog is made on every show, while the same web view is reused; ReloadRunnable
        // frees that view after each dismiss.
        positionImpl.dialog = new CloseDialog(context, positionImpl.webView);
        positionImpl.dialog.setOnDismissListener(positionImpl);
        positionImpl.dialog.setOnShowListener(positionImpl);
        positionImpl.dialog.show();
        // Recorded after show() and read in onDismiss to report display time.
        positionImpl.showTime = System.currentTimeMillis();
        Logger.logDebugTag(PositionImpl.TAG, String.format("showDialog event: %s posid: %d ecid: %d", "pos_impr", positionImpl.position.adPositionId, positionImpl.position.ecId));
        positionImpl.bridge.reportShowEvent(positionImpl.position, "pos_impr");
    }
}
