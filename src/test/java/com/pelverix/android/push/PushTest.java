/*
 * Runs NextpeerPushService under Robolectric. setUp registers a session, takes the start intent
 * that PushServiceManager issues, creates and starts the service, and registers its binder for
 * bindService. Each test has another user send a buddy request through the StandInServer and
 * checks one of two delivery paths: a buddies badge on the listener while the dashboard is shown,
 * or a system notification whose tap starts the game and later opens the buddies tab. tearDown
 * stops the service and clears PushServiceManager's static instance by reflection.
 */
package com.pelverix.android.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.view.ViewPager;

import com.pelverix.android.Nextpeer;
import com.pelverix.android.NextpeerActivity;
import com.pelverix.android.NextpeerPushService;
import com.pelverix.android.R;
import com.pelverix.android.StandIn;
import com.pelverix.android.common.ClientConfig;
import com.pelverix.android.common.PushNotifier;
import com.pelverix.android.events.AppForegroundEvent;
import com.pelverix.android.session.SessionManager;
import com.pelverix.android.ui.main.MainTab;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;
import server.State;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ServiceController<NextpeerPushService> service;

    /** Registers a session; PushServiceManager then starts the service, which the test runs as Android would. */
    @Before
    public void setUp() throws Exception {
        server = StandIn.start();
        StandIn.registerSession();

        PushServiceManager.initialize(app);
        // initialize must have started the service; its intent is taken from the shadow
        // application.
        final Intent start = shadowOf(app).getNextStartedService();
        assertNotNull(start);
        // Creates the service and delivers the start intent with flags 0 and start id 1.
        service = Robolectric.buildService(NextpeerPushService.class, start).create().startCommand(0, 1);
        // From here on, bindService to this component gets the running service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, NextpeerPushService.class), service.get().onBind(start));
    }

    @After
    public void tearDown() throws Exception {
        NextpeerPushService.stopService(app);
        // stopService arrives as another started intent, which is handed to the running service
        // with start id 2.
        service.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        // PushServiceManager is a process singleton: drop it so the next test's application gets its own.
        EventBus.getDefault().unregister(PushServiceManager.getInstance());
        final java.lang.reflect.Field instance = PushServiceManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void buddyRequestReachesTheBoundDashboardAsABuddiesBadge() throws Exception {
        // A copy-on-write list lets the polling read run while a callback appends.
        final List<String> badges = new CopyOnWriteArrayList<String>();
        PushServiceManager.getInstance().setListener(new PushServiceManager.BadgeListener() {
            @Override
            public void showMatchBadge() {
                badges.add("match");
            }

            @Override
            public void showBuddiesBadge() {
                badges.add("buddies");
            }

            @Override
            public void showMessagesBadge() {
                badges.add("messages");
            }

            @Override
            public void showMoreBadge() {
                badges.add("more");
            }
        });
        // What the dashboard posts when it shows.
        EventBus.getDefault().post(new AppForegroundEvent());
        // Runs the event's handling on the main looper before the push is sent.
        ShadowLooper.idleMainLooper();

        // A freshly registered user asks this session's user to be a buddy through the server's
        // buddy/add call.
        StandIn.call(server.state.register().sessionToken, "buddy/add", "{\"buddyUserId\":\"" + ClientConfig.getInstance().getUserId() + "\"}");

        assertTrue(StandIn.await(() -> !badges.isEmpty()));
        // Exactly one badge arrives, and it is the buddies badge.
        assertEquals("[buddies]", badges.toString());

        // Signing out while shown stops the service and lets go of it.
        SessionManager.getInstance().signOut();
        // Polls until no bound service connection is left.
        assertTrue(StandIn.await(() -> shadowOf(app).getBoundServiceConnections().isEmpty()));
    }

    @Test
    public void buddyRequestWhileUnboundNotifiesAndTheTapOpensTheBuddiesTab() throws Exception {
        // Registers a launcher activity, so tapping the notification has a game to start.
        final ComponentName game = new ComponentName(app, "com.example.Game");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(game);
        final IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(game, launcher);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        final State.User other = server.state.register();
        StandIn.call(other.sessionToken, "buddy/add", "{\"buddyUserId\":\"" + ClientConfig.getInstance().getUserId() + "\"}");

        // No dashboard is bound here, so the request shows as a notification instead of a badge.
        assertTrue(StandIn.await(() -> shadowOf(notifications).size() == 1));
        final Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // The text is built from the sender's name.
        assertEquals(other.name + " wants to be your buddy", shadowOf(notification).getContentText());
        // Sending the content intent acts as a tap; the push is then stored as pending.
        notification.contentIntent.send();
        assertTrue(StandIn.await(() -> PushNotifier.getPendingData(app) != null));

        // The tap starts the game's launcher activity.
        assertEquals(game, shadowOf(app).getNextStartedActivity().getComponent());

        // The game starts: its onStart opens the dashboard on the buddies tab.
        StandIn.initializeGame();
        Nextpeer.onStart();
        // Idles 600 ms of main looper time so work that onStart delays can run; the next started
        // activity is the dashboard.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        final NextpeerActivity dashboard = Robolectric.buildActivity(NextpeerActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // The pager can appear after setup, so this polls until it exists and shows the buddies
        // tab's index.
        assertTrue(StandIn.await(() -> dashboard.findViewById(R.id.np__view_pager) != null
                && ((ViewPager) dashboard.findViewById(R.id.np__view_pager)).getCurrentItem() == MainTab.tabIndex(MainTab.TAB_BUDDIES)));
    }

}
