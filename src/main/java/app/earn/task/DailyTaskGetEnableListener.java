/*
 * Global-layout listener that, on each layout pass, enables or disables a DailyTaskView's get
 * control from its task's state and skips while no task is set.
 */
package app.earn.task;

import android.view.ViewTreeObserver;

import org.melrador.downloader.activity.yowin.root.pages.earn.DailyTaskView;

public class DailyTaskGetEnableListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public final DailyTaskView dailyTaskView;

	public DailyTaskGetEnableListener(DailyTaskView dailyTaskView) {
		super();
		this.dailyTaskView = dailyTaskView;
	}

	@Override
	public void onGlobalLayout() {
		if (dailyTaskView.task == null) {
			return;
		}

		// Any state other than exactly "completed" enables it; a null state throws here.
		boolean enable = !dailyTaskView.task.state.equals("completed");
		DailyTaskView.applyGetEnable(dailyTaskView, enable);
	}

}
