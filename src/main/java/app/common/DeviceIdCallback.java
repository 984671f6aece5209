/*
 * Wraps an IdCallback and resolves a device id through fallbacks. A non-empty advertising id is
 * stored under "device-id" and "AdvertisingId" and passed on. If it is empty, an OAID that
 * OaidHelper already holds is passed on without being stored. Failing that, a new OAID is
 * requested; it is stored under "device-id" if non-empty, and otherwise an empty string is
 * delivered.
 */
package app.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.util2.OaidHelper;
import app.cache.disk.ConfigHolder;
import c.b.a.p.service.IdCallback;

public class DeviceIdCallback implements IdCallback {
    public final IdCallback listener;
    public final Context context;

    public DeviceIdCallback(IdCallback listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onResult(String deviceId) {
        if (!TextUtils.isEmpty(deviceId)) {
            ConfigHolder.ConfigManagerHolder.instance.put("device-id", deviceId);
            ConfigHolder.ConfigManagerHolder.instance.put("AdvertisingId", deviceId);

            // listener may be null. The id is still stored in ConfigHolder in that case.
            if(listener != null) {
                listener.onResult(deviceId);
            }
        } else if (!TextUtils.isEmpty(OaidHelper.oaid)) {
            // An OAID obtained earlier stands in for the empty advertising id.
            if(listener != null) {
                listener.onResult(OaidHelper.oaid);
            }
        } else {
            // The result arrives through OaidHelper's callback, not before onResult returns.
            OaidHelper.requestOaid(context, new OaidHelper.OaidCallback() {
                @Override
                public void onOaidResult(String oaid) {
                    if (!TextUtils.isEmpty(oaid)) {
                                    ConfigHolder.ConfigManagerHolder.instance.put("device-id", oaid);

                        if(listener != null){
                            listener.onResult(oaid);
                        }

                    } else {
                        Log.d("AcmeLog", "can't get oaid, so return empty string");

                        if(listener != null){
                            // The wrapped listener gets a call even when no id was found, so code
                            // waiting on it is not left waiting.
                            listener.onResult("");
                        }
                    }
                }
            });
        }
    }
}
