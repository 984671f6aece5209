/*
 * Turns the downloader's lifecycle callbacks (begin, progress, completion, interruption) into
 * notification updates, progress pushes to MainActivity and tracking events. All notification work
 * goes through the notification manager and builder held by the MelradorService, and is skipped
 * when either is null. Every update uses notification id 100, so each one replaces the same entry.
 * The channel is the low one during the download and switches to the high one at completion.
 * Completion and interruption both report a "download_end" event built from the same four Config
 * values, flagged true or false.
 */
package app.download.service;

import android.util.Log;

import app.download.task.DownloadListener;
import app.report.Tracker;
import app.midano.AppUtils;

import app.util.DeviceUtil;

import org.json.JSONException;
import org.json.JSONObject;
import org.melrador.downloader.activity.MainActivity;
import org.melrador.downloader.conf.Config;
import org.melrador.downloader.internal.MelradorService;
import org.melrador.downloader.internal.download.Downloader;
import org.melrador.yowin.R;

public class DownloadEventHandler implements DownloadListener{
    public final MelradorService service;
    /**
     * Keeps the service so each callback can reach its shared notification objects and its
     * onDownloadComplete hook.
     */
    public DownloadEventHandler(MelradorService service) {this.service = service;}

    @Override
    public void onProgress(Downloader task, int downloadTotal, int total, int percent) {
        Log.i("test", "db=" + downloadTotal + ", tb=" + total + ", pt=" + percent);
        // Both objects are needed to rebuild and post the notification; without them only the
        // MainActivity update runs.
        if (service.notificationManager != null && service.notificationBuilder != null) {
            service.notificationBuilder.setChannelId("notification_channel_id_low");    // 添加通道
            service.notificationBuilder.setProgress(100, percent, false);            // 设置进度条，确定的进度条
            // The builder is rebuilt on each call, so the same id 100 entry shows the latest
            // percent.
            service.notificationManager.notify(100, service.notificationBuilder.build());
        }
        MainActivity.notifyDownloader(percent);

    }

    @Override
    public void onComplete(Downloader task) {


        try {
            Boolean completed = true;
            // The order of these values is the order buildEvent receives them; onInterrupted sends
            // the same array, so both "download_end" events carry matching fields.
            String[] params = {Config.INSTANCE.getDownloadUrl(), Config.INSTANCE.getTargetPackageName(), Config.INSTANCE.getPackageMd5(), Config.INSTANCE.getTargetMainActivity()};
            JSONObject event = AppUtils.buildEvent("download_end", completed, params);
            DeviceUtil.reportEvent(null, event);
        } catch (JSONException e) {
            Tracker.reportError(e.toString());
        }

        if (service.notificationManager != null && service.notificationBuilder != null) {
            service.notificationBuilder.setChannelId("notification_channel_id_high");    // 添加通道
            // At completion the text switches to the install string and the bar is forced to full,
            // whatever the last polled percent was.
            service.notificationBuilder.setContentText(service.getResources().getText(R.string.ui_install));
            service.notificationBuilder.setProgress(100, 100, false);            // 设置进度条，确定的进度条
            service.notificationManager.notify(100, service.notificationBuilder.build());

        }
        MainActivity.notifyDownloader(100);
        // The service is handed the finished task only after the notification and MainActivity
        // show 100.
        service.onDownloadComplete(task);
    }

    @Override
    public void onBegin(Downloader task) {
        Tracker.reportJson("download_start");
        MainActivity.notifyDownloader(0);
        if (service.notificationManager != null && service.notificationBuilder != null) {
            service.notificationBuilder.setChannelId("notification_channel_id_low");     // 添加通道
            service.notificationBuilder.setProgress(100, 0, false);                     // 设置进度条，确定的进度条
            service.notificationManager.notify(100, service.notificationBuilder.build()); // 更新通知栏
        }
        Log.i(MelradorService.TAG, "download begin");
    }

    @Override
    public void onInterrupted(Downloader task) {
        // false marks this "download_end" event as an interrupted download, unlike the true sent
        // from onComplete.
        Boolean completed= false;
        String[] params = {Config.INSTANCE.getDownloadUrl(), Config.INSTANCE.getTargetPackageName(), Config.INSTANCE.getPackageMd5(), Config.INSTANCE.getTargetMainActivity()};
        JSONObject event = null;
        try {
            event = AppUtils.buildEvent("download_end", completed, params);
            DeviceUtil.reportEvent(null, event);
        } catch (JSONException e) {
            Tracker.reportError(e.toString());
        }
    }
}
