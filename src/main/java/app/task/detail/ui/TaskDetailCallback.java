/*
 * Handles the result of a UserCoinManager request for the task detail screen. On failure it logs
 * the message and hides the loading container. On success it moves to the main thread, removes the
 * loader, adds a RewardPopupFragment to the activity's frag_container and hooks that fragment's
 * close to task completion.
 */
package app.task.detail.ui;

import android.util.Log;
import android.view.View;

import app.common.AndroidUtil;
import app.task.RewardPopupFragment;
import app.midano.UserCoinManager;

import androidx.fragment.app.FragmentTransaction;

import org.melrador.downloader.activity.yowin.root.pages.earn.task.TaskDetailActivity;
import org.melrador.yowin.R;

public class TaskDetailCallback implements UserCoinManager.ResultCallback {
    public final TaskDetailActivity activity;

    public TaskDetailCallback(TaskDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(String message) {
        Log.d("YowinLog", message);
        this.activity.loadContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onSuccess(Object result) {
        // Fragment transactions and view changes must happen on Android's main thread, so this
        // work is posted there.
        AndroidUtil.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                activity.loadContainer.setVisibility(View.GONE);
                RewardPopupFragment rewardPopupFragment = new RewardPopupFragment();
                // The popup is bound to the activity's current offer item and bundle name before
                // it is added.
                rewardPopupFragment.bindItem(activity.offerItem, activity.bundleName);
                FragmentTransaction trans = activity.getSupportFragmentManager().beginTransaction();
                // The "RewardFrag" tag lets the fragment manager find this popup later.
                trans.add(R.id.frag_container, rewardPopupFragment, "RewardFrag");
                trans.commit();
                // Without this listener, closing the popup would not reach
                // TaskDetailActivity.completeTask.
                rewardPopupFragment.listener = new RewardFragmentBinder(activity, rewardPopupFragment);

            }
        });

    }
}
