/*
 * buildInitEventJson copies these into its "im" object as appid, appkey and url.
 */
package app.glide.transform;

@SuppressWarnings("unused")
public class ImConfig {
    public String appId;
    public String appKey;
    public String url;
}
