/*
 * Shows one daily task as a card with icon, title, description and coin reward, plus a Get button
 * whose look depends on whether the task's state is "completed". Field values set before inflation
 * are replayed by onFinishInflate through the same setters, which skip view work while the views
 * are null. Layout listeners on the background and button tree observers receive this view, and
 * setTask recomputes the button state. Tapping the card opens TaskDetailActivity with the task's
 * offer serialized by Gson and reports a click event.
 */
package org.melrador.downloader.activity.yowin.root.pages.earn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import app.common.AndroidUtil;
import app.earn.task.DailyTaskItem;
import app.earn.task.DailyTaskLayoutListener;
import app.earn.task.DailyTaskGetEnableListener;
import app.midano.AppUtils;

import java.util.Objects;

import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.activity.yowin.root.pages.earn.task.TaskDetailActivity;
import org.melrador.yowin.R;

public class DailyTaskView extends LinearLayout implements View.OnClickListener {

    public String iconUrl;
    public String title;
    public String desc;
    public int coin;
    public DailyTaskItem task;

    public TextView titleText;
    public TextView descText;
    public TextView coinText;
    public TextView getButton;
    public View background;
    public ImageView icon;

    public DailyTaskView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();

        background = this.findViewById(R.id.bg);

        ViewTreeObserver vto = this.background.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new DailyTaskLayoutListener(this));

        icon = (ImageView)this.findViewById(R.id.icon);

        titleText = (TextView)this.findViewById(R.id.title);
        this.setTitle(title);

        descText = (TextView)this.findViewById(R.id.desc);
        this.setDesc(desc);

        coinText = (TextView)this.findViewById(R.id.coin);
        this.setCoin(coin);

        getButton = (TextView)this.findViewById(R.id.get);

        getButton.getViewTreeObserver().addOnGlobalLayoutListener(new DailyTaskGetEnableListener(this));

        this.setOnClickListener(this);
        this.setTask(task);
    }

    /**
     * Static entry point that gives code outside the class a way to reach the private
     * setGetEnable.
     */
    public static void applyGetEnable(DailyTaskView view, boolean enable){
        view.setGetEnable(enable);
    }

    /**
     * Plain opaque fill with 10dp corners on the background view; onFinishInflate must already
     * have set background.
     */
    public void applyBackground(){
        GradientDrawable bg = new GradientDrawable();

        float radius = AppUtils.dpToPx(10.0F);
        bg.setCornerRadius(radius);

        bg.setColor(AndroidUtil.toOpaqueColor(0xffffff));

        background.setBackground(bg);
    }

    public void setTitle(String t){
        this.title = t;
        // A null or empty title leaves the previous text showing, although the field is still
        // overwritten.
        if (this.titleText != null && !TextUtils.isEmpty(t)){
            StringBuilder sb = new StringBuilder(t);
            this.titleText.setText(sb);
        }
    }

    public void setDesc(String d){
        this.desc = d;
        if(this.descText != null && !TextUtils.isEmpty(d)){
            StringBuilder sb = new StringBuilder(d);
            this.descText.setText(sb);
        }
    }

    public void setCoin(int c){
        this.coin = c;
        if(this.coinText != null) this.coinText.setText("+"+c);
    }

    public void setUrl(String url) {
    }

    /**
     * Loads the parsed URI through Glide into the icon with 5dp rounded corners; a null or empty
     * URL, or a call before inflation, only stores the field.
     */
    public void setIcon(String u){
        this.iconUrl = u;
        if(this.icon != null && !TextUtils.isEmpty(u)) {
            Uri uri = Uri.parse(this.iconUrl);
            com.bumptech.glide.RequestManager manager = Glide.with(this);
            Objects.requireNonNull(manager);
            com.bumptech.glide.RequestBuilder<Drawable> builder = manager.load(uri);
            builder.apply(RequestOptions.bitmapTransform(new RoundedCorners(AppUtils.dpToPx(5.0F))));
            builder.into(this.icon);
        }
    }

    public void setTask(DailyTaskItem task){
        this.task = task;

        if(this.getButton != null){
            // Enabled unless the state is exactly "completed": a null task, an empty state or any
            // other value gives true.
            boolean enable = (task == null || TextUtils.isEmpty(task.state)) || !task.state.equals("completed");
            this.setGetEnable(enable);
        }
    }

    private void setGetEnable(boolean enable){
        if(this.getButton == null){
            return;
        }else{
            // Both gradient ends and the text color switch between two sets according to the flag.
            int from = AndroidUtil.toOpaqueColor(enable ? 0xfb3d69 : 0xe9e9e9);
            int to = AndroidUtil.toOpaqueColor(enable ? 0xf95e86 : 0xe9e9e9);
            int textColor = AndroidUtil.toOpaqueColor(enable ? 0xffffff : 0x9e9e9e);

            // Without a task the button keeps its old background, but the text color and label
            // below still change.
            if(this.getButton != null && this.task != null) {
                GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{from, to});
                // 49 is passed straight to setCornerRadius, so it is in pixels, not dp.
                bg.setCornerRadius(49.0F);
                getButton.setBackground(bg);
            }

            getButton.setTextColor(textColor);

            getButton.setText(enable ? "Get" : "Completed");
        }
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onClick(View view) {
        // Missing or completed tasks ignore taps, which matches the disabled button.
        if(this.task == null || "completed".equals(this.task.state)){
            return;
        }

        Context ctx = this.getContext();
        Intent intent = new Intent(ctx, TaskDetailActivity.class);
        intent.putExtra("param", new Gson().toJson(this.task.offerItem));
        intent.putExtra("bundle", YWDataMng.OWBundle_DailyTask);
        ctx.startActivity(intent);

        // The event detail is the offer id, app name, tracking URL and state, joined by commas.
        AppUtils.reportEvent("clickDailyTask", "taskPage", String.format("%s,%s,%s,%s", this.task.offerId, this.task.appName, this.task.trackingUrl, this.task.state), null);
    }
}
