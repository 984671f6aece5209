/*
 * Global-layout listener tied to one BalanceView that calls its applyBackground on every layout
 * pass reported by the view tree it is registered with, and does nothing else.
 */
package app.earn.task;

import android.view.ViewTreeObserver;

import org.melrador.downloader.activity.yowin.root.pages.earn.BalanceView;

public class BalanceLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

	public final BalanceView balanceView;

	public BalanceLayoutListener(BalanceView balanceView) {
		super();
		this.balanceView = balanceView;
	}

	@SuppressWarnings("deprecation")
	@Override
	public void onGlobalLayout() {
		balanceView.applyBackground();
	}

}
