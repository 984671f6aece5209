/*
 * Background loop that watches a SegmentedDownloadJob's status and, until it becomes "COMPLETE" or
 * "INTR", sums its parts' byte counters into a percentage. It reports the result through the job's
 * own onProgress about every 196 ms.
 */
package app.download.task;

public class ProgressPoller implements Runnable{
    public final SegmentedDownloadJob task;

    public ProgressPoller(SegmentedDownloadJob task) {
        this.task = task;
    }

    @Override
    public void run() {
        while (true) {
            try {
                // The status is checked at the start of each pass, so the loop ends within one
                // sleep after the job finishes or is interrupted.
                if("COMPLETE".equals(task.status) ) {
                    return;
                }
                if("INTR".equals(task.status)) {
                    return;
                }

                int downloadedAll = 0;
                for (int i = 0; i < task.parts.size(); i++) {
                    SegmentedDownloadJob.PartWorker part = task.parts.get(i);
                    // Each part counts both downloaded and writtenBytes.
                    downloadedAll += part.downloaded.get() + part.writtenBytes.get();
                }
                // Clamping keeps the reported bytes, and so the percent, from going past the
                // total.
                if(task.totalLength < downloadedAll)
                    downloadedAll = task.totalLength;

                // For example, 512 of 2048 bytes gives 0.25 × 100 = 25.
                int progress = (int) ((float) downloadedAll / task.totalLength * 100);
                task.onProgress(task, downloadedAll, task.totalLength, progress);
                Thread.sleep(196);

            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
    }
}
