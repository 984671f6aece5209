/*
 * Shows one offer's three-step detail screen, built from an offer passed as JSON in the launching
 * intent, and unlocks later steps as the offer's state moves forward. onCreate parses the offer,
 * reads the bundle name and optional remaining count, wires the three step rows, and registers on
 * the message bus for offer updates. onDestroy drops those registrations. onStart and onStop add
 * and remove the offer in the shared TaskDetailMonitor through its executor. onMessage applies
 * state changes for the same offer id and calls refreshStepStates. completeTask closes the reward
 * popup and the screen, then tells balance and task-list listeners.
 */
package org.melrador.downloader.activity.yowin.root.pages.earn.task;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.common.AndroidUtil;
import app.common.UnitConverter;
import app.messaging.MessageBus;
import app.task.RewardPopupFragment;
import app.midano.AddMonitorTask;
import app.midano.AppUtils;
import app.midano.RemoveMonitorTask;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Random;

import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.activity.yowin.network.TaskDetailMonitor;
import org.melrador.downloader.ui.BaseActivity;
import org.melrador.yowin.R;

public class TaskDetailActivity extends BaseActivity implements View.OnClickListener, TaskDetailItemView.StepCallback, MessageBus.MessageListener {
    public String bundleName;
    public TextView coinText;
    public ImageView coinIcon;
    public YWDataMng.OWItem offerItem;
    public ProgressBar loadingBar;
    public View backButton;
    public TextView remainingText;
    public View loadContainer;
    public TaskDetailItemView stepOne;
    public TaskDetailItemView stepTwo;
    public TaskDetailItemView stepThree;
    /**
     * nextInt(98) yields 0 to 97, so the default lies between 1 and 98 inclusive; a "remaining"
     * extra in the intent replaces it.
     */
    public int remainingCount = new Random().nextInt(98) + 1;

    /**
     * Removes the popup fragment and finishes the activity, then always posts a balance message.
     * For the daily and new-user bundles it also posts a what=2 message with the offer id on that
     * bundle's channel; any other bundle name sends only the balance message. bundleName must be
     * non-null because equals is called on it.
     */
    public static void completeTask(TaskDetailActivity activity, RewardPopupFragment rewardPopupFragment) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.remove(rewardPopupFragment);
        transaction.commit();
        activity.finish();

        MessageBus.sendEmptyMessage("HN_Balance", 1);
        if (activity.bundleName.equals(YWDataMng.OWBundle_DailyTask)) {
            MessageBus.sendMessage("HN_DailyTask", 2, activity.offerItem.offerId);
        } else if (activity.bundleName.equals(YWDataMng.OWBundle_NewUserTask)) {
            MessageBus.sendMessage("HN_NewUserTask", 2, activity.offerItem.offerId);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.yw_task_detail);
        this.backButton = findViewById(R.id.back);
        this.backButton.setOnClickListener(this);
        this.coinIcon = (ImageView) findViewById(R.id.ic_coin);
        this.coinText = (TextView) findViewById(R.id.coin);
        this.remainingText = (TextView) findViewById(R.id.remaining);
        this.stepOne = findViewById(R.id.step1);
        // Only step one starts enabled; refreshStepStates turns on the later steps from the offer
        // state.
        this.stepOne.setEnable(true);
        this.stepOne.setIndex(1);
        this.stepOne.setTitle("Click the link below");
        this.stepOne.setDesc("Go to the APP Store to download and install");
        this.stepOne.setCallback(this);
        this.stepTwo = findViewById(R.id.step2);
        this.stepTwo.setEnable(false);
        this.stepTwo.setIndex(2);
        this.stepTwo.setTitle("Install and Open the app");
        this.stepTwo.setDesc("Please open from the button below , otherwise  \nmay not be able to get rewards");
        this.stepTwo.setCallback(this);
        this.stepThree = findViewById(R.id.step3);
        this.stepThree.setEnable(false);
        this.stepThree.setIndex(3);
        this.stepThree.setTitle("Trial for 3 minutes to get rewards");
        this.stepThree.setDesc("After the APP is intalled, register online, otherwise you may not be able to get rewards");
        this.stepThree.setCallback(this);
        this.loadingBar = (ProgressBar) findViewById(R.id.loading);
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setCornerRadius(AndroidUtil.dpToPx(this, 10.0f));
        gradientDrawable.setColor(AndroidUtil.normalizeColor(-1154272461));
        this.loadingBar.setBackground(gradientDrawable);
        this.loadContainer = findViewById(R.id.load_container);
        // Swallow clicks while the loading overlay is shown
        this.loadContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {}
        });
        // INVISIBLE keeps the overlay's layout space; the step-three button in TaskDetailItemView
        // makes it visible while the reward request runs.
        this.loadContainer.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();

        // The "param" extra must hold an offer as JSON, because offerItem and its fields are used
        // directly from here on.
        this.offerItem = new Gson().fromJson(intent.getStringExtra("param"), YWDataMng.OWItem.class);
        // Must be non-null, since equals is called on it below and in completeTask.
        this.bundleName = intent.getStringExtra("bundle");
        if (intent.hasExtra("remaining")) {
            this.remainingCount = intent.getIntExtra("remaining", this.remainingCount);
        }
        // For example, an extra of 5 shows "5 Remaining".
        this.remainingText.setText(this.remainingCount + " Remaining");
        this.stepOne.setIcon(this.offerItem.icon);
        // These registrations last until onDestroy, so updates still arrive between onStop and
        // onDestroy.
        MessageBus.getInstance().register("HN_NewUserTask", this);
        MessageBus.getInstance().register("HN_DailyTask", this);

        TextView textView2;
        StringBuilder sb;
        // New-user offers show the converted, rounded revenue with the coin icon hidden. Other
        // bundles show the raw revenue beside the coin icon.
        if (this.bundleName.equals(YWDataMng.OWBundle_NewUserTask)) {
            this.coinIcon.setVisibility(View.GONE);
            textView2 = this.coinText;
            sb = new StringBuilder("+ ₹");
            // Math.round drops any fraction, so the text shows a whole number after the rupee
            // sign.
            sb.append(Math.round(UnitConverter.convert(this.offerItem.revenue, 0, 2)));
        } else {
            textView2 = this.coinText;
            sb = new StringBuilder("+");
            sb.append(this.offerItem.revenue);
        }
        textView2.setText(sb.toString());
        refreshStepStates();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Creates the shared monitor lazily; onStop does the same, so either method can run first.
        if (TaskDetailMonitor.instance == null) {
            TaskDetailMonitor.instance = new TaskDetailMonitor();
        }
        TaskDetailMonitor monitor = TaskDetailMonitor.instance;
        String offerId = this.offerItem.offerId;
        String bundle = this.bundleName;
        String state = this.offerItem.state;
        // Registration is skipped when the offer id or bundle is empty, but onStop still posts a
        // removal for the same id to the same executor.
        if (!TextUtils.isEmpty(offerId) && !TextUtils.isEmpty(bundle)) {
            // The add runs on the monitor's executor, not on the UI thread, and it carries the
            // offer's current state along with the id and bundle.
            monitor.executor.execute(new AddMonitorTask(monitor, offerId, bundle, state));
        }

        // The detail is "offerId,appName,trackingURL"; with %s, a null field prints as "null".
        String detail = String.format("%s,%s,%s", this.offerItem.offerId, this.offerItem.appName, this.offerItem.trackingURL);
        AppUtils.reportEvent("showPage", "taskDetailsPage", detail, null);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (TaskDetailMonitor.instance == null) {
            TaskDetailMonitor.instance = new TaskDetailMonitor();
        }
        TaskDetailMonitor monitor = TaskDetailMonitor.instance;
        String offerId = this.offerItem.offerId;
        // Pairs with the add in onStart, so the offer is watched only while the screen is started.
        monitor.executor.execute(new RemoveMonitorTask(monitor, offerId));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A closed screen takes no more offer updates.
        MessageBus.getInstance().unregister("HN_NewUserTask", this);
        MessageBus.getInstance().unregister("HN_DailyTask", this);
    }

    @Override
    public void onMessage(String key, Message message) {
        // Acts only on what=1 messages from the two task channels. It ignores payloads that are
        // not offers, other offer ids, and unchanged states.
        if ((key.equals("HN_NewUserTask") || key.equals("HN_DailyTask")) && (message.what == 1 || message.what == 1)) {
            Object obj = message.obj;
            if (obj == null || !(obj instanceof YWDataMng.OWItem)) {
                return;
            }
            YWDataMng.OWItem update = (YWDataMng.OWItem) obj;
            if (!update.offerId.equals(this.offerItem.offerId)) {
                return;
            }
            if (this.offerItem.state.equals(update.state)) {
                return;
            }
            String state = update.state;
            if (state == null) {
                state = "";
            }
            // A null new state is stored as empty, which makes refreshStepStates leave steps two
            // and three as they were. For example, a change from "clicked" to "installed" enables
            // step two.
            this.offerItem.state = state;
            refreshStepStates();
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button uses this listener, so other views never reach this check.
        if (v == this.backButton) {
            finish();
        }
    }

    /**
     * Maps the state to a progress level: clicked 0, installed 1, rewarded 2. An empty or unknown
     * state returns after re-enabling step one and leaves the other steps untouched. "installed"
     * gives 1, which enables step two and disables step three; "rewarded" gives 2, which enables
     * both. Step one is never disabled here.
     */
    public final void refreshStepStates() {
        this.stepOne.setEnable(true);
        // Offer states in order of progress
        HashMap<String, Integer> progressByState = new HashMap<>();
        progressByState.put("clicked", 0);
        progressByState.put("installed", 1);
        progressByState.put("rewarded", 2);
        if (TextUtils.isEmpty(this.offerItem.state)) {
            return;
        }
        Integer num = progressByState.get(this.offerItem.state);
        if (num == null) {
            return;
        }
        this.stepTwo.setEnable(num.intValue() >= 1);
        this.stepThree.setEnable(num.intValue() >= 2);
    }
}
