package app.webview;

import android.view.View;

import com.talrinix.sdk.cwv.CustomActivity;

/**
 * Click handler of CustomActivity's close mark: a tap acts as the activity's back press.
 */
public class BackClickListener implements View.OnClickListener {
    public final CustomActivity activity;

    public BackClickListener(CustomActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        activity.onBackPressed();
    }
}
