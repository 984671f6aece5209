/*
 * Hosts the earn, park and me tab pages from one layout and switches between them by showing one
 * and hiding the others. It listens for the BTSDK state through HandlerManager; on code 1 it
 * attaches the me and park presenters. It also registers under "HN_Tab" with the shared
 * MessageRouter, and treats what 1 there as a back request: it goes to the visible web page, or to
 * an exit hint on the earn tab. Both registrations are removed on detach.
 */
package org.melrador.downloader.activity.yowin.root;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import app.handler.BtSdkHandler;
import app.handler.StateListener;
import app.midano.AppUtils;
import app.routing.MessageRouter;

import java.util.ArrayList;
import java.util.List;

import org.melrador.downloader.activity.yowin.root.pages.EarnView;
import org.melrador.downloader.activity.yowin.root.pages.MeView;
import org.melrador.downloader.activity.yowin.root.pages.ParkView;
import org.melrador.downloader.state.HandlerManager;
import org.melrador.downloader.state.State;
import org.melrador.yowin.R;

public class RootContainer extends RelativeLayout implements MessageRouter.RouteListener,StateListener {

    public EarnView earnPage;
    public ParkView parkPage;
    public MeView mePage;
    public int currentTab;
    public BtSdkHandler btSdkHandler;
    public List<MessageRouter.RouteHandler> routes;
    public MessageRouter.RouteHandler route;

    /**
     * The pages are looked up before the handler and route are registered, so any callback that
     * arrives later finds them set.
     */
    public RootContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.yw_root_container,this);
        earnPage=findViewById(R.id.item_earn);
        parkPage=findViewById(R.id.item_park);
        mePage=findViewById(R.id.item_me);
        btSdkHandler=new BtSdkHandler(Looper.getMainLooper(),this);
        HandlerManager.INSTANCE.register(State.BTSDK,btSdkHandler);
        // register this container for "HN_Tab" routes
        if(MessageRouter.instance==null){
            MessageRouter.instance=new MessageRouter();
        }
        MessageRouter router=MessageRouter.instance;
        route=new MessageRouter.RouteHandler("HN_Tab",this);
        // Handlers are kept in one list per key, made on first registration. The container keeps a
        // reference to that list so onDetachedFromWindow can remove its own route from it.
        routes=router.handlersByKey.get("HN_Tab");
        if(routes==null){
            routes=new ArrayList<>();
            router.handlersByKey.put("HN_Tab",routes);
        }
        routes.add(route);
    }

    /**
     * The container is detached when its activity is destroyed; a recreated activity's container
     * takes the back routes and states from then on.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        routes.remove(route);
        HandlerManager.INSTANCE.unregister(State.BTSDK,btSdkHandler);
    }

    /**
     * Indexes 0 to 2 show the earn, park and me page. Any other index hides all three and does
     * nothing else. Earn only reports a page event, while park and me ask their page to show an
     * ad.
     */
    public void selectTab(int index){
        currentTab=index;
        earnPage.setVisibility(index==0?View.VISIBLE:View.INVISIBLE);
        parkPage.setVisibility(index==1?View.VISIBLE:View.INVISIBLE);
        mePage.setVisibility(index==2?View.VISIBLE:View.INVISIBLE);

        if(index==0){
            AppUtils.reportEvent("showPage","taskPage",null,null);
        }else if(index==1){
            parkPage.showAd();
        }else if(index==2){
            mePage.showAd();
        }
    }

    @Override
    public void onStateChanged(State state, int stateCode) {
        Log.d("YowinLog","onState:"+state+" arg:"+stateCode);
        if(state==State.BTSDK){
            if(stateCode==1){
                mePage.presenter.attach(509,13,mePage.contentContainer,mePage);
                parkPage.presenter.attach(510,14,parkPage.contentContainer,parkPage);
            }
        }
    }

    @Override
    public void onRouted(String tag, Message msg) {
        int what=msg.what;
        if (tag.equals("HN_Tab")) {
            if(what==1){
                if(currentTab==1){
                    parkPage.requestAdBack();
                }else if(currentTab==2){
                    mePage.requestAdBack();
                }else{
                    MessageRouter.ExitConfirm.showExitHint();
                }
            }
        }
    }
}
