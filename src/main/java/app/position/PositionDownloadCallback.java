/*
 * Receives the result of one position download and reports it to the manager with the position's
 * extraH. On success it calls syncSameCrid with the round's download list. On failure it marks the
 * id FAIL and calls onDownloaded with the position's ecId.
 */
package app.position;

import app.endcard.DownloadResultListener;
import app.glide.transform.AdPosition;
import app.util2.Logger;

import java.util.List;

public class PositionDownloadCallback implements DownloadResultListener {
    public final PositionCacheManager handler;
    public final AdPosition position;
    /**
     * The posDownloadList from applyConfig, which all position callbacks of one round share.
     */
    public final List positions;

    @Override
    public void onResult(boolean result, int code) {
       handler.reportDownloadResult(result, position.adPositionId, position.extraH);
        Logger.logDebugTag(PositionCacheManager.TAG, String.format("download position[%d] %s ##1", this.position.adPositionId, Boolean.toString(result)));
        if (result) {
            handler.syncSameCrid(positions, this.position);
        } else {
            handler.downloadStates.put(this.position.adPositionId, PositionCacheManager.DownloadState.FAIL);
            handler.onDownloaded(this.position, this.position.ecId, false);
        }
        Logger.logDebugTag(PositionCacheManager.TAG, String.format("download position[%d] end", this.position.adPositionId));
    }

    public PositionDownloadCallback(PositionCacheManager handler, AdPosition position, List positions) {
        this.handler = handler;
        this.position = position;
        this.positions = positions;
    }
}
