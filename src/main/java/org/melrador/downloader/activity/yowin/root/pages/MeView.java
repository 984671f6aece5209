/*
 * The me tab is a web page whose layout is inflated in its constructor. After inflation it
 * registers for "HN_Me" bus messages and for BTSDK state, and it removes both on detach. On HN_Me,
 * what 1 forwards an exchange request to the web page (ParkView sends it when the park page asks
 * to exchange), and what 0 refreshes the presenter. BTSDK code 1 hides the loading overlay and
 * marks the presenter ready.
 */
package org.melrador.downloader.activity.yowin.root.pages;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import app.handler.BtSdkHandler;
import app.handler.StateListener;
import app.messaging.MessageBus;

import org.json.JSONException;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.activity.yowin.root.pages.ywwebpage.YWWebPage;
import org.melrador.downloader.state.HandlerManager;
import org.melrador.downloader.state.State;
import org.melrador.yowin.R;

public class MeView extends YWWebPage implements MessageBus.MessageListener, StateListener {

    @Override
    public void onMessage(String from, Message msg) {
        int what=msg.what;
        // A JSONException from sendToH5 is printed and dropped, so the message has no other
        // effect.
        try {
            if (from.equals("HN_Me")) {
                if(what==1){
                    sendToH5(YWDataMng.WVKey.WVEvent_ad_exchange_req, null);
                }else if(what==0){
                    presenter.refresh();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        MessageBus.getInstance().register("HN_Me",this);
        // The handler is created here, not in the constructor, so onDetachedFromWindow depends on
        // inflation having finished first.
        btSdkHandler=new BtSdkHandler(Looper.getMainLooper(),this);
        HandlerManager.INSTANCE.register(State.BTSDK,btSdkHandler);
    }

    public BtSdkHandler btSdkHandler;

    /**
     * Detached when the activity is destroyed: the buses let go of this page.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MessageBus.getInstance().unregister("HN_Me",this);
        HandlerManager.INSTANCE.unregister(State.BTSDK,btSdkHandler);
    }

    public MeView(Context context, AttributeSet attrs) {
        super(context,attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.yw_root_me,this);
    }

    @Override
    public void onStateChanged(State state, int stateCode) {
        if(state==State.BTSDK){
            if(stateCode==1){
                loadContainer.setVisibility(GONE);
                presenter.ready=true;
            }
        }
    }
}
