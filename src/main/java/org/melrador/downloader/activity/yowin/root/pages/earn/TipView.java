/*
 * Shows a tip line whose text is kept in a field, so a title assigned before inflation appears
 * once onFinishInflate finds the text view.
 */
package org.melrador.downloader.activity.yowin.root.pages.earn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melrador.yowin.R;

public class TipView extends LinearLayout {

    public String title = "";
    public TextView titleText;

    public TipView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();

        titleText = (TextView)findViewById(R.id.title);
        this.setTitle(this.title);
    }

    /**
     * Stores the text and writes it to the view only after inflation.
     */
    public void setTitle(String t){
        this.title = t;
        if(this.titleText != null) this.titleText.setText(this.title);
    }
}
