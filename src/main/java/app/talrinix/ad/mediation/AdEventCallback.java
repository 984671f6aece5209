/*
 * Receiver for ad event names with their keys, and for availability JSON messages.
 */
package app.talrinix.ad.mediation;

public interface AdEventCallback {
    void onAdEvent(String adEvent, String adKey);

    void onAvailabilityChanged(String content);
}
