/*
 * Map carrying one error message, kept both in a field and under the "error" key.
 */
package app.talrinix.ad;

import com.talrinix.sdk.BTActivity;

import java.util.HashMap;

public class ErrorMap extends HashMap<String, Object> {
    public final String errorMessage;

    public ErrorMap(BTActivity activity, String err) {
        super();
        this.errorMessage = err;
        put("error", err);
    }
}
