/*
 * Holds a tab bar and a content container and keeps both on the same selected index. A tab can be
 * picked by sending HN_Tab with the index in msg.what. selectTab moves both views and, for tab 0,
 * refreshes the balance through the host YoWinView once a first balance exists. The bus
 * subscription made in the constructor is dropped on detach.
 */
package org.melrador.downloader.activity.yowin;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import app.common.AndroidUtil;
import app.messaging.MessageBus;

import org.melrador.downloader.activity.YoWinView;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.activity.yowin.root.RootContainer;
import org.melrador.downloader.activity.yowin.tabbar.TabBar;
import org.melrador.yowin.R;

public class RootView extends LinearLayout
        implements TabBar.OnTabBarListener, MessageBus.MessageListener {
    /**
     * Declares no methods; selectTab casts the callback to YoWinView, so any other implementation
     * would throw ClassCastException there.
     */
    public interface RootCallback {
    }

    public TabBar tabBar;
    public RootContainer rootContainer;
    public RootCallback callback;

    public RootView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.yw_root, this);

        setBackgroundColor(AndroidUtil.normalizeColor(0xFF000088));

        tabBar = findViewById(R.id.view_tabbar);
        // Bar and container both start at index 0, so they agree before any selection.
        tabBar.selectTab(0);
        tabBar.setOnTabBarListener(this);

        rootContainer = findViewById(R.id.root_container);
        rootContainer.selectTab(0);

        MessageBus.getInstance().register("HN_Tab", this);
    }

    /**
     * Detached when the activity is destroyed: the bus lets go of this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MessageBus.getInstance().unregister("HN_Tab", this);
    }

    @Override
    public void onMessage(String topic, Message msg) {
        if (topic.equals("HN_Tab")) {
            // msg.what is used as the tab index with no range check here.
            final int index = msg.what;
            selectTab(index);
        }
    }

    public void selectTab(int tab) {
        Log.d("YowinLog", "selected " + tab);

        tabBar.selectTab(tab);
        rootContainer.selectTab(tab);

        if (this.callback != null) {
            // Only tab 0 triggers a reload, and only after a first balance has been stored.
            if (tab == 0 && YWDataMng.INSTANCE().balanceInfo != null) {
                ((YoWinView) this.callback).loadBalance();
            }
        }
    }

    public void setCallback(RootCallback callback) {
        this.callback = callback;
    }
}
