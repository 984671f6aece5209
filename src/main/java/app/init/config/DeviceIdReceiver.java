/*
 * Sink for a resolved device id; the receiver in SdkInitializer also treats an empty value as a
 * failed lookup.
 */
package app.init.config;

public interface DeviceIdReceiver {
    void onDeviceId(String deviceId);
}
