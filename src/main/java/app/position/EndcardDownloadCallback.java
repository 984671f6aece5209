/*
 * Handles the end of one endcard download and reports a success or fail event. On success it loads
 * the endcard on the main thread through EcLoadTask, and only when loading completes does it mark
 * readyStates SUCCESS and call onDownloaded. On failure it marks FAIL and calls onDownloaded at
 * once.
 */
package app.position;

import app.torronor.EcLoadTask;
import app.torronor.TorroNorManager;
import app.endcard.EndCardResultForwarder;
import app.endcard.DownloadResultListener;
import app.glide.transform.ConfigPositionInfo;
import app.util.DeviceUtil;
import app.util2.AppContext;
import app.util2.Logger;

import org.json.JSONObject;

public class EndcardDownloadCallback implements DownloadResultListener {
    public final PositionCacheManager handler;
    public final ConfigPositionInfo info;

    public EndcardDownloadCallback(PositionCacheManager handler, ConfigPositionInfo info) {
        this.handler = handler;
        this.info = info;
    }

    @Override
    public void onResult(boolean result, int code) {
        // The event carries the endcard url and its minWidth as remarks. It is sent only when
        // buildEvent returns an object.
        JSONObject event = DeviceUtil.buildEvent(result ? "sdk_ec_download_success" : "sdk_ec_download_fail", new EventReportParams(this.handler, this.info.url, this.info.minWidth));
        if (event != null) {
            DeviceUtil.reportEvent(null, event);
        }
        if (result) {
            TorroNorManager torroNorManager = TorroNorManager.ManagerHolder.instance;
            int ecId = info.minWidth;
            // The manager hears of success only after the endcard has loaded, not when the file
            // download ends.
            TorroNorManager.EcCallback ec = new TorroNorManager.EcCallback(){
                @Override
                public void onComplete() {
                    EndcardDownloadCallback.this.handler.readyStates.put(EndcardDownloadCallback.this.info.minWidth, PositionCacheManager.DownloadState.SUCCESS);
                    EndcardDownloadCallback.this.handler.onDownloaded(null, EndcardDownloadCallback.this.info.minWidth, true);
                }
            };
            DeviceUtil.runOnMainThread(new EcLoadTask(torroNorManager,ecId,AppContext.getApplication(),ec));

        } else {
            this.handler.readyStates.put(this.info.minWidth, PositionCacheManager.DownloadState.FAIL);
            this.handler.onDownloaded(null, this.info.minWidth, false);
        }

        // The load runs later on the main thread, so this log can appear before onComplete.
        Logger.logDebugTag(PositionCacheManager.TAG, String.format("download endcard[%d] end", this.info.minWidth));
    }
}
