/*
 * Click listener that makes any clicked view act like the Back key on the given BTActivity.
 */
package app.talrinix.ad;

import android.view.View;

import com.talrinix.sdk.BTActivity;

public class BackClickListener implements View.OnClickListener {
    public final BTActivity activity;

    public BackClickListener(BTActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        this.activity.onBackPressed();
    }
}
