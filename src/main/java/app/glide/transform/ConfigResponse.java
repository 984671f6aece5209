/*
 * Parsed position configuration, read back from ConfigHolder under "Config"; RequestBuilder and
 * ReportHelper read its appInfo, device, imConfig and placement parts when building requests.
 */
package app.glide.transform;

import java.util.List;

@SuppressWarnings("unused")
public class ConfigResponse {
    public ConfigAppInfo appInfo;
    public DeviceInfo device;
    public ImConfig imConfig;
    public ConfigPlacement placement;
    public List<Integer> positionIds;
    public List<Integer> allowedIds;
    public List<ConfigPositionInfo> positionInfos;
    public Object ecData;
    public List<AdPosition> adPositions;
    public int version;
}
