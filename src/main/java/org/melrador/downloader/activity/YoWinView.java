/*
 * Hosts a splash screen over a tabbed root screen and drives user registration, balance loading
 * and task-list loading over HTTP. The constructor inflates both child views, registers two
 * main-looper state handlers with HandlerManager and subscribes to three MessageBus topics;
 * onDetachedFromWindow undoes each of these registrations. Registration starts from initFromConfig
 * once the device id is ready and the cached config holds a device uuid, either in the constructor
 * or later from onStateChanged. A successful registration stores the user info, then either opens
 * the newcomer popup or loads the balance, and requests the new-user and daily task lists. Results
 * go into the YWDataMng singleton and are announced on MessageBus topics.
 */
package org.melrador.downloader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.gson.Gson;

import app.messaging.MessageBus;
import app.downloader.YoWinListener;
import app.midano.AppUtils;
import app.midano.NewUserPopCallback;
import app.midano.UserBalanceCallback;
import app.midano.UserCoinManager;
import app.midano.UserRegisterCallback;
import app.handler.DeviceInfoHandler;
import app.handler.StartHandler;
import app.handler.StateListener;
import app.common.DeviceInfo;
import request.RequestBuilder;
import app.cache.disk.ConfigHolder;
import app.glide.transform.ConfigResponse;
import app.task.NewUserPopupFragment;
import app.fragment.BaseFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.melrador.downloader.activity.yowin.RootView;
import org.melrador.downloader.activity.yowin.SplashView;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.state.HandlerManager;
import org.melrador.downloader.state.State;
import org.melrador.downloader.ui.BaseActivity;
import org.melrador.yowin.R;

public class YoWinView extends LinearLayout implements SplashView.SplashCallback, StateListener, RootView.RootCallback, MessageBus.MessageListener {
    /**
     * SplashView.dismiss sets this to null after removing the splash, which is why the delayed
     * runnable in onAttachedToWindow checks it.
     */
    public SplashView splashView;
    public RootView rootView;
    public DeviceInfoHandler deviceInfoHandler;
    public StartHandler startHandler;

    public YoWinView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflating with this view as root puts the splash and home children inside it, so the
        // findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.layout_yowin, this);
        // Splash
        splashView = findViewById(R.id.splash);
        splashView.setVisibility(VISIBLE);
        splashView.setCallback(this);

        // Root
        rootView = findViewById(R.id.home);
        rootView.setCallback(this);
        // INVISIBLE rather than GONE keeps the root laid out behind the splash until dismiss makes
        // it visible.
        rootView.setVisibility(INVISIBLE);


        // If the device id is already known, registration can start now; otherwise it waits until
        // onStateChanged calls initFromConfig again.
        if (DeviceInfo.getInstance().deviceIdReady) {
            initFromConfig();
        }
        // Both handlers are kept in fields so that onDetachedFromWindow unregisters the same
        // instances it registered here.
        deviceInfoHandler = new DeviceInfoHandler(Looper.getMainLooper(), this);
        startHandler = new StartHandler(Looper.getMainLooper(), this);
        HandlerManager.INSTANCE.register(State.DEVICEINFO, deviceInfoHandler);
        HandlerManager.INSTANCE.register(State.START, startHandler);

        // All three topics are subscribed, but onMessage acts only on HN_Balance.
        MessageBus.getInstance().register("HN_Balance", this);
        MessageBus.getInstance().register("HN_DailyTask", this);
        MessageBus.getInstance().register("HN_NewUserTask", this);
    }

    public final void initFromConfig(){
        // Each missing prerequisite returns without logging a failure; a later state change calls
        // this again and checks them afresh.
        if (!DeviceInfo.getInstance().deviceIdReady) return;
        Log.d("YowinLog", "DeviceInfo ready");
        // The cached entry under "Config" is cast directly, so an entry of another type would
        // throw ClassCastException.
        ConfigResponse configResponse = (ConfigResponse) ConfigHolder.ConfigManagerHolder.instance.get("Config");
        if ((configResponse == null)) return;
        Log.d("YowinLog", "BT config ready");
        app.glide.transform.DeviceInfo device = configResponse.device;
        if (device == null || device.uuid == null) return;
        Log.d("YowinLog", "BT uid ready");
        registerUser(device.uuid);
    }

    @Override
    public void onAttachedToWindow(){
        super.onAttachedToWindow();

        // Dismisses the splash 800 ms after attach; dismiss ignores repeat calls, so an earlier
        // tap on the skip label makes this a no-op.
        final Runnable r = new Runnable() {
            @Override
            public void run() {
                // the splash is removed once it has been dismissed
                if (splashView != null) {
                    splashView.dismiss();
                }
            }
        };
        Handler handler = new Handler(Looper.myLooper());
        handler.postDelayed(r, 800);
    }

    /**
     * Detached when the activity is destroyed: the buses let go of this view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        HandlerManager.INSTANCE.unregister(State.DEVICEINFO, deviceInfoHandler);
        HandlerManager.INSTANCE.unregister(State.START, startHandler);
        MessageBus.getInstance().unregister("HN_Balance", this);
        MessageBus.getInstance().unregister("HN_DailyTask", this);
        MessageBus.getInstance().unregister("HN_NewUserTask", this);
    }

    /**
     * Reloads only for what == 1 and only once a first balance exists; loadBalance itself sends
     * what 0, so its own reports never loop back into another load.
     */
    @Override
    public void onMessage(String topic, Message msg) {
        if (topic.equals("HN_Balance")) {
            if (msg.what == 1) {
                if (YWDataMng.INSTANCE().balanceInfo != null) {
                    loadBalance();
                }
            }
        }
    }

    // StateListener
    @Override
    public void onStateChanged(State state, int stateCode) {
        // The state and code are only logged; any state change just retries the prerequisites for
        // registration.
        Log.d("YowinLog", "YowinView onState state=" + state + " " + "arg1=" + stateCode);
        initFromConfig();
    }

    /**
     * A weak reference, so this view does not keep the popup fragment alive; dispatchTouchEvent
     * reads it to route touches.
     */
    public WeakReference<BaseFragment> popupRef;
    /**
     * Set on the first display so that the two callers of showNewcomerPopup, registration success
     * and splash dismissal, open at most one popup.
     */
    public boolean newcomerPopupShown = false;

    public void loadBalance() {
        // Both outcomes send HN_Balance with what 0, so listeners refresh whether or not the
        // request worked.
        UserCoinManager.ResultCallback callback = new UserCoinManager.ResultCallback() {
            @Override
            public void onFailure(String err) {
                Log.d("YowinLog", err);

                MessageBus.sendEmptyMessage("HN_Balance", 0);
            }

            @Override
            public void onSuccess(Object data) {
                JSONObject json = (JSONObject) data;

                YWDataMng.INSTANCE().balanceInfo = new Gson().fromJson(json.toString(), YWDataMng.BalanceInfo.class);

                MessageBus.sendEmptyMessage("HN_Balance", 0);
            }
        };

        UserCoinManager coinManager = UserCoinManager.getInstance();
        // With no token the request is skipped and the failure is reported synchronously through
        // the same callback.
        if (TextUtils.isEmpty(coinManager.token) || TextUtils.isEmpty(coinManager.token)) {
            callback.onFailure("you should login first before userBalance");
            return;
        }

        String url = "https://h5.app.example" + "/api/balance/withdraw/info";

        JSONObject postBody = new JSONObject();
        // A JSON failure returns without calling the callback, so no HN_Balance message is sent in
        // that case.
        try {
            postBody.put("uid", UserCoinManager.getInstance().uid);
        } catch (JSONException e) {
            e.printStackTrace();

            return;
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("uid", UserCoinManager.getInstance().uid);
        headers.put("token", UserCoinManager.getInstance().token);
        headers.put("sid", UserCoinManager.getInstance().sid);

        RequestBuilder.post(url, headers, postBody, new UserBalanceCallback(callback));
    }

    public static final int defaultValue = 0;
    /**
     * Pause between registration attempts: 3000 ms, so a failing server is retried every 3
     * seconds.
     */
    public static final long REGISTER_RETRY_MILLIS = 3000;

    /**
     * A failure calls registerUser again with the same uid after a pause, so requests repeat until
     * one succeeds. Success stores the user info and then requests both task lists.
     */
    public final void registerUser(String uid) {
        UserCoinManager.ResultCallback callback = new UserCoinManager.ResultCallback() {
            @Override
            public void onFailure(String err) {
                // Failures are only logged before the retry; there is no attempt limit, so retries
                // continue for as long as requests fail.
                Log.d("YowinLog", err);

                // retry after a pause, not at once
                postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        registerUser(uid);
                    }
                }, REGISTER_RETRY_MILLIS);
            }

            @Override
            public void onSuccess(Object data) {
                JSONObject json = (JSONObject) data;

                YWDataMng.UserInfo info = new Gson().fromJson(json.toString(), YWDataMng.UserInfo.class);
                // The raw response text is kept next to the parsed fields.
                info.orgData = json.toString();
                YWDataMng.INSTANCE().userInfo = info;
                // The balance is loaded here only when no popup was opened by this call.
                if (!showNewcomerPopup()) {
                    loadBalance();
                }

                // The two task requests run independently; either may finish first, and each
                // writes only its own list and topic.
                loadTasks(uid, YWDataMng.OWBundle_NewUserTask, YWDataMng.OWChannel_NewUserTask);
                loadTasks(uid, YWDataMng.OWBundle_DailyTask, YWDataMng.OWChannel_DailyTask);
            }
        };

        String url = "https://h5.app.example/api/user/register";
        JSONObject postBody = new JSONObject();
        try {
            // The register request sends the uid as "sid", and the same value is stored on
            // UserCoinManager before the request so the header below and later calls carry it.
            postBody.put("sid", uid);
            postBody.put("timeZone", DeviceInfo.getInstance().getDeviceInfo().get("timeZone"));
            postBody.put("country", DeviceInfo.getInstance().getDeviceInfo().get("country"));
            postBody.put("lang", DeviceInfo.getInstance().getDeviceInfo().get("lan"));
        } catch (JSONException e) {
            e.printStackTrace();
            // A JSON failure takes the same path as a network failure, so it too is retried after
            // REGISTER_RETRY_MILLIS.
            callback.onFailure(e.toString());
            return;
        }

        UserCoinManager.getInstance().sid = uid;

        HashMap<String, String> headers = new HashMap<>();
        headers.put("sid", UserCoinManager.getInstance().sid);

        RequestBuilder.post(url, headers, postBody, new UserRegisterCallback(callback));
    }

    public final boolean showNewcomerPopup() {
        // Returns true only when it opens the popup; a null user, a user who is not new, or a
        // popup already shown all return false. Example: registration succeeds first and opens it,
        // then the splash dismissal calls again and gets false.
        YWDataMng.UserInfo userInfo = YWDataMng.INSTANCE().userInfo;
        if (userInfo != null && userInfo.newUser) {
            if (newcomerPopupShown) return false;
            newcomerPopupShown = true;

            AppUtils.reportEvent("showNewcomerPopup", "taskPage", null, null);

            final NewUserPopupFragment frag = new NewUserPopupFragment();
            popupRef = new WeakReference<>(frag);
            Activity activity = null;
            // Walks the ContextWrapper chain to the hosting Activity; the cast below requires that
            // Activity to be a BaseActivity.
            Context context = YoWinView.this.getContext();
            if (context instanceof Activity) {
                activity = (Activity) context;
            } else {
                while (context instanceof ContextWrapper) {
                    if ((context instanceof Activity)) {
                        activity = (Activity) context;
                        break;
                    }
                    context = ((ContextWrapper) context).getBaseContext();
                }
            }
            FragmentManager fm = ((BaseActivity) activity).getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.add(R.id.frag_container, frag, "NewerFrag");
            // commit runs the transaction later on the main thread, so the fragment has no view
            // yet when this method returns.
            fragmentTransaction.commit();

            frag.listener = new NewUserPopupFragment.PopupListener() {
                @Override
                public void onClose(NewUserPopupFragment fragment) {
                    // Closing removes the fragment first and then reports the close to the server
                    // with the stored uid, token and sid; the response goes to a YoWinListener
                    // wrapping this view.
                    fragment.getParentFragmentManager().beginTransaction().remove(fragment).commit();
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("uid", UserCoinManager.getInstance().uid);
                    headers.put("token", UserCoinManager.getInstance().token);
                    headers.put("sid", UserCoinManager.getInstance().sid);
                    JSONObject postBody = new JSONObject();
                    try {
                        postBody.put("uid", UserCoinManager.getInstance().uid);
                    } catch (JSONException e) {
                        // If the body cannot be built, the fragment is already removed but no
                        // report is sent.
                        return;
                    }
                    RequestBuilder.post("https://h5.app.example/api/user/newUserPop", headers, postBody,
                            new NewUserPopCallback(new YoWinListener(YoWinView.this)));
                }
            };
            return true;
        }

        return false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // popup
        // Before the popup's view is made, or after it is gone, touches go to this view.
        if (popupRef != null && popupRef.get() != null && popupRef.get().getView() != null) {
            return popupRef.get().getView().dispatchTouchEvent(ev);
        }

        return super.dispatchTouchEvent(ev);
    }

    // task
    public void loadTasks(String userId, String bundle, String channel) {
        // A failure is only logged; the stored task lists and topics stay unchanged.
        Log.d("YowinLog", "task  bundle=" + bundle + " begin request list");

        UserCoinManager.requestOfferDownload(userId, bundle, channel, null, new UserCoinManager.ResultCallback() {
            @Override
            public void onFailure(String err) {
                Log.d("YowinLog", err);
            }

            @Override
            public void onSuccess(Object data) {
                // A result that is not a JSON array is dropped without storing anything or
                // notifying listeners.
                if (!(data instanceof JSONArray)) {
                    return;
                }
                JSONArray result = (JSONArray) data;
                Log.d("YowinLog", String.format("task bundle=%s data:%s", bundle, result.toString()));

                List<YWDataMng.OWItem> list = new ArrayList<>();
                try {
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject obj = result.getJSONObject(i);

                        // Each element is parsed on its own and kept only if appId is non-empty;
                        // for elements A, B without appId, and C the list becomes A, C. A
                        // JSONException ends the loop, but items already parsed are still stored.
                        YWDataMng.OWItem item = new Gson().fromJson(obj.toString(), YWDataMng.OWItem.class);

                        Log.d("YowinLog", String.format("item appName:%s", item.appName));
                        if (!TextUtils.isEmpty(item.appId)) {
                            list.add(item);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The bundle chooses both the list to replace and the topic; an unknown bundle
                // returns without storing or notifying.
                String topic = null;
                if (bundle.equals(YWDataMng.OWBundle_NewUserTask)) {
                    // The stored list is replaced by the new items, so a second registration does not
                    // repeat them; it is reordered before listeners are told.
                    YWDataMng.INSTANCE().newUserTasks.clear();
                    YWDataMng.INSTANCE().newUserTasks.addAll(list);

                    YWDataMng.INSTANCE().orderNewUserTasks();

                    topic = "HN_NewUserTask";
                } else if (bundle.equals(YWDataMng.OWBundle_DailyTask)) {
                    // Daily tasks follow the same replace-then-order steps as new-user tasks.
                    YWDataMng.INSTANCE().dailyTasks.clear();
                    YWDataMng.INSTANCE().dailyTasks.addAll(list);

                    YWDataMng.INSTANCE().orderDailyTasks();

                    topic = "HN_DailyTask";
                } else {
                    return;
                }

                // Listeners get only what 0 and must read the lists from YWDataMng.
                MessageBus.sendEmptyMessage(topic, 0);
            }
        });
    }
}
