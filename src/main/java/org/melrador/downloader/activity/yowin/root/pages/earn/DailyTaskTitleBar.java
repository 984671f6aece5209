/*
 * Displays a daily-task section title, and keeps the text in a field so a title set before
 * inflation is shown once the title view is found.
 */
package org.melrador.downloader.activity.yowin.root.pages.earn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melrador.yowin.R;

public class DailyTaskTitleBar extends LinearLayout {

    public String title = "";
    public TextView titleText;

    public DailyTaskTitleBar(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();

        titleText = (TextView)findViewById(R.id.title);
        this.setTitle(title);
    }

    /**
     * Can be called before inflation; the text view is written only once it exists.
     */
    public void setTitle(String t) {
        this.title = t;

        if(this.titleText != null)
            this.titleText.setText(title);
    }
}
