package org.melrador.downloader.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.melrador.downloader.ui.BaseActivity;
import org.melrador.yowin.R;

import app.downloader.DownloadButtonRefresher;
import app.downloader.SdkInitListener;
import app.routing.MessageRouter;
import app.talrinix.ad.AdManager;

/**
 * The launcher: shows YoWinView over the popups' container and starts the SDK with the app's
 * settings. A back press goes to the "HN_Tab" route as what 1; a second one soon after the exit
 * hint leaves the app. The promoted app's download reports its percent here for the download
 * button.
 */
public class MainActivity extends BaseActivity {
    public static final long EXIT_MILLIS = 2000;
    public AdManager adManager = new AdManager();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        adManager.init(this, getString(R.string.talrinix_app_key), getResources().getInteger(R.integer.talrinix_position_id),
                new SdkInitListener(this));
    }

    public static void notifyDownloader(int percent) {
        DownLoaderView.percent = percent;
        new Handler(Looper.getMainLooper()).post(new DownloadButtonRefresher());
    }

    @Override
    public void onBackPressed() {
        if (System.currentTimeMillis() - MessageRouter.ExitConfirm.lastBackPressTime < EXIT_MILLIS) {
            super.onBackPressed();
            return;
        }
        for (MessageRouter.RouteHandler route : MessageRouter.instance.handlersByKey.get("HN_Tab")) {
            route.sendEmptyMessage(1);
        }
    }
}
