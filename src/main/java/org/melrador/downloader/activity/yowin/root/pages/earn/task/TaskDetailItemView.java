/*
 * One row of the task-detail screen: a numbered step with a title, a description, an optional
 * icon, and an action button whose gradient shows whether the step is enabled. The constructor
 * inflates the layout and onFinishInflate binds the child views. Before that, setEnable and
 * setIcon only store their values and the other setters do nothing. A button click works out which
 * of the activity's three steps this row is, then opens the tracking link in a browser, launches
 * the installed app, or posts a reward request; each branch then reports an analytics event.
 */
package org.melrador.downloader.activity.yowin.root.pages.earn.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.AndroidUtil;
import request.RequestBuilder;
import app.cache.disk.ConfigHolder;
import app.glide.transform.ConfigResponse;
import app.glide.transform.DeviceInfo;
import app.task.detail.ui.ItemBackgroundLayoutListener;
import app.task.detail.ui.ButtonBackgroundLayoutListener;
import app.task.detail.ui.TaskDetailCallback;
import app.midano.AppUtils;
import app.midano.NullableBalanceCallback;
import app.midano.UserCoinManager;
import app.util.DeviceUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.yowin.R;

public class TaskDetailItemView extends LinearLayout implements View.OnClickListener {
    public TextView titleText;
    public TextView indexText;
    public TextView descText;
    public TextView buttonView;
    public ImageView iconView;
    /**
     * Kept so that an icon set before inflation finishes is loaded in onFinishInflate.
     */
    public String iconUrl;
    public View background;
    /**
     * Only chooses the button colours; onClick runs whatever its value.
     */
    public boolean enabled;
    /**
     * onClick casts this to TaskDetailActivity, so it must be that activity.
     */
    public StepCallback callback;

    public TaskDetailItemView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        LayoutInflater.from(context).inflate(R.layout.yw_task_detail_item, this);
    }

    @Override
    public void onClick(View v) {
        if (v == this.buttonView) {
            if (this.callback != null) {
                TaskDetailActivity taskDetailActivity = (TaskDetailActivity) this.callback;
                String detail = String.format("%s,%s,%s", taskDetailActivity.offerItem.offerId, taskDetailActivity.offerItem.appName, taskDetailActivity.offerItem.trackingURL);
                String event;
                // Identity checks against the activity's step fields choose the action; a row that
                // matches none returns without reporting an event.
                if (this == taskDetailActivity.stepOne) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(taskDetailActivity.offerItem.trackingURL));
                    // Targets the browser package that DeviceUtil returns; with the component
                    // cleared, the system resolves the view intent within that package. NEW_TASK
                    // is set on the intent before it starts.
                    intent.setPackage(DeviceUtil.getBrowserPackageName());
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    taskDetailActivity.startActivity(intent);
                    event = "clickOpenLinkButton";
                } else if (this == taskDetailActivity.stepTwo) {
                    // appId is used as the package name. The app is launched only if it is
                    // installed and has a launch intent, but the event is reported either way.
                    String packageName = taskDetailActivity.offerItem.appId;
                    if (AndroidUtil.isPackageInstalled(packageName)) {
                        Intent launchIntentForPackage = AndroidUtil.getApplication().getPackageManager().getLaunchIntentForPackage(packageName);
                        if (launchIntentForPackage != null) {
                            launchIntentForPackage.putExtra("type", "110");
                            launchIntentForPackage.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            AndroidUtil.getApplication().startActivity(launchIntentForPackage);
                        }
                    }
                    event = "clickOpenAppButton";
                } else if (this == taskDetailActivity.stepThree) {
                    // Without a cached config or a device uuid, nothing is sent and the overlay
                    // stays hidden, yet the rewards event is still reported.
                    ConfigResponse config = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
                    if (config != null) {
                        Log.d("RewardsLog", "BT config ready");
                        DeviceInfo deviceInfo = config.device;
                        if (deviceInfo != null && deviceInfo.uuid != null) {
                            Log.d("RewardsLog", "BT uid ready");
                            String uuid = deviceInfo.uuid;
                            taskDetailActivity.loadContainer.setVisibility(View.VISIBLE);
                            String offerId = taskDetailActivity.offerItem.offerId;
                            TaskDetailCallback taskDetailCallback = new TaskDetailCallback(taskDetailActivity);
                            // If the uuid or offer id is empty, the failure goes straight to the
                            // callback and no request is made.
                            if (!TextUtils.isEmpty(uuid) && !TextUtils.isEmpty(offerId)) {
                                String url = "https://h5.rewards.example" + "/api/new/task/download/increase";
                                JSONObject body = null;
                                // The request is skipped when the body cannot be built
                                boolean bodyReady = true;
                                try {
                                    body = RequestBuilder.newJsonBody();
                                    body.put("uid", UserCoinManager.getInstance().uid);
                                    body.put("taskId", offerId);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    bodyReady = false;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                if (bodyReady) {
                                    // The uid travels in both the headers and the body; the token
                                    // and sid travel only in the headers.
                                    HashMap<String, String> headers = new HashMap<>();
                                    headers.put("uid", UserCoinManager.getInstance().uid);
                                    headers.put("token", UserCoinManager.getInstance().token);
                                    headers.put("sid", UserCoinManager.getInstance().sid);
                                    RequestBuilder.post(url, headers, body, new NullableBalanceCallback(taskDetailCallback));
                                }
                            } else {
                                taskDetailCallback.onFailure("you should login first before userCoin");
                            }
                        }
                    }
                    event = "clickGetRewardsButton";
                } else {
                    return;
                }
                // The event name comes from the branch taken, with the same detail format as the
                // page-view event.
                AppUtils.reportEvent(event, "taskDetailsPage", detail, null);
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        this.background = findViewById(R.id.bg);
        // getHeight() is 0 before the first layout, so sizes that depend on layout can only be
        // used after a layout pass.
        this.background.getViewTreeObserver().addOnGlobalLayoutListener(new ItemBackgroundLayoutListener(this));
        this.indexText = (TextView) findViewById(R.id.index);
        this.iconView = (ImageView) findViewById(R.id.icon);
        // Loads any icon URL that was stored before the child views existed.
        setIcon(this.iconUrl);
        this.titleText = (TextView) findViewById(R.id.title);
        this.descText = (TextView) findViewById(R.id.desc);
        this.buttonView = findViewById(R.id.button);
        this.buttonView.getViewTreeObserver().addOnGlobalLayoutListener(new ButtonBackgroundLayoutListener(this));
        this.buttonView.setOnClickListener(this);
    }

    public void setIcon(String iconUrl) {
        this.iconUrl = iconUrl;
        // With no view yet or an empty URL, only the URL is kept.
        if (this.iconView == null || TextUtils.isEmpty(iconUrl)) {
            return;
        }
        com.bumptech.glide.RequestManager manager = Glide.with(this);

        com.bumptech.glide.RequestBuilder<Drawable> builder = manager.load(iconUrl);
        // The 10dp corner radius is converted to pixels before Glide rounds the bitmap.
        builder.apply(RequestOptions.bitmapTransform(new RoundedCorners(AppUtils.dpToPx(10.0f))));
        builder.into(this.iconView);
    }

    public final void updateButtonBackground() {
        int[] colors;
        if (this.enabled) {
            // Enabled rows get a two-colour left-to-right gradient; disabled rows repeat one
            // colour, which gives a flat fill.
            colors = new int[]{AndroidUtil.toOpaqueColor(16465257), AndroidUtil.toOpaqueColor(16342919)};
        } else {
            colors = new int[]{AndroidUtil.toOpaqueColor(14145495), AndroidUtil.toOpaqueColor(14145495)};
        }
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        // Half the height makes pill-shaped ends; integer division means 40 px or 41 px gives a
        // radius of 20.
        gradientDrawable.setCornerRadius(this.buttonView.getHeight() / 2);
        this.buttonView.setBackground(gradientDrawable);
    }

    public void setCallback(StepCallback callback) {
        this.callback = callback;
    }

    public void setDesc(String desc) {
        if (this.descText != null) {
            this.descText.setText(desc);
        }
    }

    public void setEnable(boolean enabled) {
        this.enabled = enabled;
        if (this.buttonView != null) {
            updateButtonBackground();
        }
    }

    public void setIndex(int index) {
        String label;
        if (this.indexText != null) {
            this.indexText.setText("" + index);
        }
        if (this.iconView != null) {
            // Only step one shows the icon.
            this.iconView.setVisibility(index == 1 ? View.VISIBLE : View.GONE);
        }
        if (this.buttonView != null) {
            // Indexes other than 1 to 3 leave the button text unchanged.
            if (index == 1) {
                label = "Open the link";
            } else if (index == 2) {
                label = "Open the app";
            } else if (index != 3) {
                return;
            } else {
                label = "Get Rewards";
            }
            this.buttonView.setText(label);
        }
    }

    public void setTitle(String title) {
        if (this.titleText != null) {
            this.titleText.setText(title);
        }
    }

    /**
     * Declares no methods; onClick only checks it for null and casts it to the activity.
     */
    public interface StepCallback {}
}
