/*
 * Holds baseUrl, which ReportHelper.reportToken needs to build its post URL.
 */
package app.glide.transform;

@SuppressWarnings("unused")
public class ConfigAppInfo {
    public String baseUrl;
    public String appId;
}
