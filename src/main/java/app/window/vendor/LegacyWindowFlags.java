package app.window.vendor;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.view.WindowManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.window.WindowFlagHandler;

/**
 * Huawei and vivo on API 26-27: the vendor's notch flag, set by reflection where the vendor has
 * one (Huawei's LayoutParamsEx); elsewhere the window is left unchanged.
 */
@TargetApi(Build.VERSION_CODES.O)
public class LegacyWindowFlags implements WindowFlagHandler {
    @Override
    public void apply(Activity activity) {
        try {
            WindowManager.LayoutParams attributes = activity.getWindow().getAttributes();
            Class<?> paramsEx = Class.forName("com.huawei.android.view.LayoutParamsEx");
            Constructor<?> constructor = paramsEx.getConstructor(WindowManager.LayoutParams.class);
            Method addHwFlags = paramsEx.getMethod("addHwFlags", int.class);
            addHwFlags.invoke(constructor.newInstance(attributes), 0x10000);
        } catch (Exception ex) {
            DeviceUtil.reportErrorEvent(null, ex.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }
}
