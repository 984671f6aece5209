/*
 * Robolectric tests of the app's main screen against the stub server: splash, sign-in and task
 * lists, the earn page and the back button. Each test launches MainActivity through Host with its
 * own advertising id, then advances the main looper or polls with Host.await for network answers.
 * Checks read YWDataMng's shared data, views by id, YowinLog lines, toasts and started activities.
 */
package org.melrador.downloader.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.activity.yowin.root.RootContainer;
import org.melrador.downloader.activity.yowin.root.pages.EarnView;
import org.melrador.downloader.activity.yowin.root.pages.earn.DailyTaskView;
import org.melrador.downloader.activity.yowin.root.pages.earn.task.TaskDetailActivity;
import org.melrador.yowin.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.common.DeviceInfo;
import app.messaging.MessageBus;
import app.midano.UserCoinManager;
import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private StubServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start();
    }

    private void launch(String advertisingId) throws Exception {
        activity = Host.launch(advertisingId).get();
    }

    @Test
    public void theSplashGivesWayToTheRootWithTheEarnPage() throws Exception {
        launch("gaid-j1");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.home).getVisibility());

        // 800 ms of looper time must be enough to remove the splash and show home with the earn
        // page.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));

        assertNull(activity.findViewById(R.id.splash));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.view_tabbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.item_earn).getVisibility());
        assertNotEquals(View.VISIBLE, activity.findViewById(R.id.item_park).getVisibility());
    }

    @Test
    public void signInRegistersTheDeviceAndLoadsTheUsersData() throws Exception {
        launch("gaid-j2");

        // Six new-user tasks and a non-empty daily list mark that sign-in has finished loading.
        Host.await("both task lists load", () -> YWDataMng.INSTANCE().newUserTasks.size() == 6
                && !YWDataMng.INSTANCE().dailyTasks.isEmpty());
        YWDataMng.UserInfo user = YWDataMng.INSTANCE().userInfo;
        assertTrue(user.newUser);
        assertEquals(user.uid, UserCoinManager.getInstance().uid);
        assertEquals(user.token, server.coins.userByUid(user.uid).token);
        assertEquals("an offer with an empty appId is skipped", 3, YWDataMng.INSTANCE().dailyTasks.size());
        assertNull("a new user's balance waits for the popup", YWDataMng.INSTANCE().balanceInfo);

        Host.signInAndClaim(activity);
        assertEquals(100, YWDataMng.INSTANCE().balanceInfo.userCoin.convertible);

        // Counts messages with what 0 on both list topics; a one-slot array lets the lambda change
        // the count.
        int[] listsLoaded = new int[1];
        MessageBus.MessageListener lists = (topic, msg) -> listsLoaded[0] += msg.what == 0 ? 1 : 0;
        MessageBus.getInstance().register("HN_NewUserTask", lists);
        MessageBus.getInstance().register("HN_DailyTask", lists);
        YoWinView yoWin = (YoWinView) ((ViewGroup) activity.findViewById(R.id.frag_container).getParent()).getChildAt(0);
        // Registering again must load both lists once more, bringing the count to 2, and replace
        // their contents.
        yoWin.initFromConfig();
        Host.await("a second registration loads both lists again", () -> listsLoaded[0] == 2);
        assertEquals("the lists are replaced, not repeated", 6, YWDataMng.INSTANCE().newUserTasks.size());
        assertEquals(3, YWDataMng.INSTANCE().dailyTasks.size());

        // With timeZone UTC the stub refuses registration, seen as a userRegister fail log line.
        DeviceInfo.getInstance().getDeviceInfo().put("timeZone", "UTC");
        yoWin.registerUser(UserCoinManager.getInstance().sid);
        Host.await("the coins server refuses the registration", () -> refusals() == 1);
        // The sleep and idle give a too-early resend time to appear; the count must stay at 1.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("a refused registration is not sent again at once", 1, refusals());
        // With timeZone 0 the stub accepts; advancing by REGISTER_RETRY_MILLIS fires the delayed
        // retry, whose success loads both lists again for a total of 4.
        DeviceInfo.getInstance().getDeviceInfo().put("timeZone", "0");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(YoWinView.REGISTER_RETRY_MILLIS));
        Host.await("the retry after the pause is accepted", () -> listsLoaded[0] == 4);

        // Without UserCoinManager's instance there is no token; the sleep and idle give any
        // request time to land before the null check.
        UserCoinManager.instance = null;
        YWDataMng.INSTANCE().balanceInfo = null;
        ((YoWinView) ((ViewGroup) activity.findViewById(R.id.frag_container).getParent()).getChildAt(0)).loadBalance();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no token, so no balance request", YWDataMng.INSTANCE().balanceInfo);
    }

    private static long refusals() {
        return ShadowLog.getLogsForTag("YowinLog").stream().filter(log -> log.msg.startsWith("userRegister fail")).count();
    }

    @Test
    public void theEarnPageShowsTheBalanceBannerAndTasks() throws Exception {
        launch("gaid-j3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Host.signInAndClaim(activity);
        Host.await("the loading overlay hides", () -> activity.findViewById(R.id.load_container).getVisibility() == View.GONE);

        assertEquals("100", ((TextView) activity.findViewById(R.id.text_coin)).getText().toString());
        assertEquals("\u20b9 " + YWDataMng.INSTANCE().balanceInfo.balanceAmount,
                ((TextView) activity.findViewById(R.id.text_balance)).getText().toString());
        for (int id : new int[]{R.id.item_0, R.id.item_5}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }

        ViewPager pager = activity.findViewById(R.id.pager);
        int first = pager.getCurrentItem();
        // The banner must move on its own, so the wait polls for a different current item.
        Host.await("the banner scrolls by itself", () -> pager.getCurrentItem() != first);
        View page = pager.getChildAt(0);
        // The tag is the page's index: index 0 must open the landing page with the device id, any
        // other the jump URL.
        int index = (Integer) page.getTag();
        page.performClick();
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(index == 0
                ? "https://s.banner.example/adpg/landing.html?d=" + DeviceInfo.getInstance().getDeviceInfo().get("device-id")
                : "https://dl.endcard.example/ad/jump?"));

        // Tapping the coin panel must switch RootContainer to tab 1, which shows the park page.
        activity.findViewById(R.id.pan_coin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RootContainer root = activity.findViewById(R.id.root_container);
        assertEquals(1, root.currentTab);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.item_park).getVisibility());

        EarnView earn = activity.findViewById(R.id.item_earn);
        // Refilling the daily section and taking the adapter's last view yields a DailyTaskView
        // whose state can be cleared.
        earn.adapter.updateSection(R.layout.yw_earn_dailytask, new ArrayList<>(earn.dailyItems));
        DailyTaskView daily = (DailyTaskView) earn.adapter.getView(earn.adapter.getCount() - 1, null, earn.listView);
        daily.task.state = null;
        daily.performClick();
        assertEquals("a task without a state opens", TaskDetailActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * After a recreate, back on tab 1 must do nothing; on tab 0 the first press shows a toast and
     * the second finishes.
     */
    @Test
    public void backOnEarnAsksOnceThenExitsAndOnParkStaysInTheApp() throws Exception {
        ActivityController<MainActivity> controller = Host.launch("gaid-j7");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // The sign-in's answer adds the newcomer popup to the activity that asked, so it must not
        // arrive while that activity is being recreated.
        Host.await("the sign-in answers", () -> YWDataMng.INSTANCE().userInfo != null);
        MainActivity old = controller.get();
        // The old activity's views are kept to check that recreate removed them from MessageBus.
        List<Object> oldViews = Arrays.asList(old.findViewById(R.id.home), old.findViewById(R.id.root_container),
                old.findViewById(R.id.item_earn), old.findViewById(R.id.item_park), old.findViewById(R.id.item_me),
                ((ViewGroup) old.findViewById(R.id.frag_container).getParent()).getChildAt(0));
        controller.recreate();
        activity = controller.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        assertTrue("a destroyed activity's views leave the bus", Collections.disjoint(oldViews, Host.busListeners()));
        RootContainer root = activity.findViewById(R.id.root_container);
        root.selectTab(1);
        // Earlier toasts are cleared so the checks below see only those from back presses.
        ShadowToast.reset();

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        root.selectTab(0);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Click again to exit the app", ShadowToast.getTextOfLatestToast());
        assertEquals("only the live activity answers the back", 1, ShadowToast.shownToastCount());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
