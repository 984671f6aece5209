/*
 * Runnable that runs a blocking sleep loop to advance a BannerView's pager one page at a time. It
 * polls the view's autoScrolling and dragging flags every 300 ms, counts idle ticks, and hands the
 * page change to the main thread. It returns only once it sees autoScrolling false.
 */
package app.earn.task;

import app.common.AndroidUtil;

import org.melrador.downloader.activity.yowin.root.pages.earn.BannerView;

public class BannerAutoScroller implements Runnable {

	public final BannerView bannerView;

	public BannerAutoScroller(BannerView bannerView) {
		super();
		this.bannerView = bannerView;
	}

	@Override
	public void run() {
		outer:
		while (true) {
			// Advance the banner after 10 ticks of 300 ms without dragging
			long i = 0;
			while (bannerView.autoScrolling) {
				try {
					// An interrupt is only printed and the loop goes on, so only clearing
					// autoScrolling ends it.
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// A dragging tick pauses the count without resetting it: 4 idle ticks, then a
				// drag, then 6 more idle ticks still reach 10.
				if (bannerView.dragging) {
					continue;
				}
				i += 1;
				if (i >= 10) {
					AndroidUtil.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							// Both flags are checked again on the main thread, because a drag may
							// start or auto-scroll may stop between posting and running.
							if (!bannerView.dragging && bannerView.autoScrolling) {
								bannerView.pager.setCurrentItem(bannerView.currentPosition + 1, true);
							}
						}
					});
					// Restarting the outer loop resets i to 0, so each later advance needs another
					// 10 idle ticks, about 3 s.
					continue outer;
				}
			}
			return;
		}
	}

}
