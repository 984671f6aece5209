/*
 * Callback with a single method, onResult, that receives a String result.
 */
package c.b.a.p.service;

public interface IdCallback {

    void onResult(String advertisingId);
}
