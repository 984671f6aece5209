package app.earn.task;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.melrador.downloader.activity.yowin.root.pages.earn.BannerView;

/**
 * Keeps no reference to the BannerView and leaves every page as it is.
 */
public class BannerPageTransformer implements ViewPager.PageTransformer {

	public BannerPageTransformer(BannerView bannerView) {
	}

	@Override
	public void transformPage(View page, float position) {
	}

}
