/*
 * Installs a downloaded APK when a message carrying a TaskInfo arrives on the handler's looper. It
 * ignores messages without a TaskInfo, with an empty download url or package name, or for a
 * package that is already installed. Otherwise it registers the install receiver and hands the
 * file at the downloader's temporary path for that url to the installer.
 */
package app.handler;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import app.midano.AppUtils;
import app.task.TaskInfo;

import java.io.File;
import java.util.Objects;

import org.melrador.downloader.internal.components.PackageInstallReceiver;
import org.melrador.downloader.internal.download.Downloader;
import org.melrador.downloader.util.GlobalUtil;
import org.melrador.yowin.R;

public class InstallHandler extends Handler {

    public InstallHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        Object obj = msg.obj;
        if (!(obj instanceof TaskInfo)) {
            return;
        }
        final TaskInfo taskInfo = (TaskInfo) obj;
        Objects.requireNonNull(taskInfo);
        if (TextUtils.isEmpty(taskInfo.downloadUrl)) {
            return;
        }
        if (TextUtils.isEmpty(taskInfo.packageName)) {
            return;
        }
        GlobalUtil util = GlobalUtil.INSTANCE;
        if (AppUtils.isPackageInstalled(util.getApplicationContext(), taskInfo.packageName)) {
            return;
        }
        try {
            PackageInstallReceiver.register();
            // Below Android 10 (API 29) installApk is used. From Android 10 on, installApkChecked
            // is used.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                AppUtils.installApk(util.getApplicationContext(), new File(Downloader.getInstance(taskInfo.downloadUrl).getTempPath()));
            } else {
                AppUtils.installApkChecked(util.getApplicationContext(), new File(Downloader.getInstance(taskInfo.downloadUrl).getTempPath()));
            }
        } catch (Exception e) {
            Log.i("Test", e.getMessage());
            Toast.makeText(util.getApplicationContext(), util.getApplicationContext().getString(R.string.ui_install_fail), Toast.LENGTH_LONG).show();
        }
    }
}
