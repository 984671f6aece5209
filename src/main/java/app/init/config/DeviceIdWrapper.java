/*
 * Picks the device id by preference: a non-empty advertising id, else an OAID already held by
 * OaidHelper. Failing both, it starts an OAID request whose result reaches the same receiver
 * through DeviceIdForwarder.
 */
package app.init.config;

import android.content.Context;
import android.text.TextUtils;

import app.util2.AppContext;
import app.util2.OaidHelper;
import c.b.a.p.service.IdCallback;

public class DeviceIdWrapper implements IdCallback {

    public DeviceIdWrapper(DeviceIdReceiver receiver1) {
        this.receiver = receiver1;
    }


    public DeviceIdReceiver receiver;
    
	@Override
    public void onResult(String advertisingId) {
		
        if (!TextUtils.isEmpty(advertisingId)) {
            if (receiver != null) {
                receiver.onDeviceId(advertisingId);
            }
            return;
        }

        String oaid = OaidHelper.oaid;
        if (!TextUtils.isEmpty(oaid)) {
            if (receiver != null) {
                receiver.onDeviceId(oaid);
            }
            return;
        }

        // On this last path the receiver is not called here; it is handed to the forwarder
        // instead.
        Context context = AppContext.getApplication();
        OaidHelper.requestOaid(context, new DeviceIdForwarder(receiver));
    }
}
