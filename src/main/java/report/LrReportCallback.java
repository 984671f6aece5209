/*
 * Listener for "Lr" report requests where the reply does not matter. A transport error is only
 * logged. A non-null response is closed without reading its body, so its resources are released.
 * The constructor argument is ignored.
 */
package report;

import app.util2.Logger;
import app.sdk.ads.util.request.http.HttpResponse;
import app.util.DeviceUtil;

import com.talrinix.sdk.utils.request.network.Request;

public class LrReportCallback implements Request.RequestListener {
    public LrReportCallback(PlaceholderArg arg) {
    }

    @Override // com.talrinix.sdk.utils.request.network.Request.RequestListener
    public void onError(String message) {
        Logger.logError("LrHelper report failed, " + message);
    }

    @Override // com.talrinix.sdk.utils.request.network.Request.RequestListener
    public void onResponse(HttpResponse httpResponse) {
        if (httpResponse != null) {
            DeviceUtil.closeQuietly(httpResponse);
        }
    }
}
