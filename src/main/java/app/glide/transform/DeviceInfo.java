/*
 * buildInitEventJson copies uuid, country and abTest (as "abt") into its device object.
 */
package app.glide.transform;

@SuppressWarnings("unused")
public class DeviceInfo {
    public int abTest;
    public String country;
    public String uuid;
}
