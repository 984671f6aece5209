/*
 * Adds extra window flags through a Window method looked up by reflection, and reports any failure
 * instead of throwing.
 */
package app.window.vendor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.Window;

import java.lang.reflect.Method;

import app.util2.CallerInfo;
import app.window.WindowFlagHandler;
import app.util.DeviceUtil;

@TargetApi(Build.VERSION_CODES.O)
public class XiaomiWindowFlags implements WindowFlagHandler {
    @Override
    public void apply(Activity activity) {
        final int flags = 0x700;

        try {
            // getMethod finds only public methods. If the method is absent or the call fails, the
            // exception is caught and reported, and the Activity is left unchanged.
            Method m = Window.class.getMethod("addExtraFlags", int.class);
            m.invoke(activity.getWindow(), flags);
        } catch (Exception ex) {
            DeviceUtil.reportErrorEvent(null, ex.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }
}
