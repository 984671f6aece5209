/*
 * A map whose single "error" key holds the message, which is also kept in a field.
 */
package app.endcard;

import java.util.HashMap;

public class ErrorResult extends HashMap<String, Object> {
    public final String error;

    public ErrorResult(PositionImpl positionImpl, String error) {
        super();
        this.error = error;
        put("error", error);
    }
}
