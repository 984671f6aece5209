/*
 * The park tab web page. It decodes JSON messages from the page into an event name and optional
 * data, then passes them to handleH5Message. After the base handling, that method looks for a tab
 * request whose "sub" object carries the exchange event and relays it to the me tab as HN_Me what
 * 1. sendToH5 wraps the data string in a JSONObject before handing it to the presenter. An HN_Park
 * what 0 refreshes the page, and BTSDK code 1 hides the overlay.
 */
package org.melrador.downloader.activity.yowin.root.pages;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;

import com.google.gson.Gson;

import app.handler.BtSdkHandler;
import app.handler.StateListener;
import app.messaging.MessageBus;

import org.json.JSONException;
import org.json.JSONObject;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.activity.yowin.root.pages.ywwebpage.YWWebPage;
import org.melrador.downloader.state.HandlerManager;
import org.melrador.downloader.state.State;
import org.melrador.yowin.R;

public class ParkView extends YWWebPage implements MessageBus.MessageListener, StateListener {
    @Override
    public void onError(String message) {
        Log.d("YowinLog","ParkView onError:"+message);
    }

    @Override
    public void onMessage(JSONObject message) {
        Log.d("YowinLog", "onReceiveYWMessage: "+message.toString());
        //解析event字段
        try {
            String event = message.getString("event");
            JSONObject data = message.has("data")?message.getJSONObject("data"):null;
            handleH5Message(event,data);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendToH5(String event, String data) throws JSONException {
        // A null data becomes an empty JSONObject. Non-null data must be valid JSON object text,
        // or the JSONObject constructor throws to the caller.
        presenter.sendToEc(event, data == null ? new JSONObject() : new JSONObject(data));
    }


    @Override
    public void onMessage(String label, Message msg) {
        if(label.equals("HN_Park")){
            if(msg.what==0) {
                presenter.refresh();
            }
        }
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();
        MessageBus.getInstance().register("HN_Park",this);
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
        MessageBus.getInstance().unregister("HN_Park",this);
        HandlerManager.INSTANCE.unregister(State.BTSDK,btSdkHandler);
    }

    public ParkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(R.layout.yw_root_park,this);
    }

    @Override
    public void handleH5Message(String event, JSONObject data) throws JSONException {
        super.handleH5Message(event,data);
        if(event.equals(YWDataMng.WVKey.WVEvent_h5_tab_req)){
            Gson gson = new Gson();
            YWDataMng.WVTabReq rsp = gson.fromJson(data == null ? "{}" : data.toString(), YWDataMng.WVTabReq.class);
            if(data != null && data.has("sub")){
                JSONObject subObj = data.getJSONObject("sub");
                if(subObj.has("event")){
                    String subEvent = subObj.getString("event");
                    if(subEvent.equals(YWDataMng.WVKey.WVEvent_h5_exchange_req)){
                        MessageBus.sendEmptyMessage("HN_Me",1);
                    }
                }
            }
        }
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
