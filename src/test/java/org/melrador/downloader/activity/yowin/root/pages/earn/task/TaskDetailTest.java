/*
 * Robolectric tests of the task detail screen and of the newcomer popup, run against the stub
 * server. signedIn brings the app to a signed-in state with six task tiles. openFirstTile then
 * clicks the first tile and builds TaskDetailActivity from the intent MainActivity asked to start,
 * since Robolectric only records such intents. The first test walks the three steps: it opens the
 * tracking link, posts an install postback, launches the app, posts a rewarded postback, then
 * claims and checks the balance. The second checks that an early claim is refused and that a
 * destroyed screen leaves the message bus. The third checks that the newcomer popup takes touches
 * and is shown only once.
 */
package org.melrador.downloader.activity.yowin.root.pages.earn.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.melrador.downloader.activity.MainActivity;
import org.melrador.downloader.activity.YoWinView;
import org.melrador.downloader.activity.yowin.bean.YWDataMng;
import org.melrador.downloader.activity.yowin.network.TaskDetailMonitor;
import org.melrador.yowin.R;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.time.Duration;

import app.midano.UserCoinManager;
import stubserver.StubServer;
import testsupport.Host;

@RunWith(RobolectricTestRunner.class)
public class TaskDetailTest {

    /**
     * Each test passes its own advertising id to Host.launch. The final idle() lets the tiles bind
     * once the six tasks are in the data manager.
     */
    private static MainActivity signedIn(String advertisingId) throws Exception {
        StubServer.start();
        MainActivity activity = Host.launch(advertisingId).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        Host.signInAndClaim(activity);
        Host.await("the tiles fill", () -> YWDataMng.INSTANCE().newUserTasks.size() == 6);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static ActivityController<TaskDetailActivity> openFirstTile(MainActivity main) {
        main.findViewById(R.id.item_0).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(TaskDetailActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so its step views exist
        // when the test reads them.
        return Robolectric.buildActivity(TaskDetailActivity.class, intent).setup();
    }

    private static String offerUrl(String path, YWDataMng.OWItem offer) {
        // Builds a stub-server page URL from the offer and current uid, e.g.
        // "postback/<offerId>?uid=<uid>"; callers append "&state=installed" or "&state=rewarded".
        return "https://h5.offers.example/" + path + "/" + offer.offerId + "?uid=" + UserCoinManager.getInstance().uid;
    }

    @Test
    public void theStepsUnlockAsTheOfferAdvancesAndTheClaimIsPaid() throws Exception {
        MainActivity main = signedIn("gaid-j4");
        TaskDetailActivity detail = openFirstTile(main).get();
        YWDataMng.OWItem offer = detail.offerItem;
        // Step two stays locked until the install is reported.
        assertFalse(detail.stepTwo.enabled);
        TaskDetailMonitor.instance.updateState(offer.offerId, null, TaskDetailMonitor.Status.monitor, offer);

        detail.stepOne.buttonView.performClick();
        // The browser intent is read from the application's shadow, so step one starts it from the
        // application context, not from the activity.
        Intent browser = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(offer.trackingURL, browser.getDataString());
        // Host.get does not follow redirects, so 302 is the tracking link's own answer; the
        // installed postback that follows is what unlocks step two.
        assertEquals(302, Host.get(offer.trackingURL));
        assertEquals(200, Host.get(offerUrl("postback", offer) + "&state=installed"));
        Host.await("step 2 unlocks", () -> detail.stepTwo.enabled);
        assertFalse(detail.stepThree.enabled);

        // Registers a MAIN/LAUNCHER activity for the offer's package so that step two's tap finds
        // an app to launch.
        ShadowPackageManager packages = shadowOf(main.getPackageManager());
        ComponentName launcher = new ComponentName(offer.appId, offer.appId + ".Main");
        packages.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(launcher, filter);
        detail.stepTwo.buttonView.performClick();
        Intent app = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(offer.appId, app.getComponent().getPackageName());
        // The launch carries a "type" extra of "110".
        assertEquals("110", app.getStringExtra("type"));

        Host.get(offerUrl("postback", offer) + "&state=rewarded");
        Host.await("step 3 unlocks", () -> detail.stepThree.enabled);
        detail.stepThree.buttonView.performClick();
        // The popup is found by its tag; idle() then lets its view be made before "OK" is looked
        // for in it.
        Host.await("the reward popup shows", () -> detail.getSupportFragmentManager().findFragmentByTag("RewardFrag") != null);
        shadowOf(Looper.getMainLooper()).idle();
        Host.clickText(detail.getSupportFragmentManager().findFragmentByTag("RewardFrag").getView(), "OK");

        assertTrue(detail.isFinishing());
        // The reward is added to the starting 100; with a revenue of 50, for example, convertible
        // must reach 150.
        Host.await("the balance has the reward", () -> YWDataMng.INSTANCE().balanceInfo.userCoin.convertible == 100 + offer.revenue);
        // The claimed task is expected last in newUserTasks, with state "completed".
        assertEquals("completed", YWDataMng.INSTANCE().newUserTasks.get(YWDataMng.INSTANCE().newUserTasks.size() - 1).state);
    }

    @Test
    public void aClaimBeforeTheOfferIsRewardedIsRefused() throws Exception {
        MainActivity main = signedIn("gaid-j4-refused");
        ActivityController<TaskDetailActivity> screen = openFirstTile(main);
        TaskDetailActivity detail = screen.get();

        // No postback has been sent, so the claim reaches the server before the offer is rewarded.
        detail.stepThree.buttonView.performClick();
        // The loading container turning INVISIBLE marks the server's answer to the claim.
        Host.await("the refusal arrives", () -> detail.loadContainer.getVisibility() == View.INVISIBLE);

        assertNull(detail.getSupportFragmentManager().findFragmentByTag("RewardFrag"));
        assertFalse(detail.isFinishing());

        // Drives the lifecycle to destroy; after that, the bus must no longer hold the activity as
        // a listener.
        screen.pause().stop().destroy();
        assertFalse("a closed screen leaves the bus", Host.busListeners().contains(detail));
    }

    @Test
    public void aNewUserSeesTheNewcomerPopupOnceAndItTakesTheTouches() throws Exception {
        StubServer.start();
        MainActivity main = Host.launch("gaid-j5").get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        // Both the fragment and its view must exist before a touch listener can be set on the
        // view.
        Host.await("the newcomer popup shows", () -> main.getSupportFragmentManager().findFragmentByTag("NewerFrag") != null
                && main.getSupportFragmentManager().findFragmentByTag("NewerFrag").getView() != null);
        // The YoWinView is the first child of the fragment container's parent.
        YoWinView yoWin = (YoWinView) ((ViewGroup) main.findViewById(R.id.frag_container).getParent()).getChildAt(0);
        View popup = main.getSupportFragmentManager().findFragmentByTag("NewerFrag").getView();
        // A one-element array lets the lambda record the touch; the listener returns the
        // assignment's value, true, so it consumes the event.
        final boolean[] touched = new boolean[1];
        popup.setOnTouchListener((v, event) -> touched[0] = true);
        // A DOWN at (10, 10) is sent to YoWinView, not to the popup, so the popup's listener
        // firing shows the touch was routed to it.
        yoWin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(touched[0]);
        assertFalse("shown once", yoWin.showNewcomerPopup());

        Host.clickText(popup, "Claim");
        Host.await("the balance loads with the newcomer reward", () -> YWDataMng.INSTANCE().balanceInfo != null);
        // A new user's balance is exactly the newcomer reward.
        assertEquals(YWDataMng.INSTANCE().userInfo.newUserRewardAmount, YWDataMng.INSTANCE().balanceInfo.userCoin.convertible);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(main.getSupportFragmentManager().findFragmentByTag("NewerFrag"));
        assertNotNull(YWDataMng.INSTANCE().userInfo);

        // Clearing the flag lets showNewcomerPopup return true again. The dispatch below has no
        // assertion: the test only needs it not to throw.
        yoWin.newcomerPopupShown = false;
        assertTrue(yoWin.showNewcomerPopup());
        // a touch before the popup's view is made goes to the page
        yoWin.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
    }
}
