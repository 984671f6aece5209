/*
 * Connects a RewardPopupFragment's close event to its TaskDetailActivity. On close, it calls
 * TaskDetailActivity.completeTask with the activity and the exact fragment instance it was built
 * with.
 */
package app.task.detail.ui;

import app.task.RewardPopupFragment;

import org.melrador.downloader.activity.yowin.root.pages.earn.task.TaskDetailActivity;

public class RewardFragmentBinder implements RewardPopupFragment.RewardPopupListener {
    public final RewardPopupFragment fragment;
    public final TaskDetailActivity activity;

    public RewardFragmentBinder(TaskDetailActivity activity, RewardPopupFragment fragment) {
        this.activity = activity;
        this.fragment = fragment;
    }

    @Override
    public void onClose() {
        TaskDetailActivity.completeTask(activity, fragment);
    }
}
