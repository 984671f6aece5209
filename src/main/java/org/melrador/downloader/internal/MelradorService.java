/*
 * The service registers its install handler when created and removes it when destroyed, so a
 * finished download reaches InstallHandler only while the service lives; the running flag makes
 * repeated starts launch at most one download.
 */
package org.melrador.downloader.internal;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import app.download.service.DownloadEventHandler;
import app.handler.InstallHandler;
import app.task.TaskInfo;

import org.melrador.downloader.conf.Config;
import org.melrador.downloader.internal.download.Downloader;
import org.melrador.downloader.state.HandlerManager;
import org.melrador.downloader.state.State;
import org.melrador.downloader.util.GlobalUtil;
import org.melrador.yowin.R;

/**
 * Foreground service that downloads the promoted app (Config) with a progress notification on
 * the low channel, then hands the file to InstallHandler on the State bus. PackageInstallReceiver
 * stops it once the app is installed.
 */
public class MelradorService extends Service {
    public static final String TAG = "MelradorService";
    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;
    /**
     * Set by the first onStartCommand and cleared in onDestroy.
     */
    public boolean running;

    @Override
    public void onCreate() {
        super.onCreate();
        // Published so other code can reach the running service; onDestroy clears it.
        GlobalUtil.INSTANCE.mService = this;
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26; before that the channel id given to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel("notification_channel_id_low",
                    getText(R.string.ui_download), NotificationManager.IMPORTANCE_LOW));
            notificationManager.createNotificationChannel(new NotificationChannel("notification_channel_id_high",
                    getText(R.string.ui_install), NotificationManager.IMPORTANCE_HIGH));
        }
        notificationBuilder = new NotificationCompat.Builder(this, "notification_channel_id_low")
                .setSmallIcon(R.drawable.yw_ic_coin)
                .setContentTitle(getText(R.string.ui_download));
        // A service started with startForegroundService must call startForeground soon after, or
        // the system stops the app; 100 is the notification's id.
        startForeground(100, notificationBuilder.build());
        // InstallHandler is built on the main looper, so its messages are handled on the main
        // thread.
        HandlerManager.INSTANCE.register(State.INSTALL, new InstallHandler(getMainLooper()));
    }

    /** The first start begins the download; later ones find it running. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!running) {
            running = true;
            Downloader job = Downloader.getInstance(Config.INSTANCE.getDownloadUrl());
            job.setMd5(Config.INSTANCE.getPackageMd5());
            job.setListener(new DownloadEventHandler(this));
            job.start();
        }
        // Not sticky: if the system kills the service it is not recreated, so an interrupted
        // download does not restart on its own.
        return START_NOT_STICKY;
    }

    public void onDownloadComplete(Downloader task) {
        // The TaskInfo carries the download's url and the target package name to the INSTALL
        // handler registered in onCreate.
        HandlerManager.INSTANCE.sendObject(State.INSTALL, new TaskInfo(task.url, Config.INSTANCE.getTargetPackageName()));
    }

    @Override
    public void onDestroy() {
        running = false;
        HandlerManager.INSTANCE.unregister(State.INSTALL);
        GlobalUtil.INSTANCE.mService = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }
}
