/*
 * Builds the earn tab as a ListView whose adapter is split into sections keyed by layout id:
 * balance, banner, tip, new-user title and list, daily title and daily items. Data arrives as
 * MessageBus messages under HN_Balance, HN_DailyTask and HN_NewUserTask and is read from the
 * shared YWDataMng instance; a START state comes separately from HandlerManager. The loading
 * overlay is hidden once balance, both task lists and start have been reported, in any order. A
 * what 2 message marks one offer completed and rebuilds that section in sorted order.
 */
package org.melrador.downloader.activity.yowin.root.pages;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.handler.StartHandler;
import app.handler.StateListener;
import app.earn.page.EarnClickListener;
import app.earn.task.DailyTaskItem;
import app.earn.task.EarnAdapter;
import app.earn.task.NewTaskListHolder;
import app.earn.task.NewTaskTitleItem;
import app.earn.task.DailyTaskTitleItem;
import app.earn.task.TipItem;
import app.earn.task.BannerListHolder;
import app.earn.task.BalanceItem;
import app.messaging.MessageBus;
import app.common.AndroidUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.state.HandlerManager;
import org.melrador.downloader.state.State;
import org.melrador.yowin.R;

public class EarnView extends LinearLayout implements EarnAdapter.EarnAdapterListener, MessageBus.MessageListener, StateListener {

    public EarnAdapter adapter;
    public ListView listView;
    public BalanceItem balanceItem;
    public BannerListHolder bannerItem;
    public TipItem tipItem;
    public NewTaskTitleItem newUserTitleItem;
    public NewTaskListHolder newUserItem;
    public DailyTaskTitleItem dailyTitleItem;
    /**
     * This same list object is handed to updateSection and later cleared and refilled in place,
     * never replaced.
     */
    public List<DailyTaskItem> dailyItems;

    /**
     * The four readiness flags are only ever set to true here, and checkReady reads all of them.
     */
    public boolean balanceLoaded;
    public View loadContainer;
    public ProgressBar loadingBar;
    public boolean dailyLoaded,newUserLoaded;
    public boolean startReady;
    public StartHandler startHandler;

    public EarnView(Context context, AttributeSet attrs) {
        super(context,attrs);
        LayoutInflater.from(context).inflate(R.layout.yw_root_earn,this);
        setBackgroundColor(AndroidUtil.toOpaqueColor(0xffffff));
        listView=findViewById(R.id.view_list);

        adapter = new EarnAdapter(getContext(),this);

        balanceItem=new BalanceItem(0,"0");
        adapter.updateSection(R.layout.yw_earn_balance, Arrays.asList(new BalanceItem[]{balanceItem}));

        bannerItem=new BannerListHolder();
        for(int i=0;i<2;i++){
            bannerItem.entries.add(new BannerListHolder.BannerEntry(""+i,"url_"+i));
        }
        adapter.updateSection(R.layout.yw_earn_banner,Arrays.asList(new BannerListHolder[]{bannerItem}));

        tipItem=new TipItem();
        adapter.updateSection(R.layout.yw_earn_tip,Arrays.asList(new TipItem[]{tipItem}));

        newUserTitleItem=new NewTaskTitleItem();
        adapter.updateSection(R.layout.yw_earn_newtask_title,Arrays.asList(new NewTaskTitleItem[]{newUserTitleItem}));

        newUserItem=new NewTaskListHolder();
        adapter.updateSection(R.layout.yw_earn_newtask,Arrays.asList(new NewTaskListHolder[]{newUserItem}));

        dailyTitleItem=new DailyTaskTitleItem();
        adapter.updateSection(R.layout.yw_earn_dailytask_title,Arrays.asList(new DailyTaskTitleItem[]{dailyTitleItem}));

        dailyItems=new ArrayList<>();
        adapter.updateSection(R.layout.yw_earn_dailytask,dailyItems);

        listView.setAdapter(adapter);

        loadingBar=(ProgressBar)findViewById(R.id.loading);
        GradientDrawable background = new GradientDrawable();
        // 设置圆角半径
        float cornerRadius = AndroidUtil.dpToPx(getContext(),10.0F);
        background.setCornerRadius(cornerRadius);
        // 设置背景颜色
        background.setColor(AndroidUtil.normalizeColor(0xbb333333)); // 设置背景颜色为灰色
        loadingBar.setBackground(background);
        loadContainer=findViewById(R.id.load_container);
        loadContainer.setOnClickListener(new EarnClickListener(this));

        Log.d("YowinLog","Handler regist HN_Balance, HN_DailyTask, HN_NewUserTask");
        MessageBus.getInstance().register("HN_Balance",this);
        MessageBus.getInstance().register("HN_DailyTask",this);
        MessageBus.getInstance().register("HN_NewUserTask",this);
        // The handler runs on the main looper and delivers START state changes to onStateChanged.
        startHandler=new StartHandler(Looper.getMainLooper(),this);
        HandlerManager.INSTANCE.register(State.START,startHandler);
    }

    /**
     * Detached when the activity is destroyed: the buses let go of this page.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Every bus label and the state registered in the constructor is removed here, so a
        // destroyed page stops getting updates.
        MessageBus.getInstance().unregister("HN_Balance",this);
        MessageBus.getInstance().unregister("HN_DailyTask",this);
        MessageBus.getInstance().unregister("HN_NewUserTask",this);
        HandlerManager.INSTANCE.unregister(State.START,startHandler);
    }

    /**
     * The overlay is hidden only when all four flags are true. Each flag setter calls this method,
     * so with balance, then daily, then new-user, then start arriving, only the fourth call hides
     * it.
     */
    public void checkReady(){
        Log.d("YowinLog","checkReady "+balanceLoaded+dailyLoaded+newUserLoaded+startReady);
        if(balanceLoaded){
            if(dailyLoaded&&newUserLoaded){
                if(startReady) {
                    loadContainer.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * Sorts the shared daily list so open tasks come first, then wraps each item in a
     * DailyTaskItem in that order.
     */
    public void refreshDailyTasks(){
        dailyItems.clear();
        YWDataMng.INSTANCE().orderDailyTasks();
        for (YWDataMng.OWItem item: YWDataMng.INSTANCE().dailyTasks){
            DailyTaskItem taskItem=new DailyTaskItem(item);
            dailyItems.add(taskItem);
        }
        adapter.notifyDataSetChanged();
    }

    public void refreshNewUserTasks(){
        newUserItem.entries.clear();
        YWDataMng.INSTANCE().orderNewUserTasks();
        for (YWDataMng.OWItem item: YWDataMng.INSTANCE().newUserTasks){
            // nextInt(98) yields 0 to 97, so remaining is 1 to 98. It is drawn again for each item
            // on every refresh.
            int remaining=new Random().nextInt(98)+1;
            NewTaskListHolder.NewTaskItem taskItem=new NewTaskListHolder.NewTaskItem(item,remaining);
            newUserItem.entries.add(taskItem);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMessage(String from, Message msg) {
        int what=msg.what;
        if(from.equals("HN_Balance")){
            if(what==0){
                // A null balanceInfo still counts as loaded. When it is set, userCoin must be
                // non-null.
                if (YWDataMng.INSTANCE().balanceInfo!=null) {
                    balanceItem.coins=YWDataMng.INSTANCE().balanceInfo.userCoin.convertible;
                    balanceItem.balance=YWDataMng.INSTANCE().balanceInfo.balanceAmount;
                }
                balanceLoaded=true;
                checkReady();
            }
        }else if (from.equals("HN_DailyTask")){
            if(what==0) {
                dailyLoaded=true;
                checkReady();
                // Each arrival sets its flag before the list is rebuilt, so the overlay can hide
                // as soon as the fourth source arrives.
                refreshDailyTasks();
            }else if(what==2){
                if (msg.obj instanceof String) {
                    YWDataMng.INSTANCE().updateDailyTaskState((String)msg.obj,"completed");
                    refreshDailyTasks();
                }
            }
        }else if (from.equals("HN_NewUserTask")){
            if(what==0) {
                newUserLoaded=true;
                checkReady();
                refreshNewUserTasks();
            }else if(what==2){
                if (msg.obj instanceof String) {
                    YWDataMng.INSTANCE().updateNewUserTaskState((String)msg.obj,"completed");
                    refreshNewUserTasks();
                }
            }
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * The view is inflated with a null parent, so layout params from the XML root are not applied
     * until the caller adds it to a parent.
     */
    public final View inflateView(int layoutId) {
        return LayoutInflater.from(getContext()).inflate(layoutId, null);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onStateChanged(State state, int stateCode) {
        if(state==State.START){
            if(stateCode==1){
                startReady=true;
                checkReady();
            }
        }
    }

}
