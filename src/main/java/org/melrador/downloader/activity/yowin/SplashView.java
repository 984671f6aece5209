/*
 * Full-screen splash with a countdown label that skips it on tap. Dismissing reveals the host's
 * root view, removes the splash from the hierarchy and asks the host to show the newcomer popup.
 * isSkipped makes dismissal run once, whether it comes from the label or from the host's delayed
 * call. The view also registers a START handler that reports a start-page event when that state
 * arrives.
 */
package org.melrador.downloader.activity.yowin;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.midano.AppUtils;
import app.handler.StartHandler;
import app.handler.StateListener;
import app.common.AndroidUtil;

import org.melrador.downloader.activity.YoWinView;
import org.melrador.downloader.state.HandlerManager;
import org.melrador.downloader.state.State;
import org.melrador.yowin.R;

public class SplashView extends LinearLayout implements StateListener {
    /**
     * Declares no methods; dismiss casts the callback to YoWinView to reach the root view and the
     * popup.
     */
    public interface SplashCallback {
    }

    public SplashCallback callback;

    /**
     * Still 0 when the constructor body runs, so it is set to the current time there.
     */
    public long startTime = 0L;
    public TextView jumpText;
    public boolean isSkipped = false;


    public SplashView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(context).inflate(R.layout.yw_splash, this);

        setBackgroundResource(R.drawable.ic_splash);

        jumpText = findViewById(R.id.text_jump);
        // The label is GONE and nothing here makes it visible, though its text and background are
        // still set.
        jumpText.setVisibility(View.GONE);
        jumpText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // skip immediately
                dismiss();
            }
        });

        if (startTime <= 0) {
            startTime = System.currentTimeMillis();
        }
        // Because startTime was just set, pass is 0: the dismiss branch is not taken and the label
        // reads 3 - 0 = "3s".
        long pass = (System.currentTimeMillis() - startTime) / 1000;
        if (pass >= 3) {
            dismiss();
        } else {
            jumpText.setText(String.format("%ds", 3 - pass));
        }

        jumpText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                GradientDrawable drawable = new GradientDrawable();
                // Half the measured height gives a pill shape: height 48 gives radius 24, and
                // integer division turns 47 into 23. A new drawable is made on every global
                // layout.
                drawable.setCornerRadius(jumpText.getMeasuredHeight() / 2);
                drawable.setColor(AndroidUtil.normalizeColor(0x30000000));

                jumpText.setBackground(drawable);
            }
        });

        // The handler is created inline with this view as listener, and no reference to it is
        // kept.
        HandlerManager.INSTANCE.register(State.START, new StartHandler(Looper.getMainLooper(), this));
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    public void setCallback(SplashCallback callback) {
        this.callback = callback;
    }

    public void dismiss() {
        // A second call returns at once, so a tap and the host's delayed call cannot both run the
        // steps below.
        if (isSkipped) return;

        isSkipped = true;
        // Without a callback only the flag is set, and the splash stays where it is.
        if (this.callback != null) {
            YoWinView view = (YoWinView) this.callback;
            view.rootView.setVisibility(VISIBLE);
            view.splashView.setVisibility(GONE);

            // remove from hierarchy
            ((ViewGroup) view.splashView.getParent()).removeView(view.splashView);
            // Clearing the host's field lets its delayed runnable see that the splash is already
            // gone.
            view.splashView = null;

            // Returns false if registration has not stored user info yet; the registration success
            // path then tries again.
            view.showNewcomerPopup();
        }
    }

    @Override
    public void onStateChanged(State state, int stateCode) {
        // Only the START state is reported; any other state is ignored.
        if (state == State.START) {
            AppUtils.reportEvent("showStartPage", "startPage", null, null);
        }
    }
}
