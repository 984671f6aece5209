/*
 * ViewPager for banners that reports down, up and cancel touches to an optional callback before
 * normal paging handles them. It also swaps in, through reflection into ViewPager's private
 * fields, a scroller that runs every page scroll for a fixed time with linear easing.
 */
package org.melrador.downloader.ui.views.banner;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

public class BannerPager extends ViewPager {

    public TouchCallback callback;

    public BannerPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        try {
            // Both fields must be found for the scroller to be replaced; a NoSuchFieldException on
            // either, or an access failure, skips the set and keeps ViewPager's own scroller.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            Field mIsScrolling = ViewPager.class.getDeclaredField("mIsScrollStarted");
            mIsScrolling.setAccessible(true);
            FixedDurationScroller scroller = new FixedDurationScroller(getContext(), new LinearInterpolator());
            mScroller.set(this, scroller);
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (null != callback) {
                    callback.onDown(ev);
                }
                final Point point = new Point();
                point.x = (int) ev.getX();
                point.y = (int) ev.getY();
                break;
            case MotionEvent.ACTION_UP:
                if (null != callback) {
                    callback.onUp(ev);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (null != callback) {
                    callback.onCancel(ev);
                }
                break;
            default:
        }
        // The callback only observes; returning super's result leaves paging and flinging
        // unchanged.
        return super.onTouchEvent(ev);
    }

    public void setCallback(final TouchCallback cb) {
        this.callback = cb;
    }

    public interface TouchCallback {
        void onCancel(MotionEvent ev);

        void onUp(MotionEvent ev);

        void onDown(MotionEvent ev);
    }

    public class FixedDurationScroller extends Scroller {

        /**
         * Public, so changing it alters all later scrolls; e.g. a 1080 px page swipe takes 300 ms
         * whatever duration ViewPager asked for.
         */
        public int duration = 300;

        public FixedDurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        /**
         * Routes the four-argument form through the override below so it also gets the fixed
         * duration.
         */
        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            startScroll(startX, startY, dx, dy, duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
