/*
 * Strategy for adding window flags to an Activity.
 */
package app.window;

import android.app.Activity;

public interface WindowFlagHandler {
    void apply(Activity activity);
}
