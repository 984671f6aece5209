package app.glide.transform;

/**
 * Fields are copied into lr, position and init payloads under short keys such as pos, crid and
 * ecid.
 */
@SuppressWarnings("unused")
public class AdPosition {

    public int ecType;
    public Object ecPrices;
    public int mediaPlacementId;
    public int creativeId;
    public int channelPlacementId;
    public String source;
    public int adPositionId;
    public int adType;
    public int ecId;
    public String extraI;
    public String extraH;
    public String ecUrl;
    public String key;
    public Object creativePrices;
    public String sourceName;


    /**
     * Equality and the hash use only adPositionId, so positions with the same id are equal
     * whatever their other fields hold.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || AdPosition.class != obj.getClass()) {
            return false;
        }
        AdPosition other = (AdPosition) obj;
        return other.adPositionId == adPositionId;
    }

    @Override
    public int hashCode() {
        return adPositionId;
    }
}
