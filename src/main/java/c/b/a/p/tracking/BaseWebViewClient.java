package c.b.a.p.tracking;

import android.content.Context;
import android.webkit.WebViewClient;

/**
 * Base of the clients that drive a hidden tracker WebView. It keeps the context and the track's
 * target (the package for a Play track, the jump URL for a landing-page track), and leaves every
 * callback to the plain WebViewClient, so market links are not handed to Android a second time
 * (IntentWebViewClient would do that).
 */
public class BaseWebViewClient extends WebViewClient {
    public final Context context;
    public final String target;

    public BaseWebViewClient(Context context, String target) {
        this.context = context;
        this.target = target;
    }
}
