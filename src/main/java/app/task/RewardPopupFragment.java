package app.task;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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
        String reward = YWDataMng.OWBundle_NewUserTask.equals(bundleName)
                ? "+ \u20B9" + Math.round(UnitConverter.convert(item.revenue, 0, 2)) : "+" + item.revenue;
        return popupView(reward, "OK", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClose();
                }
            }
        });
    }
}
