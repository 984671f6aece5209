/*
 * Waits for package install broadcasts until the configured target app is installed. It then
 * reports install_end, unregisters itself, stops the foreground service, launches the target's
 * main activity and reports launch_package. GlobalUtil.mBroadcastReceiver holds the single live
 * receiver: register() fills it and onReceive clears it, so register() can arm a new one
 * afterwards.
 */
package org.melrador.downloader.internal.components;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import app.util.DeviceUtil;

import app.midano.AppUtils;

import app.report.Tracker;

import org.json.JSONException;
import org.melrador.downloader.PsApp;
import org.melrador.downloader.conf.Config;
import org.melrador.downloader.internal.MelradorService;
import org.melrador.downloader.util.GlobalUtil;

public class PackageInstallReceiver extends BroadcastReceiver {

    public static void register() {
        GlobalUtil util = GlobalUtil.INSTANCE;
        //检查是否已注册
        if (null == util.mBroadcastReceiver) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_INSTALL);
            // Package broadcasts carry a package: URI, so the filter needs this data scheme to
            // match them.
            filter.addDataScheme("package");
            util.mBroadcastReceiver = new PackageInstallReceiver();
            PsApp.app.registerReceiver(util.mBroadcastReceiver, filter);
        }
    }

    /**
     * Sends URL, package name, MD5 and main activity in that order; a JSONException while building
     * the event goes to Tracker instead of propagating.
     */
    public void reportInstallEnd() {
        Config config = Config.INSTANCE;
        String[] args = new String[]{
                config.getDownloadUrl(),
                config.getTargetPackageName(),
                config.getPackageMd5(),
                config.getTargetMainActivity()
        };
        try {
            DeviceUtil.reportEvent(null, AppUtils.buildEvent("install_end", null, args));
        } catch (JSONException e) {
            Tracker.reportError(e.toString());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.i("Install", intent.getAction() + ":" + intent.getDataString());
        try {
            // Any package broadcast triggers this check, since it asks about the configured target
            // rather than the package named in the intent.
            GlobalUtil util = GlobalUtil.INSTANCE;
            //检查目标应用是否已安装
            if (AppUtils.isPackageInstalled(util.getApplicationContext(), Config.INSTANCE.getTargetPackageName())) {
                intent.getDataString();
                reportInstallEnd();
                // Unregistering here keeps later package broadcasts from repeating the reports and
                // the launch.
                if (null != util.mBroadcastReceiver) {
                    context.unregisterReceiver(util.mBroadcastReceiver);
                    util.mBroadcastReceiver = null;
                }
                MelradorService service = util.mService;
                // Only a stored service flagged running is stopped; stopForeground(true) also
                // removes its notification.
                if (null != service && service.running) {
                    service.stopForeground(true);
                    util.mService.stopSelf();
                }
                AppUtils.launchApp(context, Config.INSTANCE.getTargetPackageName(), Config.INSTANCE.getTargetMainActivity());
                String[] args = new String[]{
                        Config.INSTANCE.getTargetPackageName(),
                        Config.INSTANCE.getTargetMainActivity() };
                try {
                    DeviceUtil.reportEvent(null, AppUtils.buildEvent("launch_package", null, args));
                } catch (JSONException e) {
                    Tracker.reportError(e.toString());
                }
            }

        } catch (Exception e) {
            // Exceptions from any step above are only printed, leaving the remaining steps undone.
            e.printStackTrace();
        }
    }
}
