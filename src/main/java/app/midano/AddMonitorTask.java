/*
 * Each AddMonitorTask watches one entry: run registers it, then poll and next hand off to each
 * other through ThreadPoolHolder until the entry's status turns drop, with one request in flight
 * at a time. The entry's status field is the only state shared with RemoveMonitorTask, and run
 * must come first so the status is monitor before polling starts.
 */
package app.midano;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.activity.yowin.network.TaskDetailMonitor;

import java.util.concurrent.TimeUnit;

import app.util.DeviceUtil;
import app.util2.ThreadPoolHolder;

/**
 * Starts watching one offer: adds its entry to the monitor, then asks the coins server for the
 * offer every few seconds and hands each answer to TaskDetailMonitor.updateState, until
 * RemoveMonitorTask drops the entry.
 */
public class AddMonitorTask implements Runnable {
    public static final long POLL_SECONDS = 3;
    public final TaskDetailMonitor monitor;
    public final TaskDetailMonitor.TaskEntry entry;

    public AddMonitorTask(TaskDetailMonitor monitor, String offerId, String bundle, String state) {
        this.monitor = monitor;
        this.entry = new TaskDetailMonitor.TaskEntry(offerId, bundle, state);
    }

    @Override
    public void run() {
        entry.status = TaskDetailMonitor.Status.monitor;
        monitor.entries.add(entry);
        poll();
    }

    public void poll() {
        // This is the only way out of the loop: RemoveMonitorTask sets drop, and the next
        // scheduled poll returns here without sending a request.
        if (entry.status == TaskDetailMonitor.Status.drop) {
            return;
        }
        // The new-user bundle polls the new-user channel; every other bundle id, null included,
        // falls to the daily channel.
        String channel = YWDataMng.OWBundle_NewUserTask.equals(entry.bundleId)
                ? YWDataMng.OWChannel_NewUserTask : YWDataMng.OWChannel_DailyTask;
        UserCoinManager.requestOfferDownload(UserCoinManager.getInstance().uid, entry.bundleId, channel, entry.campaignId,
                new UserCoinManager.ResultCallback() {
                    @Override
                    public void onFailure(String errMsg) {
                        next();
                    }

                    @Override
                    public void onSuccess(Object data) {
                        try {
                            JSONArray offers = (JSONArray) data;
                            for (int i = 0; i < offers.length(); i++) {
                                YWDataMng.OWItem item = new Gson().fromJson(offers.getJSONObject(i).toString(), YWDataMng.OWItem.class);
                                // Only offers whose id matches this entry are passed on; the other
                                // offers in the answer are ignored.
                                if (entry.campaignId.equals(item.offerId)) {
                                    monitor.updateState(item.offerId, item.state, TaskDetailMonitor.Status.monitor, item);
                                }
                            }
                        } catch (JSONException | ClassCastException e) {
                            DeviceUtil.reportErrorEvent(null, e.toString(), "AddMonitorTask.java", "poll");
                        }
                        // This is reached after a parse error too, so a bad answer only skips one
                        // round.
                        next();
                    }
                });
    }

    public void next() {
        // Waits 3 seconds after each answer, not from the start of the request.
        ThreadPoolHolder.schedule(new Runnable() {
            @Override
            public void run() {
                poll();
            }
        }, POLL_SECONDS, TimeUnit.SECONDS);
    }
}
