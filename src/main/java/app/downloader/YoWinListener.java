/*
 * Connects a UserCoinManager result to YoWinView. Success and failure both make the view reload
 * its balance; a failure logs its message first.
 */
package app.downloader;

import android.util.Log;

import app.midano.UserCoinManager;

import org.melrador.downloader.activity.YoWinView;

public class YoWinListener implements UserCoinManager.ResultCallback {

    public final YoWinView view;

    public YoWinListener(YoWinView view) {
        this.view = view;
    }

    @Override
    public void onSuccess(Object result) {
        view.loadBalance();
    }

    @Override
    public void onFailure(String errorMessage) {
        Log.d("YowinLog", errorMessage);
        view.loadBalance();
    }
}
