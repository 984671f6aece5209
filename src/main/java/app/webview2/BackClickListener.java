/*
 * Click listener that turns a tap on a view into a call to the activity's onBackPressed.
 */
package app.webview2;

import android.view.View;

import com.talrinix.sdk.owv.OpenActivity;

public class BackClickListener implements View.OnClickListener {
    public final OpenActivity activity;

    public BackClickListener(OpenActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
