/*
 * Shows a coin count and a cash balance in a card, and turns taps on either panel into bus
 * messages plus an analytics event. Values may be set before inflation: the setters store them in
 * fields and write to the text views only once those exist. onFinishInflate then replays the
 * stored values after looking the views up. A layout listener holding this view is attached to the
 * background view's tree observer when inflation finishes.
 */
package org.melrador.downloader.activity.yowin.root.pages.earn;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.common.AndroidUtil;
import app.earn.task.BalanceLayoutListener;
import app.messaging.MessageBus;
import app.midano.AppUtils;

import org.melrador.yowin.R;

public class BalanceView extends LinearLayout implements View.OnClickListener {

    public long coins;
    public String balance;

    public TextView coinText;
    public TextView balanceText;
    public View background;
    public View coinPanel;
    public View cashOutPanel;

    public BalanceView(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    @Override
    public void onFinishInflate(){
        super.onFinishInflate();

        background = this.findViewById(R.id.bg);

        ViewTreeObserver vto = background.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new BalanceLayoutListener(this));

        coinText = (TextView)this.findViewById(R.id.text_coin);
        this.setCoins(this.coins);

        balanceText = (TextView)this.findViewById(R.id.text_balance);
        this.setBalance(this.balance);

        coinPanel = this.findViewById(R.id.pan_coin);
        coinPanel.setOnClickListener(this);

        cashOutPanel = this.findViewById(R.id.pan_balance);
        cashOutPanel.setOnClickListener(this);
    }

    /**
     * Paints the background view with a left-to-right two-color gradient and 10dp rounded corners;
     * it reads background, so it only works after onFinishInflate has run.
     */
    public void applyBackground(){
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{
            AndroidUtil.toOpaqueColor(0xff6106),
                AndroidUtil.toOpaqueColor(0xff8f45),
        });

        bg.setCornerRadius(AppUtils.dpToPx(10.0F));

        background.setBackground(bg);
    }

    public void setCoins(long coins){
        this.coins = coins;
        // Before inflation coinText is null, so only the field changes; onFinishInflate shows the
        // stored value later.
        if(coinText != null)
            coinText.setText(this.coins+"");
    }

    public void setBalance(String balance){
        this.balance = balance;
        if(balanceText != null) {
            balanceText.setText("\u20b9 "+this.balance);
        }
    }

    @Override
    public void onClick(View view) {
        String ev = "";
        // Views are compared by identity, and a click from any other view returns early, so no
        // event is reported for it.
        if(coinPanel == view) {
            // Both messages go out with argument 1 before the event is reported; the cash-out
            // branch below sends the tab message with 2 instead.
            MessageBus.sendEmptyMessage("HN_Tab", 1);
            MessageBus.sendEmptyMessage("HN_Park", 1);
            ev = "clickCoinPark";
        }else if(cashOutPanel == view){
            MessageBus.sendEmptyMessage("HN_Tab", 2);
            MessageBus.sendEmptyMessage("HN_Me", 1);
            ev = "clickCashOut";
        } else {
            return;
        }

        AppUtils.reportEvent(ev,"taskPage", null, null);
    }
}
