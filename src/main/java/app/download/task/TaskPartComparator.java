/*
 * Sorts SegmentedDownloadJob.PartWorker objects by ascending partId using subtraction; for
 * example, ids 2 and 5 give -3, so part 2 comes first.
 */
package app.download.task;

import java.util.Comparator;

public class TaskPartComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        SegmentedDownloadJob.PartWorker part1 = (SegmentedDownloadJob.PartWorker) o1;
        SegmentedDownloadJob.PartWorker part2 = (SegmentedDownloadJob.PartWorker) o2;
        return part1.partId-part2.partId;
    }

    public TaskPartComparator(SegmentedDownloadJob job) {}
}
