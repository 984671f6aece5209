/*
 * buildInitEventJson sends placementId as the app "id" of its events.
 */
package app.glide.transform;

@SuppressWarnings("unused")
public class ConfigPlacement {
    public int placementType;
    public int placementId;
}
