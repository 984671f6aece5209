/*
 * Supplies ViewPager pages as full-size ImageViews that cycle through the drawables in BANNERS.
 * The pager shows as many pages as count says, and positions wrap around, so count can be larger
 * than the number of drawables. Each page passes its clicks to a BannerClickListener built from
 * listener, which is cast to BannerView. For that reason listener has to be a BannerView when
 * pages are created.
 */
package app.banner;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import app.earn.task.BannerClickListener;

import org.melrador.downloader.activity.yowin.root.pages.earn.BannerView;
import org.melrador.yowin.R;

public class BannerPagerAdapter extends PagerAdapter {
    public static final int[] BANNERS = {R.drawable.yw_banner_0, R.drawable.yw_banner_1};
    /**
     * Starts at 0, so the pager is empty until count is set. For example, a count of 4 shows
     * banners 0, 1, 0, 1.
     */
    public int count = 0;
    public Listener listener;

    public interface Listener {
        String buildJumpUrl(String url);
    }

    @Override
    public int getCount() {
        return count;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key, so matching is by
        // identity.
        return view == object;
    }

    /**
     * Page position p shows banner p % BANNERS.length and carries that index as its tag, which
     * BannerClickListener reads.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        int index = position % BANNERS.length;
        ImageView page = new ImageView(container.getContext());
        page.setScaleType(ImageView.ScaleType.FIT_XY);
        page.setImageResource(BANNERS[index]);
        page.setTag(index);
        page.setOnClickListener(new BannerClickListener((BannerView) listener));
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
