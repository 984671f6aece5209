/*
 * Finds the first entry with the given offer id and drops it; nothing happens when none matches.
 */
package app.midano;

import org.melrador.downloader.activity.yowin.network.TaskDetailMonitor;

/**
 * Stops watching one offer: its entry is dropped, which also ends AddMonitorTask's polling.
 */
public class RemoveMonitorTask implements Runnable {
    public final TaskDetailMonitor monitor;
    public final String offerId;

    public RemoveMonitorTask(TaskDetailMonitor monitor, String offerId) {
        this.monitor = monitor;
        this.offerId = offerId;
    }

    @Override
    public void run() {
        for (TaskDetailMonitor.TaskEntry entry : monitor.entries) {
            if (entry.campaignId.equals(offerId)) {
                // The status is set before removal so a poll loop still holding the entry stops at
                // its next round; break leaves any later duplicate in place.
                entry.status = TaskDetailMonitor.Status.drop;
                monitor.entries.remove(entry);
                break;
            }
        }
    }
}
