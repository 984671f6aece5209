/*
 * A handler that deliberately applies no flags, so the selected device gets no window changes.
 */
package app.window.vendor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

import app.window.WindowFlagHandler;

@TargetApi(Build.VERSION_CODES.O)
public class NoOpWindowFlags implements WindowFlagHandler {
    @Override
    @Deprecated
    public void apply(Activity activity) {
        // do nothing
    }
}
