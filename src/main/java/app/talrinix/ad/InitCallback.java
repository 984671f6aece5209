/*
 * Receives the three outcomes of SDK configuration and initialization.
 */
package app.talrinix.ad;

public interface InitCallback {
    void onFailed(String message);

    void onConfigSuccess(int count);

    void onSuccess();
}
