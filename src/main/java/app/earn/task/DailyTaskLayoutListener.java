/*
 * Global-layout listener tied to one DailyTaskView that calls its applyBackground on every layout
 * pass of the view tree it is registered with.
 */
package app.earn.task;

import android.view.ViewTreeObserver;

import org.melrador.downloader.activity.yowin.root.pages.earn.DailyTaskView;

public class DailyTaskLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public final DailyTaskView dailyTaskView;

	public DailyTaskLayoutListener(DailyTaskView dailyTaskView) {
		super();
		this.dailyTaskView = dailyTaskView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {
		dailyTaskView.applyBackground();
	}

}
