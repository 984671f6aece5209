package app.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
        String reward = "Welcome! + " + userInfo.setting.currencySymbol + userInfo.newUserRewardAmount;
        return popupView(reward, "Claim", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose(NewUserPopupFragment.this);
                }
            }
        });
    }
}
