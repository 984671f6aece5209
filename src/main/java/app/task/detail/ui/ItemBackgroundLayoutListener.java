/*
 * On each global layout pass, gives the item view's background child a new rounded
 * GradientDrawable. The corner radius is 10 dp converted to pixels, and the fill colour comes from
 * AndroidUtil.toOpaqueColor applied to 0xFFFFFF.
 */
package app.task.detail.ui;

import android.graphics.drawable.GradientDrawable;
import android.view.ViewTreeObserver;

import app.common.AndroidUtil;
import app.midano.AppUtils;

import org.melrador.downloader.activity.yowin.root.pages.earn.task.TaskDetailItemView;

public class ItemBackgroundLayoutListener implements  ViewTreeObserver.OnGlobalLayoutListener {
    public final TaskDetailItemView itemView;

    public ItemBackgroundLayoutListener(TaskDetailItemView itemView) {
        this.itemView = itemView;
    }

    @Override
    public void onGlobalLayout() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(AppUtils.dpToPx(10.0F));
        drawable.setColor(AndroidUtil.toOpaqueColor(0xFFFFFF));
        itemView.background.setBackground(drawable);
    }
}
