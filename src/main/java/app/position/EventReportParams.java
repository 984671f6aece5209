/*
 * Holds the parameters of an endcard download event: the url under "url" and the endcard's
 * minWidth, as a decimal string, under "remarks".
 */
package app.position;

import java.util.HashMap;

public class EventReportParams extends HashMap<String, Object> {
    public final String url;
    public final int endcardId;

    public EventReportParams(PositionCacheManager handler, String url, int endcardId) {
        this.url = url;
        this.endcardId = endcardId;
        put("url", url);
        put("remarks", String.format("%d", endcardId));
    }
}
