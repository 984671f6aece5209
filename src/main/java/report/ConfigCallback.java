/*
 * Receives the outcome of a position-config request: a failure message or the parsed
 * ConfigResponse.
 */
package report;

import app.glide.transform.ConfigResponse;

public interface ConfigCallback {
    void onConfigFailed(String message);

    void applyConfig(ConfigResponse config);
}
