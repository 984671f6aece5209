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
import org.melrador.yowin.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import app.common.DeviceInfo;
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

        UserCoinManager.instance = null;
        YWDataMng.INSTANCE().balanceInfo = null;
        ((YoWinView) ((ViewGroup) activity.findViewById(R.id.frag_container).getParent()).getChildAt(0)).loadBalance();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull("no token, so no balance request", YWDataMng.INSTANCE().balanceInfo);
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
        Host.await("the banner scrolls by itself", () -> pager.getCurrentItem() != first);
        View page = pager.getChildAt(0);
        int index = (Integer) page.getTag();
        page.performClick();
        Intent browser = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString(), browser.getDataString().startsWith(index == 0
                ? "https://s.banner.example/adpg/landing.html?d=" + DeviceInfo.getInstance().getDeviceInfo().get("device-id")
                : "https://dl.endcard.example/ad/jump?"));

        activity.findViewById(R.id.pan_coin).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        RootContainer root = activity.findViewById(R.id.root_container);
        assertEquals(1, root.currentTab);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.item_park).getVisibility());
    }

    @Test
    public void backOnEarnAsksOnceThenExitsAndOnParkStaysInTheApp() throws Exception {
        launch("gaid-j7");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        RootContainer root = activity.findViewById(R.id.root_container);
        root.selectTab(1);
        ShadowToast.reset();

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        root.selectTab(0);
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Click again to exit the app", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
