/*
 * Holds one final String; the constructor's boolean parameter is accepted but not stored.
 */
package c.b.a.p.service;

public final class ServiceToken {

    public ServiceToken(String value, boolean limitAdTrackingEnabled) {
        this.value = value;
    }

    public final String value;
}
