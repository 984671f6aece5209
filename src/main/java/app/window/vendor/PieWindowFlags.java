package app.window.vendor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import app.window.WindowFlagHandler;

/**
 * API 28 and later: the window lays out into the display cutout on the short edges.
 */
@TargetApi(Build.VERSION_CODES.P)
public class PieWindowFlags implements WindowFlagHandler {
    @Override
    public void apply(Activity activity) {
        WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
        attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        activity.getWindow().setAttributes(attributes);
    }
}
