/*
 * Sends WebView navigations that use non-web URI schemes out to other apps.
 * shouldOverrideUrlLoading parses the URL and hands it to resolveIntent. resolveIntent leaves web
 * and in-page schemes alone. For other schemes it first tries a plain view intent, and if no app
 * handles that, it parses the URI as an intent URI and starts the result. A non-null response
 * means an activity was started and the WebView load is cancelled; null leaves the load to the
 * default client.
 */
package app.torronor;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.util.DeviceUtil;
import app.util2.CallerInfo;
import app.util2.Logger;

import java.lang.ref.WeakReference;

public class IntentWebViewClient extends WebViewClient {

    /**
     * Held weakly so the client does not keep the context alive; once it is collected, get()
     * returns null, the calls below throw, and the catch turns that into a null result.
     */
    public WeakReference<Context> contextRef;

    /**
     * Returns a placeholder text response when an activity was launched, and null when the scheme
     * belongs to the WebView or any step fails.
     */
    public final WebResourceResponse resolveIntent(Uri uri) {
        String uriScheme = uri.getScheme();
        if (null == uriScheme) {
            return null;
        }
        // Lower-cased so that mixed-case schemes such as "HTTPS" or "Market" still match the
        // lowercase literals below.
        uriScheme = uriScheme.toLowerCase();
        if (uriScheme.equals("about")
                || uriScheme.equals("file")
                || uriScheme.equals("blob")
                || uriScheme.equals("data")
                || uriScheme.equals("javascript")
                || uriScheme.equals("chrome")
                || uriScheme.equals("http")
                || uriScheme.equals("https")) {
            return null;
        }

        try {
            Context context = contextRef.get();
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            PackageManager pm = context.getPackageManager();
            ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            boolean canHandle = false;
            if (resolveInfo != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                if (null != packageName) {
                    // A resolution to the "android" package means the system resolver would be
                    // shown, so it does not count as a real handler and the intent-URI path is
                    // tried instead.
                    canHandle = !packageName.equals("android");
                }
            }
            if (canHandle) {
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
                return new WebResourceResponse("text/plain", null, null);
            }

            // Fallback path: the whole URI string is parsed as an intent URI, which can carry its
            // own action, data, package and extras.
            intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            // The explicit component and selector taken from the parsed URI are cleared, so only
            // the browsable category, package and data choose the target activity.
            intent.setComponent(null);
            intent.setSelector(null);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (uriScheme.equals("market")) {
                intent.setPackage("com.android.vending");
            }
            contextRef.get().startActivity(intent);
            return new WebResourceResponse("text/plain", null, null);
        } catch (Exception e) {
            Logger.logErrorException("processIntentAndApk exception", e);
            DeviceUtil.reportErrorEvent(null,e.toString(), CallerInfo.getCallerFile(),CallerInfo.getCallerMethod());
            return null;
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        WebResourceResponse webResourceResponse = null;
        try {
            Uri uri = Uri.parse(url);
            webResourceResponse = resolveIntent(uri);
        } catch (Exception e) {
            Logger.logErrorException("processIntentAndApk exception", e);
            DeviceUtil.reportErrorEvent(null,e.toString(), CallerInfo.getCallerFile(),CallerInfo.getCallerMethod());
        }

        // Returning true tells the WebView the navigation has been handled and must not be loaded.
        if (webResourceResponse != null) {
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    public IntentWebViewClient(Context context) {
        this.contextRef = new WeakReference<>(context);
    }
}
