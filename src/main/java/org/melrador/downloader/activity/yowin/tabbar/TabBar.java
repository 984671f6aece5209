package org.melrador.downloader.activity.yowin.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import org.melrador.yowin.R;

/**
 * The bottom tab bar: Earn (0), Park (1) and Me (2). A tap selects the tab and tells the listener;
 * the selected tab shows its selected state.
 */
public class TabBar extends LinearLayout implements View.OnClickListener {

    /** An index that selects no tab. */
    public static int invalid = -1;

    public interface OnTabBarListener {
        void selectTab(int index);
    }

    public OnTabBarListener listener;
    public View[] tabs;
    public int selectedIndex = invalid;

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        LayoutInflater.from(context).inflate(R.layout.yw_tabbar, this);
        tabs = new View[]{findViewById(R.id.tab_earn), findViewById(R.id.tab_park), findViewById(R.id.tab_me)};
        for (View tab : tabs) {
            tab.setOnClickListener(this);
        }
    }

    public void setOnTabBarListener(OnTabBarListener listener) {
        this.listener = listener;
    }

    /**
     * Marks the tab at index as selected and the others as not; an index outside 0 to 2 selects
     * none.
     */
    public void selectTab(int index) {
        selectedIndex = index;
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
        }
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                selectTab(i);
                if (listener != null) {
                    listener.selectTab(i);
                }
                return;
            }
        }
    }
}
