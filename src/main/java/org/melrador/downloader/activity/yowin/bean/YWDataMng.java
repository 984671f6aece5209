/*
 * Holds the app's shared data in one lazily created instance: the user and balance info, plus two
 * lists of offer items, one for new-user tasks and one for daily tasks. The nested classes hold
 * only public fields, and their common base, GsonObject, adds nothing but a shared type. Callers
 * set an item's state by offerId and then reorder its list so that items not yet "completed" come
 * first. The WVKey strings name the events passed between the web page and the app.
 */
package org.melrador.downloader.activity.yowin.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class YWDataMng {

    /**
     * TaskDetailMonitor compares an entry's bundleId with the two OWBundle values to choose
     * whether to notify "HN_NewUserTask" or "HN_DailyTask"; a bundle matching neither gets no
     * message.
     */
    public static String OWBundle_NewUserTask = "org.melrador.yowin1";
    public static String OWBundle_DailyTask = "org.melrador.yowin2";
    public static String OWChannel_NewUserTask = "channel1";
    public static String OWChannel_DailyTask = "channel2";

    public static class WVUserInfoRsp extends GsonObject {
        public long coin;
        public String balance;
        public String uid;
    }

    public static class WVLoginRsp extends GsonObject {
        public int login;
    }

    /**
     * Each pair groups an h5 request with the app-side event. ParkView matches h5_tab_req and
     * h5_exchange_req, and MeView sends ad_exchange_req.
     */
    public interface WVKey {
        //H5登录
        String WVEvent_h5_login_req = "h5_login_req";
        String WVEvent_ad_login_rsp = "ad_login_rsp";

        //H5发送标签页的显示逻辑给AD
        String WVEvent_h5_tab_req = "h5_tab_req";
        String WVEvent_ad_show = "ad_show";

        //H5激活AD中的回退逻辑
        String WVEvent_h5_back_rsp = "h5_back_rsp";
        String WVEvent_ad_back_req = "ad_back_req";

        //H5获取用户信息
        String WVEvent_h5_userinfo_req = "h5_userinfo_req";
        String WVEvent_ad_userinfo_rsp = "ad_userinfo_rsp";

        //H5请求AD进行提现
        String WVEvent_h5_exchange_req = "h5_exchange_req";
        String WVEvent_ad_exchange_req = "ad_exchange_req";
    }

    public static class WVTabReq extends GsonObject {
        public int index;
        public int reload;
    }

    public static class GsonObject {
    }

    private static YWDataMng instance;

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * all pages read and change one set of lists.
     */
    public static YWDataMng INSTANCE() {
        if (instance == null) {
            instance = new YWDataMng();
        }
        return instance;
    }
    
    public static class UserInfo extends GsonObject {
        public static class Settings {
            public String currencySymbol;
            public String country;
            public String lan;
            public String timeZone;
        }

        public String uid;
        public String token;
        public String country;
        public String lan;
        public int timeZone;
        public String orgData;
        public long registerTime;
        public boolean newUser;
        public Settings setting;
        public long newUserRewardAmount;
    }

    public static class BalanceInfo extends GsonObject {
        public static class UserCoin {
            public long convertible;
        }

        public String balanceAmount;
        public UserCoin userCoin;
    }

    public static class OWItem extends GsonObject {
        public static int State_clicked = 0;
        public static int State_installed = 1;
        public static int State_reward = 2;

        public String getState() {
            return state;
        }

        public String offerId;
        public String appId;
        public String appName;
        public String icon;
        public String landingPage;
        public String trackingURL;
        public int revenue;
        public String currency;
        public String description;
        /**
         * Both ordering methods call equals on this field, so it must be non-null on every item in
         * a list before that list is sorted.
         */
        public String state;
    }

    public static class OWReward extends GsonObject {
        public String name;
        public String appId;
        public String cid;
        public int ot;
        public String icon;
        public String title;
        public String descn;
        public int price;
    }

    public UserInfo userInfo;
    public BalanceInfo balanceInfo;
    /**
     * Both lists start empty, so the order, update and refresh calls work even before any task
     * data is stored.
     */
    public List<OWItem> newUserTasks=new ArrayList<>();
    public List<OWItem> dailyTasks=new ArrayList<>();

    /**
     * Items whose state is not "completed" sort before completed ones. Collections.sort is stable,
     * so each group keeps its previous order. For example, [A done, B open, C done, D open]
     * becomes [B, D, A, C].
     */
    public void orderDailyTasks(){
        Comparator<OWItem> comparator=new Comparator<OWItem>() {
            @Override
            public int compare(OWItem t1, OWItem t2) {
                boolean s1Completed = t1.state.equals("completed");
                boolean s2Completed = t2.state.equals("completed");
                if ((s1Completed && s2Completed) || (!s1Completed && !s2Completed)) {
                    return 0;
                } else if (!s1Completed && s2Completed) {
                    return -1;
                } else {
                    return 1;
                }
            }
        };
        Collections.sort(dailyTasks,comparator);
    }


    /**
     * Applies the same rule as orderDailyTasks, open items first and stable within each group, to
     * the new-user list.
     */
    public void orderNewUserTasks(){
        Comparator<OWItem> comparator=new Comparator<OWItem>() {
            @Override
            public int compare(OWItem t1, OWItem t2) {
                boolean s1Completed = t1.state.equals("completed");
                boolean s2Completed = t2.state.equals("completed");
                if ((s1Completed && s2Completed) || (!s1Completed && !s2Completed)) {
                    return 0;
                } else if (!s1Completed && s2Completed) {
                    return -1;
                } else {
                    return 1;
                }
            }
        };
        Collections.sort(newUserTasks,comparator);
    }


    /**
     * Only the first item whose offerId matches is changed, and the loop then stops. An unknown id
     * changes nothing. EarnView passes "completed" here and then reorders the list, so the item
     * moves behind the open ones.
     */
    public void updateDailyTaskState(String offerId,String state){
        for(OWItem item: dailyTasks){
            if(item.offerId.equals(offerId)){
                item.state=state;
                break;
            }
        }
    }

    /**
     * Same first-match rule as updateDailyTaskState, applied to the new-user list.
     */
    public void updateNewUserTaskState(String offerId,String state){
        for(OWItem item: newUserTasks){
            if(item.offerId.equals(offerId)){
                item.state=state;
                break;
            }
        }
    }



}
