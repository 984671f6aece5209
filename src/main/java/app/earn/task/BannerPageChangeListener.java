package app.earn.task;

import androidx.viewpager.widget.ViewPager;

import org.melrador.downloader.activity.yowin.root.pages.earn.BannerView;

/**
 * Keeps no reference to the BannerView and declares no members.
 */
public class BannerPageChangeListener implements ViewPager.h {

	public BannerPageChangeListener(BannerView bannerView) {
	}

}
