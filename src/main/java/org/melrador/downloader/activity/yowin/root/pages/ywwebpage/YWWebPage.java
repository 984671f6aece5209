package org.melrador.downloader.activity.yowin.root.pages.ywwebpage;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.gson.Gson;

import app.fragment.endcard.EndcardView;
import app.messaging.MessageBus;
import app.midano.UserCoinManager;
import app.webpage.ui.WebPageClickListener;

import org.json.JSONException;
import org.json.JSONObject;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.yowin.R;

/**
 * Base of the Park and Me tabs: an H5 page shown in an SDK end-card WebView that the presenter
 * puts into contentContainer, with a loading overlay until the SDK is ready. Answers the page's
 * requests (YWDataMng.WVKey) and sends it app events.
 */
public class YWWebPage extends RelativeLayout implements EndcardView.EndcardListener {

    public EndcardView presenter = new EndcardView();
    public RelativeLayout contentContainer;
    public View loadContainer;

    public YWWebPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Subclasses inflate their layout after super(...), so the views are found here.
     */
    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        contentContainer = findViewById(R.id.content_container);
        loadContainer = findViewById(R.id.load_container);
        loadContainer.setOnClickListener(new WebPageClickListener(this));
    }

    /** Tells the page that its tab is shown. */
    public void showAd() {
        try {
            sendToH5(YWDataMng.WVKey.WVEvent_ad_show, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Passes a back press to the page. */
    public void requestAdBack() {
        try {
            sendToH5(YWDataMng.WVKey.WVEvent_ad_back_req, null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Null data is sent as an empty object; other data must be JSON object text.
     */
    public void sendToH5(String event, String data) throws JSONException {
        presenter.sendToEc(event, data == null ? new JSONObject() : new JSONObject(data));
    }

    /**
     * Answers login and user-info requests, and switches tab on a tab request. With reload set,
     * the target page (Park 1, Me 2) is told to reload through HN_Park / HN_Me 0.
     */
    public void handleH5Message(String event, JSONObject data) throws JSONException {
        Gson gson = new Gson();
        if (event.equals(YWDataMng.WVKey.WVEvent_h5_login_req)) {
            YWDataMng.WVLoginRsp rsp = new YWDataMng.WVLoginRsp();
            rsp.login = TextUtils.isEmpty(UserCoinManager.getInstance().token) ? 0 : 1;
            sendToH5(YWDataMng.WVKey.WVEvent_ad_login_rsp, gson.toJson(rsp));
        } else if (event.equals(YWDataMng.WVKey.WVEvent_h5_userinfo_req)) {
            YWDataMng.WVUserInfoRsp rsp = new YWDataMng.WVUserInfoRsp();
            YWDataMng.BalanceInfo balanceInfo = YWDataMng.INSTANCE().balanceInfo;
            if (balanceInfo != null) {
                rsp.coin = balanceInfo.userCoin.convertible;
                rsp.balance = balanceInfo.balanceAmount;
            }
            rsp.uid = UserCoinManager.getInstance().uid;
            sendToH5(YWDataMng.WVKey.WVEvent_ad_userinfo_rsp, gson.toJson(rsp));
        } else if (event.equals(YWDataMng.WVKey.WVEvent_h5_tab_req)) {
            YWDataMng.WVTabReq req = gson.fromJson(data == null ? "{}" : data.toString(), YWDataMng.WVTabReq.class);
            MessageBus.sendEmptyMessage("HN_Tab", req.index);
            if (req.reload == 1) {
                if (req.index == 1) {
                    MessageBus.sendEmptyMessage("HN_Park", 0);
                } else if (req.index == 2) {
                    MessageBus.sendEmptyMessage("HN_Me", 0);
                }
            }
        }
    }

    @Override
    public void onError(String message) {
        Log.d("YowinLog", "YWWebPage onError:" + message);
    }

    /**
     * A page message is {event, data}; without "event" it is dropped.
     */
    @Override
    public void onMessage(JSONObject message) {
        try {
            String event = message.getString("event");
            JSONObject data = message.has("data") ? message.getJSONObject("data") : null;
            handleH5Message(event, data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
