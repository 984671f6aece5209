/*
 * Starts the IronSource SDK for the offerwall ad unit only. It first checks that it was handed an
 * Activity and that the IronSource class is on the classpath. Either failed check is reported as
 * an error event and ends the call.
 */
package app.talrinix.ad.mediation;

import android.app.Activity;
import android.content.Context;

import app.net.StringUtil;
import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.util2.Logger;

import com.ironsource.mediationsdk.IronSource;

public class IronSourceInitializer {
    public static final String tag = "c";

    public static void init(Context context, String appId) {
        if (!(context instanceof Activity)) {
            DeviceUtil.reportErrorEvent(null, "init failed, context is not activity", CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            return;
        }
        // Probing by name lets a missing library end in a logged report instead of a class loading
        // error at the init call.
        try {
            Class.forName("com.ironsource.mediationsdk.IronSource");
        } catch (ClassNotFoundException err) {
            String message = StringUtil.startBuilder("init failed, exception: ").append(err.toString()).toString();
            Logger.logErrorTag(tag, message);
            DeviceUtil.reportErrorEvent(null, message, CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
            return;
        }
        IronSource.init((Activity) context, appId, new IronSource.AD_UNIT[]{IronSource.AD_UNIT.OFFERWALL});
    }
}
