package app.task;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.melrador.downloader.activity.yowin.bean.YWDataMng;

import app.common.UnitConverter;
import app.fragment.BaseFragment;

/**
 * The popup that a successful "Get Rewards" claim shows over the task detail screen: the offer's
 * reward in coins, and a button that closes it through the listener.
 */
public class RewardPopupFragment extends BaseFragment {
    public RewardPopupListener listener;
    public YWDataMng.OWItem item;
    public String bundleName;

    public interface RewardPopupListener {
        void onClose();
    }

    public void bindItem(YWDataMng.OWItem item, String bundleName) {
        this.item = item;
        this.bundleName = bundleName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout root = new FrameLayout(getContext());
        root.setBackgroundColor(0xaa000000);
        root.setClickable(true);
        LinearLayout panel = new LinearLayout(getContext());
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setGravity(Gravity.CENTER);
        panel.setBackgroundColor(Color.WHITE);
        panel.setPadding(48, 48, 48, 48);
        TextView reward = new TextView(getContext());
        reward.setTextColor(Color.BLACK);
        reward.setText(YWDataMng.OWBundle_NewUserTask.equals(bundleName)
                ? "+ \u20B9" + Math.round(UnitConverter.convert(item.revenue, 0, 2)) : "+" + item.revenue);
        Button close = new Button(getContext());
        close.setText("OK");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
        panel.addView(reward);
        panel.addView(close);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}
