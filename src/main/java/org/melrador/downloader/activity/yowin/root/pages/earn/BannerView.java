/*
 * Hosts an endlessly paging banner carousel with one indicator dot per banner, and builds the
 * redirect URL used when a banner is opened. The pager's adapter reports a huge count and calls
 * back into this view, and page selection maps the pager index onto a dot by modulo. Attaching to
 * a window sets autoScrolling and starts a background scroller with this view; detaching clears
 * the flag. Scroll state and position are kept in public fields. Banner data can be supplied
 * before inflation and is turned into dots once the points layout exists.
 */
package org.melrador.downloader.activity.yowin.root.pages.earn;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import app.banner.BannerPagerAdapter;
import app.common.AndroidUtil;
import app.common.DeviceInfo;
import app.earn.task.BannerAutoScroller;
import app.earn.task.BannerPageTransformer;
import app.earn.task.BannerListHolder;
import app.glide.transform.ConfigResponse;
import app.net.StringUtil;
import app.midano.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.melrador.downloader.PsApp;
import org.melrador.downloader.ui.views.banner.BannerPager;
import org.melrador.yowin.R;

public class BannerView extends LinearLayout implements BannerPagerAdapter.Listener, ViewPager.OnPageChangeListener {

    public List<BannerListHolder.BannerEntry> banners;
    public List<View> dots;

    public LinearLayout pointsLayout;
    public BannerPager pager;
    public BannerPagerAdapter adapter;

    public GradientDrawable normalDot;
    public GradientDrawable selectedDot;

    public int currentPosition;
    public boolean dragging;
    public boolean autoScrolling;

    public BannerView(Context context, AttributeSet attrs){
        super(context, attrs);

        this.dots = new ArrayList<>();
        this.banners = new ArrayList<>();
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();

        adapter = new BannerPagerAdapter();
        adapter.listener = this;
        // The huge count lets paging continue past the last banner. instantiateItem folds the position
        // into range with modulo.
        adapter.count = Integer.MAX_VALUE;

        adapter.notifyDataSetChanged();

        pager = (BannerPager)findViewById(R.id.pager);
        pager.setAdapter(adapter);
        // Keeps two pages on each side of the current one alive, and with clipping turned off
        // those neighbors can draw outside the pager's bounds.
        pager.setOffscreenPageLimit(2);
        pager.setClipChildren(false);
        pager.addOnPageChangeListener(this);
        // Starting far from zero leaves room to swipe backwards; with 4 banners, onPageSelected
        // maps 6000 to dot 6000 % 4 = 0, so the first dot is lit.
        pager.setCurrentItem(6000, false);
        pager.setPageTransformer(true, new BannerPageTransformer(this));

        pointsLayout = (LinearLayout)findViewById(R.id.points);
        // A copy is passed because setBanners clears this.banners before adding the argument;
        // passing the field itself would empty it first.
        setBanners(new ArrayList<>(this.banners));

        this.normalDot = new GradientDrawable();
        normalDot.setCornerRadius(AppUtils.dpToPx(3.0F));
        normalDot.setColor(AndroidUtil.normalizeColor(0x80ffffff));

        this.selectedDot = new GradientDrawable();
        selectedDot.setCornerRadius(AppUtils.dpToPx(3.0F));
        selectedDot.setColor(AndroidUtil.normalizeColor(0xffffffff));
    }

    /**
     * Replaces the banner list and, if the dot row has been inflated, rebuilds one 6dp dot with a
     * 6dp left margin per banner; an empty list leaves no dots. The first dot is then selected.
     */
    public void setBanners(List<BannerListHolder.BannerEntry> d){
        this.banners.clear();
        if(d.size() > 0) this.banners.addAll(d);

        if(pointsLayout != null){
            this.pointsLayout.removeAllViews();
            this.dots.clear();

            for(int i = 0; i < this.banners.size(); i++) {
                View dot = new View(getContext());
                dot.setBackgroundColor(AndroidUtil.normalizeColor(0x80ffffff));
                LayoutParams lp = new LayoutParams(AppUtils.dpToPx(6.0F), AppUtils.dpToPx(6.0F));
                lp.leftMargin = AppUtils.dpToPx(6.0F);
                dot.setBackgroundColor(AndroidUtil.toOpaqueColor(0xffffff));
                dot.setLayoutParams(lp);

                dot.setBackground(normalDot);

                this.dots.add(dot);
                this.pointsLayout.addView(dot);
            }
        }

        selectDot(0);
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Kept in a public field for readers outside this class; nothing here reads it.
        this.currentPosition = position;
    }

    // when current page change
    @Override
    public void onPageSelected(int position) {
        int p = 0;
        // An empty dot list maps every page to 0, which selectDot ignores; otherwise page 6001
        // with 4 dots gives dot 1.
        if(this.dots.size() != 0) p = position % this.dots.size();
        this.selectDot(p);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // 1 is ViewPager's dragging state, so the flag is true only while the user is dragging the
        // pager.
        this.dragging = state == 1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The flag is set before the background task is started and is cleared again on detach;
        // the task receives this view.
        autoScrolling = true;
        AndroidUtil.runInBackground(new BannerAutoScroller(this));
    }

    @Override
    protected void onDetachedFromWindow() {
        autoScrolling = false;
        super.onDetachedFromWindow();
    }

    public final void selectDot(int position) {
        for(int i = 0; i < this.dots.size(); i++){
            View p = this.dots.get(i);
            // Each dot gets either the shared selected drawable or the shared normal one, so a
            // position outside the range leaves all dots normal.
            p.setBackground(i == position ? this.selectedDot : this.normalDot);
        }
    }

    @Override
    public String buildJumpUrl(String url) {
        ConfigResponse cfg = (ConfigResponse)app.cache.disk.ConfigHolder.ConfigManagerHolder.instance.get("Config");

        String did = DeviceInfo.getInstance().getDeviceInfo().get("device-id");
        String bundle = PsApp.app.getPackageName();
        JSONObject ecJsonObject = (JSONObject)cfg.ecData;
        String ecBest = "";
        // When the config has no best key, or reading it throws, ecBest stays empty.
        if(ecJsonObject.has("best")) {
            try {
                ecBest = ecJsonObject.getString("best");
            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        final String param = "?opentype=yowin&did=%s&source=android&bundle=%s&ts=%s&sourceType=%s";
        String baseUrl = url + String.format(param, did, bundle, "", "");

        try{
            // Encoding turns the inner query's ?, & and = into escapes, so the whole target
            // travels as one url parameter instead of splitting into outer parameters.
            baseUrl = URLEncoder.encode(baseUrl, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String url1 = StringUtil.concat(ecBest, "/ad/jump");

        final String param1 = "?dataPageTitle=yowin&dataElementName=clicklongbanner&url=%s&bundle=%s&did=%s&mpid=0&pos=0&crid=0&cpid=0";
        url1 = url1+String.format(param1, baseUrl, bundle, did);

        return url1;
    }

}
