/*
 * Keeps the percent and the latest button in statics, so a report from any thread is stored first
 * and shown when refreshButton runs on the main thread.
 */
package org.melrador.downloader.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

import org.melrador.downloader.internal.MelradorService;

/**
 * The promoted app's download button on MainActivity: a tap starts MelradorService, and
 * refreshButton shows the percent that MainActivity.notifyDownloader last got.
 */
public class DownLoaderView extends Button implements View.OnClickListener {
    /**
     * -1 means no report yet; refreshButton changes no text until a value of 0 or more arrives.
     */
    public static volatile int percent = -1;
    /**
     * Only the most recently built button is refreshed; the weak reference does not keep it alive.
     */
    public static WeakReference<DownLoaderView> shown = new WeakReference<>(null);

    public DownLoaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        shown = new WeakReference<>(this);
        setOnClickListener(this);
        refreshButton();
    }

    public static void refreshButton() {
        DownLoaderView view = shown.get();
        if (view != null && percent >= 0) {
            view.setText(percent + "%");
        }
    }

    @Override
    public void onClick(View v) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ((Activity) getContext()).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 0);
        }
        // The permission prompt answers later, so the service starts either way; a tap during a
        // download starts nothing new, since onStartCommand checks running.
        ContextCompat.startForegroundService(getContext(), new Intent(getContext(), MelradorService.class));
    }
}
