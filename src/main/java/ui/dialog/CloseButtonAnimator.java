/*
 * A Runnable that shows or hides a CloseDialog's close button when it runs, so a caller can
 * schedule the change instead of making it at once.
 */
package ui.dialog;

import android.animation.ObjectAnimator;
import android.view.View;

public class CloseButtonAnimator implements Runnable {

    public final CloseDialog dialog;
    public final int visibility;

    public CloseButtonAnimator(CloseDialog dialog, int visibility) {
        this.dialog = dialog;
        this.visibility = visibility;
    }

    @Override
    public void run() {
        // Any value other than VISIBLE, including INVISIBLE, hides the button with GONE, which
        // also takes it out of the layout.
        if (visibility == View.VISIBLE) {
            final View closeButton = dialog.closeButton;
            // If the dialog has no button, nothing happens.
            if (closeButton != null) {
                closeButton.setVisibility(View.VISIBLE);
                // The button is made visible first and then faded from transparent to opaque over
                // 500 ms, so it appears gradually.
                final ObjectAnimator alpha = ObjectAnimator.ofFloat(dialog.closeButton, "alpha", 0f, 1f);
                alpha.setDuration(500);
                alpha.start();
            }
        } else {
            final View closeButton = dialog.closeButton;
            if (closeButton != null) {
                closeButton.setVisibility(View.GONE);
            }
        }
    }
}
