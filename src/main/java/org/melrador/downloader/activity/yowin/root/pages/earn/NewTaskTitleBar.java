/*
 * Shows the title of the new-task section, storing it so a value set before inflation reaches the
 * title view in onFinishInflate.
 */
package org.melrador.downloader.activity.yowin.root.pages.earn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melrador.yowin.R;

public class NewTaskTitleBar extends LinearLayout {

    public String title = "";
    public TextView titleText;

    public NewTaskTitleBar(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();

        titleText = (TextView)findViewById(R.id.title);
        this.setTitle(title);
    }

    /**
     * Before inflation only the field is set; after it, each call updates the text view.
     */
    public void setTitle(String t) {
        this.title = t;

        if(this.titleText != null)
            this.titleText.setText(title);
    }
}
