/*
 * Listener for global layout passes that asks the TaskDetailItemView to refresh its button
 * background on each pass of the tree it is registered on.
 */
package app.task.detail.ui;

import android.view.ViewTreeObserver;

import org.melrador.downloader.activity.yowin.root.pages.earn.task.TaskDetailItemView;

public class ButtonBackgroundLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    public final TaskDetailItemView itemView;

    public ButtonBackgroundLayoutListener(TaskDetailItemView itemView) {
        this.itemView = itemView;
    }

    @Override
    public void onGlobalLayout() {
        itemView.updateButtonBackground();
    }
}
