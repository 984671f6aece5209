package report;

/**
 * Marker interface; PositionConfigRequestCallback casts it to ConfigResponseHandler, so any other
 * implementation throws ClassCastException.
 */
public interface ConfigCallback {
}
