/*
 * Global-layout listener tied to one NewTaskItemView that calls its applyBackground on every
 * layout pass of the view tree it is registered with.
 */
package app.earn.task;

import android.view.ViewTreeObserver;

import org.melrador.downloader.activity.yowin.root.pages.earn.NewTaskItemView;

public class NewTaskItemLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public final NewTaskItemView newTaskItemView;

	public NewTaskItemLayoutListener(NewTaskItemView newTaskItemView) {
		super();
		this.newTaskItemView = newTaskItemView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {
		newTaskItemView.applyBackground();
	}

}
