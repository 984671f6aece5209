/*
 * Adapts OaidHelper's OAID callback to a DeviceIdReceiver, passing the value on unchanged and
 * doing nothing when no receiver is set.
 */
package app.init.config;

import app.util2.OaidHelper;

public class DeviceIdForwarder implements OaidHelper.OaidCallback {
    public DeviceIdForwarder(DeviceIdReceiver receiver1) {
        receiver = receiver1;
    }

    public DeviceIdReceiver receiver;

    @Override
    public void onOaidResult(String oaid) {
        if (receiver != null) {
            receiver.onDeviceId(oaid);
        }
    }
}
