package c.b.a.p.tracking;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.util.DeviceUtil;
import app.util2.Logger;

/**
 * Opens a URL outside the app: market links in the Play Store, any other link in the browser the
 * SDK prefers (the one JsBridge's plain openBrowser uses).
 */
public class UrlOpener {

    /**
     * Returns false when no app on the device takes the link.
     */
    public static boolean open(Context context, String url) {
        Uri uri = Uri.parse(url);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if ("market".equals(uri.getScheme())) {
            intent.setPackage("com.android.vending");
        } else {
            intent.setPackage(DeviceUtil.getBrowserPackageName());
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Logger.logErrorTag(GooglePlayTracker.TAG, String.format("open url failed, %s, %s", url, e.getMessage()));
            return false;
        }
    }
}
