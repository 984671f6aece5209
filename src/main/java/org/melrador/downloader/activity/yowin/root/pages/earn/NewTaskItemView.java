/*
 * Renders one new-user task tile whose gradient, text colors and visibility follow a three-way
 * State and the tile's position index. The constructor inflates the tile layout into this view.
 * onFinishInflate then finds the child views, attaches a layout listener on the background and
 * calls updateStyle once every child exists. Colors are kept in gradientColors and redrawn through
 * applyBackground whenever setGradientColors runs after inflation. Tapping an Enabled tile that
 * has taskInfo opens TaskDetailActivity with the offer, the remaining count and a bundle constant,
 * then reports a click event.
 */
package org.melrador.downloader.activity.yowin.root.pages.earn;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.google.gson.Gson;

import app.common.AndroidUtil;
import app.common.UnitConverter;
import app.earn.task.NewTaskItemLayoutListener;
import app.earn.task.NewTaskListHolder;
import app.midano.AppUtils;

import java.util.Objects;

import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.activity.yowin.root.pages.earn.task.TaskDetailActivity;
import org.melrador.yowin.R;

public class NewTaskItemView extends RelativeLayout implements View.OnClickListener {

    /**
     * Null until set; updateStyle treats null as neither Enabled nor Disabled, so it only makes
     * the tile visible.
     */
    public State state;
    public int coin;
    public int remaining;
    /**
     * Position among sibling tiles; values 0 to 2 get their own gradients in updateStyle.
     */
    public int taskIndex;

    public NewTaskListHolder.NewTaskItem taskInfo;

    /**
     * Starts as two equal opaque values, so applyBackground has a gradient before any state is
     * styled.
     */
    public int[] gradientColors;

    public ImageView icon;
    public TextView coinText;
    public View lineView;
    public TextView remainingText;
    public View background;

    public NewTaskItemView(Context context, AttributeSet attrs){
        super(context, attrs);

        this.gradientColors = new int[]{
                AndroidUtil.toOpaqueColor(0xffffff),
                AndroidUtil.toOpaqueColor(0xffffff),
        };

        // Attaches the tile layout as children of this view, so the findViewById calls below
        // search that layout.
        LayoutInflater.from(context).inflate(R.layout.yw_earn_newtask_item, this);
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();

        this.setOnClickListener(this);

        background = this.findViewById(R.id.bg);

        ViewTreeObserver vto = background.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new NewTaskItemLayoutListener(this));

        icon = (ImageView)findViewById(R.id.icon);

        // An empty string makes setIcon do nothing; real icons arrive later through setIcon.
        this.setIcon("");

        coinText = (TextView)findViewById(R.id.coin);
        this.setCoin(coin);

        lineView = findViewById(R.id.line);

        remainingText = (TextView)findViewById(R.id.remaining);
        this.setRemaining(remaining);

        this.updateStyle();
    }

    public void applyBackground(){
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, gradientColors);
        bg.setCornerRadius(AppUtils.dpToPx(10.0F));
        background.setBackground(bg);
    }

    public void setIcon(String u){
        if(this.icon != null && !TextUtils.isEmpty(u)) {
            Uri uri = Uri.parse(u);
            RequestManager manager = Glide.with(this);
            Objects.requireNonNull(manager);
            RequestBuilder<Drawable> builder = manager.load(uri);
            builder.apply(RequestOptions.bitmapTransform(new RoundedCorners(AppUtils.dpToPx(10.0F))));
            builder.into(this.icon);
        }
    }

    public void setUrl(String url){
    }

    /**
     * Before inflation only the field changes, because updateStyle dereferences the child views
     * without null checks; onFinishInflate styles the stored state later.
     */
    public void setState(State s){
        this.state = s;
        if(this.background == null) {
            return;
        }

        this.updateStyle();
    }

    /**
     * Every call starts from the default divider color and, for Enabled, a plain gradient, so a
     * new state or index overwrites earlier styling.
     */
    public void updateStyle(){
        this.lineView.setBackgroundColor(AndroidUtil.toOpaqueColor(0xb5b5b7));

        if(this.state == State.Enabled) {
            this.setGradientColors(AndroidUtil.toOpaqueColor(0xffffff), AndroidUtil.toOpaqueColor(0xffffff));
            this.coinText.setTextColor(AndroidUtil.toOpaqueColor(0xfc436c));
            this.remainingText.setTextColor(AndroidUtil.toOpaqueColor(0xb5b5b7));

            // Indices 0, 1 and 2 each get their own gradient with a white divider and white text;
            // index 3 and above keep the plain look.
            if(this.taskIndex < 3){
                if(this.taskIndex == 0){
                    this.setGradientColors(AndroidUtil.toOpaqueColor(0xfed292), AndroidUtil.toOpaqueColor(0xf9975a));
                }else if(this.taskIndex == 1){
                    this.setGradientColors(AndroidUtil.toOpaqueColor(0x7bc8fc), AndroidUtil.toOpaqueColor(0x1c85fe));
                }else if(this.taskIndex == 2){
                    this.setGradientColors(AndroidUtil.toOpaqueColor(0xbde750), AndroidUtil.toOpaqueColor(0x89b419));
                }

                this.lineView.setBackgroundColor(AndroidUtil.toOpaqueColor(0xffffff));
                this.coinText.setTextColor(AndroidUtil.toOpaqueColor(0xffffff));
                this.remainingText.setTextColor(AndroidUtil.toOpaqueColor(0xffffff));
            }

        }else if(this.state == State.Disabled) {
            this.setGradientColors(AndroidUtil.toOpaqueColor(0xe9e9e9), AndroidUtil.toOpaqueColor(0xe9e9e9));

            this.coinText.setTextColor(AndroidUtil.toOpaqueColor(0x9e9ea0));
            // This replaces the amount, so setCoin must run before a Disabled state is applied, or
            // it overwrites the label.
            this.coinText.setText("Completed");

            this.remainingText.setTextColor(AndroidUtil.toOpaqueColor(0xb5b5b7));
        }

        // Gone uses INVISIBLE, so a hidden tile still takes its space in the row.
        this.setVisibility(this.state == State.Gone ? INVISIBLE : VISIBLE);
    }

    public void setCoin(int c) {
        // The stored coin is the rounded result of UnitConverter, not the raw argument, and that
        // converted number is what is shown.
        this.coin = Math.round(UnitConverter.convert(c, 0, 2));

        if(this.coinText != null){
            String coinString = "+ \u20B9"+this.coin;

            SpannableString sb = new SpannableString(coinString);
            // Index 0 to 1 covers only the plus sign at 16dp; the rest is 20dp, so for coin 5 the
            // last three characters of the four-character string (space, currency sign and digit)
            // are 20dp.
            sb.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPx(16.0F)), 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sb.setSpan(new AbsoluteSizeSpan(AppUtils.dpToPx(20.0F)), 1, coinString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            this.coinText.setText(sb);
        }
    }

    public void setRemaining(int r) {
        this.remaining = r;
        if(this.remainingText != null) this.remainingText.setText(r + " Remaining");
    }

    /**
     * A new array is stored each time; before inflation the colors are only stored.
     */
    public void setGradientColors(int from, int to) {
        this.gradientColors = new int[]{from, to};
        if(this.background != null) this.applyBackground();
    }

    public enum State{
        Enabled, Disabled, Gone
    }

    @Override
    @SuppressLint("WrongConstant")
    public void onClick(View view) {
        // Tiles that are Disabled, Gone or unset, and tiles without data, ignore taps.
        if(this.taskInfo == null || this.state != State.Enabled){
            return;
        }

        Context ctx = this.getContext();
        Intent intent = new Intent(ctx, TaskDetailActivity.class);
        intent.putExtra("param", new Gson().toJson(this.taskInfo.offerItem));
        intent.putExtra("bundle", YWDataMng.OWBundle_NewUserTask);
        // The "remaining" extra carries the same count that this tile shows.
        intent.putExtra("remaining", this.taskInfo.remaining);
        ctx.startActivity(intent);

        // Unlike the remaining extra, these fields come from offerItem and are joined by commas.
        AppUtils.reportEvent("clickUserTask", "taskPage", String.format("%s,%s,%s,%s", this.taskInfo.offerItem.offerId, this.taskInfo.offerItem.appName, this.taskInfo.offerItem.trackingURL, this.taskInfo.offerItem.state), null);
    }
}
