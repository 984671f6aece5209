/*
 * A full-screen dialog that shows a given view with a small gray cross button in the top-right
 * corner. The constructor builds the button, its click handler and its layout. onCreate moves the
 * content out of any previous parent and stacks the content and the button in a RelativeLayout. It
 * also sets the window to full size and makes the dialog non-cancelable. dismiss and onCreate
 * report exceptions instead of letting them propagate.
 */
package ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import app.util.DeviceUtil;
import app.util2.CallerInfo;

import com.talrinix.sdk.view.DrawCrossMarkView;

import org.melrador.yowin.R;

public class CloseDialog extends Dialog {

    public DrawCrossMarkView closeButton;

    public RelativeLayout container;

    public View content;

    /**
     * If webView is null, addView in onCreate throws; the catch there reports the error and
     * dismisses the dialog.
     */
    public CloseDialog(Context context, View webView) {
        super(context, R.style.TalriNixFullScreenDialog);
        container = new RelativeLayout(context);
        content = webView;

        closeButton = new DrawCrossMarkView(context, Color.GRAY);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The button is 20 dp square, while the margins below are raw pixels, so the gap to the
        // edges varies with screen density.
        int size = DeviceUtil.dpToPx(context, 20.0F);
        RelativeLayout.LayoutParams buttonLp = new RelativeLayout.LayoutParams(size, size);
        buttonLp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        buttonLp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        buttonLp.setMargins(30, 30, 30, 30);
        closeButton.setLayoutParams(buttonLp);
        closeButton.clearAnimation();
    }

    @Override
    public void dismiss() {
        try {
            // Dismissing after the host window has gone can throw; the error is reported and
            // swallowed.
            super.dismiss();
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(null,e.toString(), CallerInfo.getCallerFile(),CallerInfo.getCallerMethod());
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            if (content != null) {
                // A view can have only one parent, and addView below throws IllegalStateException
                // if the content is still attached to the layout that showed it before.
                if (content.getParent() != null) {
                    ((ViewGroup) (content.getParent())).removeView(content);
                }
            }
            if (container != null) {
                RelativeLayout.LayoutParams webViewLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                webViewLp.addRule(RelativeLayout.CENTER_IN_PARENT);
                container.addView(content, webViewLp);
                // Added after the content so the button is drawn on top of it.
                container.addView(closeButton);
                setContentView(container);
            }
            // Neither the back key nor a tap outside closes the dialog; only the close button, or
            // code calling dismiss, does.
            setCancelable(false);
            setCanceledOnTouchOutside(false);
            Window window = getWindow();
            if (window != null) {
                WindowManager.LayoutParams lp = window.getAttributes();
                if (lp != null) {
                    window.setWindowAnimations(R.style.DialogAnimations);
                    // The window is forced to full size whatever the dialog style gives.
                    lp.height = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                    lp.gravity = Gravity.CENTER;
                    window.setAttributes(lp);
                }
            }
        } catch (Exception e) {
            DeviceUtil.reportErrorEvent(null,e.toString(), CallerInfo.getCallerFile(),CallerInfo.getCallerMethod());
            // A dialog that failed to build is dismissed rather than left showing half set up.
            dismiss();
        }
    }
}
