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

import app.fragment.BaseFragment;

/**
 * The newcomer popup: the reward that the coins server grants a new user, and a button that
 * closes it through the listener. While it shows, YoWinView sends every touch to it.
 */
public class NewUserPopupFragment extends BaseFragment {
    public PopupListener listener;

    public interface PopupListener {
        void onClose(NewUserPopupFragment fragment);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        YWDataMng.UserInfo userInfo = YWDataMng.INSTANCE().userInfo;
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
        reward.setText("Welcome! + " + userInfo.setting.currencySymbol + userInfo.newUserRewardAmount);
        Button claim = new Button(getContext());
        claim.setText("Claim");
        claim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose(NewUserPopupFragment.this);
                }
            }
        });
        panel.addView(reward);
        panel.addView(claim);
        root.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}
