/*
 * Receives the Play install referrer once the client connects and looks in it for a utm_medium
 * parameter. It stores 1 under the organic config key if that parameter's value is exactly
 * organic, and 0 otherwise. Any exception while reading is reported as an error event instead of
 * being thrown.
 */
package app.util2;

import android.text.TextUtils;

import app.cache.disk.ConfigHolder;
import app.util.DeviceUtil;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public final class InstallReferrerListener implements InstallReferrerStateListener {
    public final InstallReferrerClient client;

    public InstallReferrerListener(InstallReferrerClient client) {
        this.client = client;
    }

    @Override
    public void onInstallReferrerSetupFinished(int responseCode) {
        try {
            // The referrer is read only when setup succeeded and the client reports ready; other
            // response codes leave the config unchanged.
            if (responseCode == InstallReferrerClient.InstallReferrerResponse.OK && client.isReady()) {
                ReferrerDetails response = client.getInstallReferrer();
                String referrer = response.getInstallReferrer();
                Logger.logDebug(referrer);
                if (!TextUtils.isEmpty(referrer)) {
                    String[] params = referrer.split("&");
                    if (params.length > 0) {
                        for (String param : params) {
                            // contains matches the key anywhere in the pair, and every match is
                            // processed, so a later match overwrites an earlier one.
                            if (param.contains("utm_medium")) {
                                String[] keyValue = param.split("=");
                                // A pair without '=', or with nothing after it such as
                                // "utm_medium=", is skipped.
                                if (keyValue.length > 1) {
                                    String value = keyValue[1];
                                    // For example, "utm_source=x&utm_medium=organic" stores 1,
                                    // while "utm_medium=cpc" stores 0.
                                    ConfigHolder.ConfigManagerHolder.instance.put("organic", "organic".equals(value) ? 1 : 0);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(null, e.toString(), CallerInfo.getCallerFile(), CallerInfo.getCallerMethod());
        }
    }

    @Override
    public void onInstallReferrerServiceDisconnected() { }
}
